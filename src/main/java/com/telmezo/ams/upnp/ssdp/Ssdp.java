/*
 * Discovers UPnP devices on the local network over SSDP and keeps a cache of them keyed by the
 * LOCATION URL each device announces. startDiscovery opens the socket and resumeDiscovery starts
 * three background loops: two receive unicast and multicast packets and re-send search bursts
 * every 25 seconds, and one probes each cached device over HTTP every 20 seconds. Received packets
 * pass through handlePacket, which filters them and routes alive notices and search responses to
 * addDevice and byebye notices to removeDevice. The registered SsdpListener hears additions and
 * removals, and stopDiscovery reports every cached device as removed before clearing the cache.
 */
package com.telmezo.ams.upnp.ssdp;

import com.telmezo.ams.upnp.RokuDevice;
import com.telmezo.ams.upnp.UpnpDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Ssdp
{
    /**
     * Pause between two sweeps of PingThread over the cache, in milliseconds; the sweep's own HTTP
     * time comes on top.
     */
    public final static int PING_INTERVAL_MILLISECONDS = 20 * 1000;
    /**
     * Minimum gap before a receive loop calls broadcastSearch again; each loop keeps its own
     * timer, so two bursts can go out in one interval.
     */
    public final static int BROADCAST_SEARCH_INTERVAL_MILLISECONDS = 25 * 1000;

    /**
     * Shared run flag for every worker loop and the guard in broadcastSearch; volatile so a change
     * made on the caller's thread is seen by the loops.
     */
    private volatile static boolean isActive = false;

    private final static Ssdp INSTANCE = new Ssdp();

    /**
     * The wrapper makes single calls atomic, but iteration and check-then-act sequences below
     * still take synchronized(mCache) explicitly.
     */
    private Map<String, UpnpDevice> mCache = Collections.synchronizedMap(new HashMap<String, UpnpDevice>());

    public static Ssdp getInstance()
    {
        return INSTANCE;
    }

    private SsdpListener mListener;
    private SsdpSocket ssdpSocket;
    /**
     * Each loop keeps running only while its field still points at itself, so pauseDiscovery or a
     * later resumeDiscovery retires old threads without interrupting them.
     */
    private volatile MulticastThread multicastThread;
    private volatile UnicastThread unicastThread;
    private volatile PingThread pingThread;

    private String localIpAddress;

    private Ssdp()
    {
    }

    /**
     * Spawns a short-lived thread that sends four search targets, waits 200 ms and repeats: eight
     * packets over about 400 ms. Does nothing before startDiscovery, after stopDiscovery or while
     * paused.
     */
    public void broadcastSearch()
    {
        if (ssdpSocket != null && isActive)
        {
            // Send each set of search packets twice.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (int i = 0; i < 2; i++)
                    {
                        try
                        {
                            // One try covers all four sends, so a send failure skips the rest of
                            // that round but the next round is still tried.
                            ssdpSocket.sendSearchPacket("ssdp:all");
                            ssdpSocket.sendSearchPacket("upnp:rootdevice");
                            ssdpSocket.sendSearchPacket("urn:schemas-upnp-org:device:MediaServer:1");
                            ssdpSocket.sendSearchPacket("urn:schemas-upnp-org:device:MediaRenderer:1");
                        }
                        catch (Exception ex)
                        {
                        }

                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (InterruptedException ex)
                        { // ignore it
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Remembers the address so handlePacket can drop this host's own packets. If the socket cannot
     * be opened the method returns quietly and no thread starts; callers see no error.
     */
    public void startDiscovery(String localIpAddress)
    {
        this.localIpAddress = localIpAddress;

        try
        {
            ssdpSocket = new SsdpSocket(localIpAddress);
        }
        catch (IOException ex)
        {
            return;
        }

        resumeDiscovery();
    }

    /**
     * Needs a socket from startDiscovery. While already active it only triggers another search
     * burst; otherwise it sets the flag first, because each new loop exits at once if isActive is
     * false.
     */
    public void resumeDiscovery()
    {
        if (ssdpSocket != null)
        {
            if (isActive)
            {
                broadcastSearch();
            }
            else
            {
                isActive = true;

                multicastThread = new MulticastThread();
                multicastThread.setPriority(Thread.NORM_PRIORITY - 1);
                multicastThread.start();

                unicastThread = new UnicastThread();
                unicastThread.setPriority(Thread.NORM_PRIORITY - 1);
                unicastThread.start();

                pingThread = new PingThread();
                pingThread.setPriority(Thread.NORM_PRIORITY - 1);
                pingThread.start();

                broadcastSearch();
            }
        }
    }

    /**
     * Keeps the socket and cache. Threads are not interrupted: each ends after its current
     * receive, sleep or ping sweep returns and it sees the cleared flag or its nulled field.
     */
    public void pauseDiscovery()
    {
        isActive = false;

        multicastThread = null;
        unicastThread = null;
        pingThread = null;
    }

    /**
     * Afterwards startDiscovery must be called again, since resumeDiscovery does nothing without a
     * socket.
     */
    public void stopDiscovery()
    {
        pauseDiscovery();

        if (ssdpSocket != null)
        {
            ssdpSocket.close();
            ssdpSocket = null;
        }

        // The listener hears onDeviceRemoved for every cached device while the cache lock is held,
        // and only then is the cache emptied.
        synchronized (mCache)
        {
            Set<Map.Entry<String, UpnpDevice>> entrySet = Collections.synchronizedSet(mCache.entrySet());
            for (Map.Entry<String, UpnpDevice> device : entrySet)
            {
                if (mListener != null)
                {
                    mListener.onDeviceRemoved(device.getValue());
                }
            }
            mCache.clear();
        }
    }

    public void registerListener(SsdpListener listener)
    {
        mListener = listener;
    }

    public void unregisterListener()
    {
        mListener = null;
    }

    /**
     * Synchronized on the instance, so packets from the two receive loops are handled one at a
     * time. Filters in order: drop packets from localIpAddress, drop those that are not
     * root-device announcements or replies, then route by start line.
     */
    private synchronized void handlePacket(DatagramPacket packet)
    {
        // ignore all packets from this own device
        if (packet.getAddress().getHostAddress().equals(localIpAddress))
        {
            return;
        }

        // only packets from root devices are handled
        if (!SsdpPacket.isFromRootDevice(packet))
        {
            return;
        }

        if (SsdpPacket.isNotify(packet))
        {
            handleNotify(packet);
        }
        else if (SsdpPacket.isResponse(packet))
        {
            handleResponse(packet);
        }
        else if (SsdpPacket.isSearch(packet))
        {
            handleSearch(packet);
        }
    }

    private void handleNotify(DatagramPacket packet)
    {
        String packetData = new String(packet.getData());

        String url = SsdpUtil.getHeaderValue(packetData, "LOCATION");

        // Only an alive notice carrying a LOCATION header adds a device.
        if (SsdpPacket.isAlive(packet))
        {
            // Add new device
            if (url != null)
            {
                addDevice(url, packet);
            }
        }
        else if (SsdpPacket.isByeBye(packet))
        {
            // Remove the device
            if (url == null)
            {
                // Byebye notices may lack LOCATION; since the cache is keyed by URL, the UDN taken
                // from the USN header is matched against cached devices to recover that key.
                String usn = SsdpUtil.getHeaderValue(packetData, "USN");
                String udn = SsdpUtil.extractUdn(usn);
                if (udn != null)
                {
                    UpnpDevice dev = getCachedDeviceByUdn(udn);
                    if (dev != null && dev.getLocation() != null)
                    {
                        url = dev.getLocation();
                    }
                }
            }
            if (url != null)
            {
                removeDevice(url);
            }
        }
        else if (SsdpPacket.isUpdate(packet))
        {
            // TODO SSDP UPDATE
        }
    }

    private void handleSearch(DatagramPacket packet)
    {
        // TODO SSDP SEARCH
    }

    /**
     * Replies to this host's M-SEARCH take the same path as alive notices.
     */
    private void handleResponse(DatagramPacket packet)
    {
        String packetData = new String(packet.getData());

        String url = SsdpUtil.getHeaderValue(packetData, "LOCATION");

        // Add new device
        if (url != null)
        {
            addDevice(url, packet);
        }
    }

    /**
     * Search the device cache for the device with the input udn. If the
     * device does not exist in the cache then return null.
     * @param udn the unique device name to look for
     * @return the cached device or null
     */
    private UpnpDevice getCachedDeviceByUdn(String udn)
    {
        synchronized (mCache)
        {
            for (UpnpDevice d : mCache.values())
            {
                if (udn.equals(d.getUDN()))
                {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * An unknown URL is loaded on a new thread so HTTP fetching never blocks a receive loop. A
     * known URL triggers onDeviceAdded again, so listeners get repeat adds for one device on each
     * alive notice or response.
     */
    private synchronized void addDevice(String url, DatagramPacket packet)
    {
        if (url != null)
        {
            synchronized (mCache)
            {
                if (!mCache.containsKey(url))
                {
                    Thread thread = new Thread(new LoadDeviceInfoTask(url, packet));
                    thread.start();
                }
                else
                {
                    if (mListener != null)
                    {
                        mListener.onDeviceAdded(mCache.get(url));
                    }
                }
            }
        }
    }

    /**
     * A URL that is not cached is ignored, so a repeated byebye or failed ping reports a device
     * only once.
     */
    private synchronized void removeDevice(String url)
    {
        if (url != null)
        {
            synchronized (mCache)
            {
                if (mCache.containsKey(url))
                {
                    UpnpDevice device = mCache.get(url);
                    mCache.remove(url);
                    if (mListener != null)
                    {
                        mListener.onDeviceRemoved(device);
                    }
                }
            }
        }
    }

    /**
     * Fetches and parses the device description at url, then caches it. The cache is checked
     * before the fetch to skip known URLs and again before the put, because two tasks for one URL
     * can overlap; only the first to put notifies.
     */
    private class LoadDeviceInfoTask implements Runnable
    {
        String url;
        DatagramPacket packet;

        public LoadDeviceInfoTask(String url, DatagramPacket packet)
        {
            this.url = url;
            this.packet = packet;
        }

        public void run()
        {
            synchronized (mCache)
            {
                if (mCache.containsKey(url))
                {
                    return;
                }
            }

            UpnpDevice device = UpnpDevice.createInstanceFromXML(url);
            if (device != null)
            {
                // A Roku player type is wrapped in RokuDevice; such devices are cached below even
                // when initMetaInfo returns false.
                if (device.getDeviceType() != null && device.getDeviceType().equals("urn:roku-com:device:player:1-0"))
                {
                    device = new RokuDevice(device);
                }

                if (device.getDeviceType() != null)
                {
                    // Device types containing dial or tvdevice in any case get onDialDeviceAdded
                    // before the metadata step, so this callback can fire for a device that is
                    // never cached.
                    if (mListener != null
                                    && (device.getDeviceType().toLowerCase().indexOf("dial") != -1 || device
                                                    .getDeviceType().toLowerCase().indexOf("tvdevice") != -1))
                    {
                        mListener.onDialDeviceAdded(device);
                    }
                }

                device.setSsdpPacket(packet);
                if (device.initMetaInfo() || device instanceof RokuDevice)
                {
                    synchronized (mCache)
                    {
                        if (!mCache.containsKey(url))
                        {
                            mCache.put(url, device);
                            // Read once into a local so a concurrent unregisterListener cannot
                            // null it between the check and the call.
                            SsdpListener listener = mListener;
                            if (listener != null)
                            {
                                listener.onDeviceAdded(mCache.get(url));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A thread on which we receive responses to our unicast M-SEARCH.
     *
     */
    private class UnicastThread extends Thread
    {
        /**
         * Starting at zero makes the first pass send a search burst at once.
         */
        private long lastSearchTime = 0;

        @Override
        public void run()
        {
            while (isActive && unicastThread == this)
            {
                try
                {
                    long now = System.currentTimeMillis();
                    if (now - lastSearchTime > BROADCAST_SEARCH_INTERVAL_MILLISECONDS)
                    {
                        broadcastSearch();
                        lastSearchTime = System.currentTimeMillis();
                    }

                    // A SocketTimeoutException from this receive lands in the empty catch below,
                    // letting the loop recheck isActive and the search timer.
                    DatagramPacket dp = ssdpSocket.receiveUnicastPacket();
                    if (dp != null)
                    {
                        handlePacket(dp);
                    }
                }
                catch (SocketTimeoutException ex)
                {
                }
                catch (IOException ex)
                {
                    // TODO: handle exception properly
                }

                Thread.yield();
            }
        }
    }

    /**
     * A thread which listens for packets on the multicast socket.
     *
     */
    private class MulticastThread extends Thread
    {
        private long lastSearchTime = 0;

        @Override
        public void run()
        {
            while (isActive && multicastThread == this)
            {
                try
                {
                    long now = System.currentTimeMillis();
                    if (now - lastSearchTime > BROADCAST_SEARCH_INTERVAL_MILLISECONDS)
                    {
                        broadcastSearch();
                        lastSearchTime = System.currentTimeMillis();
                    }

                    DatagramPacket dp = ssdpSocket.receiveMulticastPacket();
                    if (dp != null)
                    {
                        handlePacket(dp);
                    }
                }
                catch (SocketTimeoutException ex)
                {
                }
                catch (IOException ex)
                {
                    // TODO: handle exception properly
                }

                Thread.yield();
            }
        }
    }

    /**
     * Probe loop over the cached devices; with 5000 ms connect and read timeouts, one unreachable
     * device can hold up a sweep for roughly ten seconds.
     */
    private class PingThread extends Thread
    {
        @Override
        public void run()
        {
            while (isActive && pingThread == this)
            {
                // Works on a copy so the slow HTTP requests below run without the cache lock and
                // removals made during the sweep do not disturb iteration.
                ArrayList<UpnpDevice> devicesCopy = new ArrayList<UpnpDevice>(mCache.values());
                for (UpnpDevice device : devicesCopy)
                {
                    String url = device.getLocation();
                    if (url != null)
                    {
                        boolean result = false;
                        HttpClient httpClient = null;
                        try
                        {
                            HttpGet request = new HttpGet(url);
                            HttpParams httpParameters = new BasicHttpParams();
                            // Connect and read timeouts of 5000 ms are set. Any HTTP response counts
                            // as alive, and any exception removes the device.
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                            httpClient = new DefaultHttpClient(httpParameters);
                            httpClient.execute(request);
                            result = true;
                        }
                        catch (Exception ex)
                        {
                        }
                        finally
                        {
                            if (httpClient != null)
                            {
                                // A client is built per device, so its connection manager is shut
                                // down every time, on success or failure.
                                httpClient.getConnectionManager().shutdown();
                            }
                        }

                        if (!result)
                        {
                            removeDevice(url);
                        }
                    }
                }

                try
                {
                    // Interruption is ignored, and pausing sends none, so this thread may sleep up
                    // to 20 seconds past a pause before it exits.
                    Thread.sleep(PING_INTERVAL_MILLISECONDS);
                }
                catch (InterruptedException ex)
                {
                    // ignore it
                }
            }
        }
    }
}
