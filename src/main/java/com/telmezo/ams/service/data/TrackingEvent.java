package com.telmezo.ams.service.data;

/**
 * An ad tracking pixel: the URL to call when the player reaches the event ("start",
 * "fullscreen", "firstQuartile", "complete", "stop"). JSONUtils.populate fills it through the
 * setters.
 */
public class TrackingEvent {

    private String event;
    private String url;
    private boolean consumed;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }
}
