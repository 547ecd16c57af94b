package com.telmezo.ams.service.audio;

/**
 * A song of the device's media store, kept as the tag of its file node.
 */
public class Audio {

    private String artist;
    private Album albumObj;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Album getAlbumObj() {
        return albumObj;
    }

    public void setAlbumObj(Album albumObj) {
        this.albumObj = albumObj;
    }
}
