package com.telmezo.ams.service.audio;

/**
 * A music album of the device's media store; albumArt is the path of its cover image.
 */
public class Album {

    private String albumArt;

    public String getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }
}
