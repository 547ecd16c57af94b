/*
 * Sends the stop command to the device with no body and no parameters.
 */
package com.telmezo.ams.airplay.command;

import com.telmezo.ams.airplay.AppleTV;

public class StopCommand extends DeviceCommand {

    @Override
    public String getCommandString(AppleTV device) {
        return constructCommand(device, "stop", null);
    }
}
