/*
 * Static tests that classify a received SSDP datagram by decoding its whole buffer as text. Each
 * reads either the start line or one header through SsdpUtil. Ssdp uses the start-line tests to
 * route packets, the NTS tests to tell alive from byebye, and isFromRootDevice to filter.
 */
package com.telmezo.ams.upnp.ssdp;

import java.net.DatagramPacket;

public class SsdpPacket
{
    public static boolean isNotify(DatagramPacket dp)
    {
        String packetData = new String(dp.getData());

        // The start line separates kinds: NOTIFY for announcements, M-SEARCH for searches, and
        // HTTP for replies such as HTTP/1.1 200 OK.
        return SsdpUtil.getStartLine(packetData).startsWith("NOTIFY");
    }

    public static boolean isSearch(DatagramPacket dp)
    {
        String packetData = new String(dp.getData());
        return SsdpUtil.getStartLine(packetData).startsWith("M-SEARCH");
    }

    public static boolean isResponse(DatagramPacket dp)
    {
        String packetData = new String(dp.getData());
        return SsdpUtil.getStartLine(packetData).startsWith("HTTP");
    }

    public static boolean isContentDirectory(DatagramPacket dp)
    {
        String NTValue = SsdpUtil.getHeaderValue(new String(dp.getData()), "NT");
        // The constant sits on the left of equals, so a missing header gives false rather than an
        // exception; the NTS tests below do the same.
        return "urn:schemas-upnp-org:service:ContentDirectory:1".equals(NTValue);
    }

    public static boolean isAlive(DatagramPacket dp)
    {
        String NTSValue = SsdpUtil.getHeaderValue(new String(dp.getData()), "NTS");
        return "ssdp:alive".equals(NTSValue);
    }

    public static boolean isByeBye(DatagramPacket dp)
    {
        String NTSValue = SsdpUtil.getHeaderValue(new String(dp.getData()), "NTS");
        return "ssdp:byebye".equals(NTSValue);
    }

    public static boolean isUpdate(DatagramPacket dp)
    {
        String NTSValue = SsdpUtil.getHeaderValue(new String(dp.getData()), "NTS");
        return "ssdp:update".equals(NTSValue);
    }

    /**
     * True when NT is upnp:rootdevice, or ST is upnp:rootdevice or the MediaRenderer:1 type; e.g.
     * a NOTIFY with NT upnp:rootdevice passes, while any other NT with no matching ST fails.
     */
    public static boolean isFromRootDevice(DatagramPacket dp)
    {
        boolean isRootDevice = false;
        String packetData = new String(dp.getData());

        String notificationType = SsdpUtil.getHeaderValue(packetData, "NT");
        if (notificationType != null && notificationType.equals("upnp:rootdevice"))
        {
            isRootDevice = true;
        }

        String searchTarget = SsdpUtil.getHeaderValue(packetData, "ST");
        if (searchTarget != null
                        && (searchTarget.equals("upnp:rootdevice") || searchTarget
                                        .equals("urn:schemas-upnp-org:device:MediaRenderer:1")))
        {
            isRootDevice = true;
        }
        return isRootDevice;
    }
}
