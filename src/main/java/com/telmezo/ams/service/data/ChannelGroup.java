package com.telmezo.ams.service.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of channels in the channel grid. When showMore is set the group header offers a
 * "show more" link that opens the group's link.
 */
public class ChannelGroup {

    private String title;
    private String link;
    private boolean showMore;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public boolean isShowMore() {
        return showMore;
    }

    /**
     * title is required. showMore may be a boolean or a number, where any nonzero value means
     * true.
     */
    public static ChannelGroup fromJSON(JSONObject jsonObject) throws JSONException {
        ChannelGroup group = new ChannelGroup();
        group.title = jsonObject.getString("title");
        group.link = jsonObject.optString("link", null);
        Object showMore = jsonObject.opt("showMore");
        if (showMore instanceof Boolean) {
            group.showMore = (Boolean) showMore;
        } else if (showMore instanceof Number) {
            group.showMore = ((Number) showMore).intValue() != 0;
        }
        return group;
    }
}
