package com.telmezo.ams.airplay;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one connection per Apple TV (address and port), so that commands to the same device
 * share one kept-alive HTTP connection, as AirPlay expects for a running playback.
 */
public class DeviceConnectionService {

    private static final Map<String, DeviceConnection> connections = new HashMap<String, DeviceConnection>();

    public static synchronized DeviceConnection getConnection(AppleTV device) {
        String key = device.getIPAddress() + ":" + device.getPort();
        DeviceConnection connection = connections.get(key);
        if (connection == null) {
            connection = new DeviceConnection(device);
            connections.put(key, connection);
        }
        return connection;
    }
}
