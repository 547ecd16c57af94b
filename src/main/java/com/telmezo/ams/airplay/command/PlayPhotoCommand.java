/*
 * Builds the head of a PUT /photo request for showing an image, while getBuffer streams the image
 * body from url.
 */
package com.telmezo.ams.airplay.command;

import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PlayPhotoCommand extends DeviceCommand {

    private String url;
    private String effect;

    public PlayPhotoCommand(String url, String effect) {
        requestType = "PUT";
        this.url = url;
        this.effect = effect;
    }

    @Override
    public String getCommandString(AppleTV device) {
        try {
            String str = "";
            // Header lines end in CRLF and a blank line ends the head. Content-Length comes from
            // IOUtils sizing the image at url, and an IOException there falls back to
            // constructCommand with an empty body.
            str += String.format("%s /photo HTTP/1.1\r\n", requestType);
            // The transition header is sent only when an effect is given.
            if (this.effect != null) {
                str += String.format("X-Apple-Transition: %s\r\n", effect);
            }
            str += String.format("Host: %s:%d\r\n", device.getIPAddress(), device.getPort());

            str += String.format("Content-Length: %d\r\nUser-Agent: MediaControl/1.0\r\n\r\n", IOUtils.getContentLength(url));
            return str;
        } catch (IOException e) {
            return constructCommand(device, "photo", "");
        }
    }

    @Override
    public InputStream getBuffer() throws IOException {
        // Opens a new connection to url on each call, and the caller must close the stream.
        return new URL(url).openStream();
    }
}
