package com.telmezo.ams.service.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab of the main screen that opens a link. activeTextColor is a colour string for
 * Color.parseColor, used for the title and the underline.
 */
public class Tab {

    private static final String DEFAULT_TEXT_COLOR = "#FFFFFF";

    private String title;
    private String link;
    private boolean selected;
    private String activeTextColor;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getActiveTextColor() {
        return activeTextColor;
    }

    /**
     * title and link are required; a missing colour falls back to white.
     */
    public static Tab fromJSON(JSONObject jsonObject) throws JSONException {
        Tab tab = new Tab();
        tab.title = jsonObject.getString("title");
        tab.link = jsonObject.getString("link");
        tab.selected = jsonObject.optBoolean("selected", false);
        tab.activeTextColor = jsonObject.optString("activeTextColor", DEFAULT_TEXT_COLOR);
        return tab;
    }
}
