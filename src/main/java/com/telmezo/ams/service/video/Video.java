/*
 * Holds one video's metadata as plain fields, each with a setter, for VideoDirectory to fill and
 * read. No setter checks or converts its value, so every field holds exactly what its caller
 * stored, and stays 0 or null until set. Only size and mimeType have no getter here.
 */
package com.telmezo.ams.service.video;

/**
 * A video of the device's media store, as VideoDirectory reads it. duration is in milliseconds,
 * dateCreated in epoch milliseconds; folder, year, month and day are the album and date groups.
 */
public class Video {

    private long id;
    private String path;
    private long size;
    private String title;
    private String mimeType;
    private long duration;
    /**
     * A single string, unlike separate width and height numbers; its form is whatever the caller
     * stores.
     */
    private String resolution;
    private long dateCreated;
    /**
     * Not derived from path here; the caller sets it along with year, month and day, which are
     * strings and so keep any zero padding they are given.
     */
    private String folder;
    private String year;
    private String month;
    private String day;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }
}
