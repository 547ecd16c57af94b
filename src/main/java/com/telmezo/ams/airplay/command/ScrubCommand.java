/*
 * The no-argument form sends GET to the scrub endpoint. The other form passes position as a
 * parameter.
 */
package com.telmezo.ams.airplay.command;

import com.telmezo.ams.airplay.AppleTV;

public class ScrubCommand extends DeviceCommand {

    public ScrubCommand() {
        requestType = "GET";
    }

    public ScrubCommand(double position) {
        addParameter("position", position);
    }

    @Override
    public String getCommandString(AppleTV device) {
        return constructCommand(device, "scrub", null);
    }
}
