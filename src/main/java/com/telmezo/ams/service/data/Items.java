package com.telmezo.ams.service.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One "show more" page of a layout, as Gson reads it: {items:[...], showMoreLink}. The link is
 * null on the last page.
 */
public class Items {

    private List<FeedItem> items = new ArrayList<FeedItem>();
    private String showMoreLink;

    public List<FeedItem> getItems() {
        return items;
    }

    public String getShowMoreLink() {
        return showMoreLink;
    }
}
