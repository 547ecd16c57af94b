package com.telmezo.ams.service.data;

/**
 * Common part of the feed model (channels, categories, layouts, video lists and items): the id,
 * title and link the gateway sends under the keys "id", "title" and "link".
 */
public class BaseItem extends TreeItem {

    private String id;
    private String title;
    private String link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
