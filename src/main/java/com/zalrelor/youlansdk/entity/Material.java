/*
 * One element of a creative's "materials" array, bound from its "url" key.
 */
package com.zalrelor.youlansdk.entity;

import com.zalrelor.youlansdk.utils.JsonParser.JsonField;

/**
 * The landing page that a click on the ad opens.
 */
public class Material {

    @JsonField(name = "url")
    public String url;
}
