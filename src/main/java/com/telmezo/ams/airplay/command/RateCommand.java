/*
 * Sends the given rate string as the value parameter to the device's rate endpoint.
 */
package com.telmezo.ams.airplay.command;

import com.telmezo.ams.airplay.AppleTV;

public class RateCommand extends DeviceCommand {

    public RateCommand(String rate) {
        addParameter("value", rate);
    }

    @Override
    public String getCommandString(AppleTV device) {
        return constructCommand(device, "rate", null);
    }
}
