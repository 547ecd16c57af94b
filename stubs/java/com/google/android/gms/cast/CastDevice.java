// Stand-in for the Cast SDK's com.google.android.gms.cast.CastDevice: getFromBundle and getIpAddress, which the app calls, plus putInBundle and a constructor so a test or launcher can describe a device on a MediaRouter route.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** A cast receiver device: its id, name and address, carried in a route's extras. */
public class CastDevice {

    private static final String EXTRA_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";
    private static final String EXTRA_ADDRESS = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ADDRESS";

    private final String mDeviceId;
    private final String mFriendlyName;
    private final InetAddress mIpAddress;

    public CastDevice(String deviceId, String friendlyName, InetAddress ipAddress) {
        if (deviceId == null) {
            throw new IllegalArgumentException("deviceId cannot be null");
        }
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
        mIpAddress = ipAddress;
    }

    /** The device stored in the bundle by {@link #putInBundle}, or null if there is none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_ID) == null) {
            return null;
        }
        InetAddress address = null;
        byte[] raw = extras.getByteArray(EXTRA_ADDRESS);
        if (raw != null) {
            try {
                address = InetAddress.getByAddress(raw);
            } catch (UnknownHostException e) {
                address = null;
            }
        }
        return new CastDevice(extras.getString(EXTRA_ID), extras.getString(EXTRA_NAME), address);
    }

    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_ID, mDeviceId);
        extras.putString(EXTRA_NAME, mFriendlyName);
        extras.putByteArray(EXTRA_ADDRESS, mIpAddress == null ? null : mIpAddress.getAddress());
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CastDevice && mDeviceId.equals(((CastDevice) other).mDeviceId);
    }

    @Override
    public int hashCode() {
        return mDeviceId.hashCode();
    }
}
