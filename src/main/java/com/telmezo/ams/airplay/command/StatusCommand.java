/*
 * Requests the device's status endpoint with no body, using constructCommand's defaults.
 */
package com.telmezo.ams.airplay.command;

import com.telmezo.ams.airplay.AppleTV;

public class StatusCommand extends DeviceCommand {

    @Override
    public String getCommandString(AppleTV device) {
        return constructCommand(device, "status", null);
    }
}
