package com.telmezo.ams.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.RemoteGateway;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The phone's network state, and the address of the gateway server.
 * <p>
 * The connection type is looked up once and kept until clearConnectionType() (the network
 * receiver calls it on every change) or a call that asks for a fresh look-up.
 */
public class NetworkUtil {

    public enum ConnectionType {
        NO_CONNECTION,
        /** Wi-Fi, or another local network such as Ethernet. */
        WIFI,
        /** Any other connected network (cellular data...). */
        MOBILE
    }

    /** How long a resolved (or failed) gateway address is reused. */
    private static final long GATEWAY_ADDRESS_TTL = 5 * 60 * 1000;

    private static ConnectionType connectionType;

    private static String gatewayHost;
    private static String gatewayAddress;
    private static long gatewayResolvedAt;

    /**
     * The kept connection type, looked up when none is kept.
     */
    public static ConnectionType getConnectionType() {
        return getConnectionType(false);
    }

    /**
     * @param refresh look the type up again even when one is kept
     */
    public static synchronized ConnectionType getConnectionType(boolean refresh) {
        if (refresh || connectionType == null) {
            connectionType = lookUpConnectionType();
        }
        return connectionType;
    }

    /**
     * Forgets the kept type, so the next question looks it up again.
     */
    public static synchronized void clearConnectionType() {
        connectionType = null;
    }

    /**
     * True unless the kept connection type is NO_CONNECTION.
     */
    public static boolean isOnline() {
        return getConnectionType() != ConnectionType.NO_CONNECTION;
    }

    /**
     * Like isOnline, but looks the network state up again first.
     */
    public static boolean isOnlineNow() {
        return getConnectionType(true) != ConnectionType.NO_CONNECTION;
    }

    private static ConnectionType lookUpConnectionType() {
        Context context = AmsApplication.getContext();
        if (context == null) {
            return ConnectionType.NO_CONNECTION;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return ConnectionType.NO_CONNECTION;
        }
        NetworkInfo info;
        try {
            info = cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            // no ACCESS_NETWORK_STATE permission: the state cannot be known, assume a network
            return ConnectionType.MOBILE;
        }
        if (info == null || !info.isConnected()) {
            return ConnectionType.NO_CONNECTION;
        }
        switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_ETHERNET:
            return ConnectionType.WIFI;
        default:
            return ConnectionType.MOBILE;
        }
    }

    /**
     * The IP address of the gateway host (RemoteGateway.HOST), for URLs handed to TVs, which may
     * not share the phone's name resolution. When the name cannot be resolved the host name itself
     * is returned.
     */
    public static String getGWIP() {
        return resolveGateway(RemoteGateway.HOST);
    }

    /**
     * The IP address of the stream server, which is the gateway host; same rules as getGWIP().
     */
    public static String getStreamServerIP() {
        return resolveGateway(RemoteGateway.HOST);
    }

    private static synchronized String resolveGateway(String host) {
        long now = System.currentTimeMillis();
        boolean known = gatewayAddress != null && host.equals(gatewayHost);
        if (known && now - gatewayResolvedAt < GATEWAY_ADDRESS_TTL) {
            return gatewayAddress;
        }
        String address;
        try {
            address = InetAddress.getByName(host).getHostAddress();
            if (address.indexOf(':') >= 0) {
                // IPv6 literal, bracketed to be used in front of ":port"
                address = "[" + address + "]";
            }
        } catch (UnknownHostException e) {
            // the name does not resolve: URLs carry the name itself
            address = host;
        } catch (RuntimeException e) {
            // no look-up allowed on this thread (main thread): keep what is known, uncached
            return known ? gatewayAddress : host;
        }
        gatewayHost = host;
        gatewayAddress = address;
        gatewayResolvedAt = now;
        return address;
    }
}
