package com.telmezo.ams.airplay.command;

import com.telmezo.ams.airplay.AppleTV;

/**
 * POST /play: the Apple TV fetches the media at the URL itself. The start position is the
 * fraction of the media already played (0.0 starts from the beginning).
 */
public class PlayCommand extends DeviceCommand {

    private String url;
    private double startPosition;

    public PlayCommand(String url, double startPosition) {
        this.url = url;
        this.startPosition = startPosition;
    }

    @Override
    public String getCommandString(AppleTV device) {
        String body = "Content-Location: " + url + "\n"
                + "Start-Position: " + formatNumber(startPosition) + "\n";
        return constructCommand(device, "play", body);
    }
}
