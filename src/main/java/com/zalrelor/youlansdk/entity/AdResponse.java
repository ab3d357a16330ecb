/*
 * Holds a parsed ad reply (status, error code and a list of creatives) whose fields are filled by
 * JSON name through JsonField. It also offers shortcuts that go from the first creative to its
 * items, its first material and that material's url, returning null or an empty list when a level
 * is missing.
 */
package com.zalrelor.youlansdk.entity;

import com.zalrelor.youlansdk.utils.JsonParser.JsonField;

import java.util.ArrayList;
import java.util.List;

public class AdResponse {

    @JsonField(name = "status")
    public String status;

    @JsonField(name = "creative")
    public List<Creative> creatives;

    @JsonField(name = "errcode")
    public String errorCode;

    /**
     * @return 返回第一个创意, 如果为空返回null
     */
    public Creative firstCreative() {
        if (creatives == null || creatives.size() == 0)
            return null;

        return creatives.get(0);
    }

    public List<CreativeItem> getCreativeItems() {
        Creative creative = firstCreative();
        // With no creative a new empty list is returned, but a creative whose items field is null
        // passes that null through.
        return creative == null ? new ArrayList<CreativeItem>() : creative.items;
    }

    public Material firstMaterial() {
        Creative creative = firstCreative();
        if (creative == null)
            return null;

        if (creative.materials == null || creative.materials.size() == 0)
            return null;

        return creative.materials.get(0);
    }

    public String getMaterialUrl() {
        Material material = firstMaterial();

        if (material == null)
            return null;
        else
            return material.url;
    }
}
