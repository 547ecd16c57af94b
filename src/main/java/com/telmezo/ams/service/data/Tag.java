package com.telmezo.ams.service.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A badge shown on movie items, looked up by the names in FeedItem.getTags(). type is "text"
 * (text on a coloured rounded box) or "image" (the picture at url). Sizes are in dp, colours
 * are strings for Color.parseColor.
 */
public class Tag {

    private String name;
    private String type;
    private String text;
    private String url;
    private int width;
    private int height;
    private int borderWidth;
    private String backgroundColor;
    private String borderColor;
    private String textColor;
    private String textStyle;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getTextColor() {
        return textColor;
    }

    /**
     * "condensed" or another style name; never null.
     */
    public String getTextStyle() {
        return textStyle;
    }

    /**
     * name and type are required. Missing sizes are 0 (wrap content, no border), missing colours
     * are white text on black, and a missing style is empty.
     */
    public static Tag fromJSON(JSONObject jsonObject) throws JSONException {
        Tag tag = new Tag();
        tag.name = jsonObject.getString("name");
        tag.type = jsonObject.getString("type");
        tag.text = jsonObject.optString("text", null);
        tag.url = jsonObject.optString("url", null);
        tag.width = jsonObject.optInt("width", 0);
        tag.height = jsonObject.optInt("height", 0);
        tag.borderWidth = jsonObject.optInt("borderWidth", 0);
        tag.backgroundColor = jsonObject.optString("backgroundColor", "#000000");
        tag.textColor = jsonObject.optString("textColor", "#FFFFFF");
        tag.borderColor = jsonObject.optString("borderColor", tag.textColor);
        tag.textStyle = jsonObject.optString("textStyle", "");
        return tag;
    }
}
