/*
 * Holds one track's duration, title, position and thumbnail. Each field is written through a
 * setter that checks nothing, and the class has no getter.
 */
package com.telmezo.ams.service.data;

/**
 * One track of a Playlist.
 */
public class PlaylistItem {

    private int duration;
    private String title;
    private int position;
    private String thumbnail;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
