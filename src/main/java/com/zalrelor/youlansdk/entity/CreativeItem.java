/*
 * One element of a creative's "items" array; AdTracker calls url for each item whose event
 * matches.
 */
package com.zalrelor.youlansdk.entity;

import com.zalrelor.youlansdk.utils.JsonParser.JsonField;

/**
 * A tracking address: url is called when the event with this code happens.
 */
public class CreativeItem {

    @JsonField(name = "event")
    public int event;

    @JsonField(name = "url")
    public String url;
}
