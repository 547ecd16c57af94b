package com.telmezo.ams.service.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A server side playlist that a feed item stands for; it streams as one MPEG2 stream.
 * Duration is in seconds.
 */
public class Playlist {

    private int id;
    private String title;
    private int duration;
    private List<PlaylistItem> items = new ArrayList<PlaylistItem>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void addItem(PlaylistItem item) {
        items.add(item);
    }
}
