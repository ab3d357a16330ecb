/*
 * Holds one creative as JsonParser binds it from the reply: each field takes the JSON key named in
 * its annotation, and a key the reply leaves out keeps the Java default, such as 0 for width and
 * height.
 */
package com.zalrelor.youlansdk.entity;

import com.zalrelor.youlansdk.utils.JsonParser.JsonField;

import java.util.List;

/**
 * One creative of an ad response: "img", "html5" or "video", with its tracking items and
 * materials.
 */
public class Creative {

    @JsonField(name = "type")
    public String type;

    @JsonField(name = "url")
    public String url;

    @JsonField(name = "width")
    public int width;

    @JsonField(name = "height")
    public int height;

    @JsonField(name = "items")
    public List<CreativeItem> items;

    @JsonField(name = "materials")
    public List<Material> materials;
}
