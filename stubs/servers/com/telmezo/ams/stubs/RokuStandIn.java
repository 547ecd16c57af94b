// Stand-in for a Roku player with the app's Roku channel installed, for tests and the launcher: it
// answers SSDP M-SEARCH on the loopback interface with its description URL, serves the description
// and ECP (External Control Protocol) over HTTP, and keeps what it was told to play and its player
// state. It binds to the loopback address it is given and answers loopback senders only.
package com.telmezo.ams.stubs;

import com.telmezo.ams.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@code new RokuStandIn(address, name).start()} plays a Roku on {@code address} (a loopback
 * address other than the phone's, as the app ignores SSDP answers from its own address):
 * <ul>
 * <li>SSDP: M-SEARCH for {@code ssdp:all}, {@code upnp:rootdevice} or {@value #DEVICE_TYPE} sent to
 * 239.255.255.250:1900 is answered to the sender with LOCATION {@code http://address:port/};
 * {@code ssdp:alive} is announced on start and {@code ssdp:byebye} on stop (on loopback only).</li>
 * <li>HTTP: {@code GET /} the UPnP description, {@code GET /query/device-info},
 * {@code GET /query/media-player}; {@code POST /launch/<app>?..} and {@code POST /input[/<app>]?..}
 * hand the parameters to the channel, {@code POST /keypress/<key>} presses a remote key.</li>
 * </ul>
 * The channel (the app's, id {@value #CHANNEL_ID}, or any other) plays the media its parameters
 * name: {@code u} the URL, {@code t} the kind (v video, a audio, p photo); {@code a=sto} stops it.
 * The Play key toggles play and pause, Home closes the channel. The channel fetches the media URL
 * it is given (on this machine's loopback only) and keeps the bytes it got.
 */
public class RokuStandIn {

    public static final String DEVICE_TYPE = "urn:roku-com:device:player:1-0";
    /** The app's Roku channel. */
    public static final String CHANNEL_ID = "15985";

    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;

    private final InetAddress address;
    private final String name;
    private final String serial;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private ServerSocket server;
    private ExecutorService executor;
    private MulticastSocket ssdpIn;
    private DatagramSocket ssdpOut;
    private Thread ssdpThread;

    // the player; guarded by this
    private String app;
    private String state = "close";
    private String media;
    private String mediaKind;
    private byte[] fetched;
    private Map<String, String> params = new LinkedHashMap<String, String>();
    private long positionMs;
    private long since;

    /**
     * @param address a loopback address to serve and answer from
     * @param name the friendly name the player gives
     */
    public RokuStandIn(InetAddress address, String name) {
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + address);
        }
        this.address = address;
        this.name = name;
        this.serial = String.format("%012X", (long) (name + address).hashCode() & 0xffffffffL);
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(address, 0));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "roku-stand-in");
            t.setDaemon(true);
            return t;
        });
        final ServerSocket listening = server;
        executor.execute(() -> accept(listening));

        ssdpOut = new DatagramSocket(new InetSocketAddress(address, 0));
        ssdpIn = new MulticastSocket(null);
        ssdpIn.setReuseAddress(true);
        // bound to the group address: searches reach it, unicast answers to other sockets on the port do not
        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT);
        ssdpIn.bind(group);
        ssdpIn.joinGroup(group, loopbackInterface());
        final MulticastSocket in = ssdpIn;
        ssdpThread = new Thread(() -> listen(in), "roku-stand-in-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
        notify("ssdp:alive");
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        notify("ssdp:byebye");
        ssdpIn.close();
        ssdpOut.close();
        try {
            server.close();
        } catch (IOException e) {
        }
        executor.shutdownNow();
        server = null;
    }

    /** The description URL it announces, e.g. http://127.0.0.2:41234/ */
    public String getLocation() {
        return "http://" + address.getHostAddress() + ":" + server.getLocalPort() + "/";
    }

    public String getUdn() {
        return "uuid:roku:ecp:" + serial;
    }

    public String getName() {
        return name;
    }

    /** "close" (no channel runs), "play", "pause" or "stop", as ECP's media-player query says. */
    public synchronized String getState() {
        return state;
    }

    /** The URL the channel plays or shows, or null. */
    public synchronized String getMedia() {
        return media;
    }

    /** The bytes the channel fetched from the last media URL it was given, or null (not yet, or not reachable). */
    public synchronized byte[] getFetched() {
        return fetched;
    }

    /** "v", "a" or "p" (video, audio, photo) of what the channel plays, or null. */
    public synchronized String getMediaKind() {
        return mediaKind;
    }

    /** The id of the channel that runs, or null. */
    public synchronized String getApp() {
        return app;
    }

    /** The parameters the channel last got. */
    public synchronized Map<String, String> getParams() {
        return new LinkedHashMap<String, String>(params);
    }

    /** The ECP requests received so far ("POST /keypress/Play"...), oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // ---- SSDP -----------------------------------------------------------------------------

    private static NetworkInterface loopbackInterface() throws SocketException {
        return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
    }

    private void listen(MulticastSocket in) {
        byte[] buf = new byte[2048];
        while (!in.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                in.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH") || !p.getAddress().isLoopbackAddress()) {
                    continue;
                }
                String st = RendererStandIn.header(msg, "ST");
                if ("ssdp:all".equals(st)) {
                    answer(p, "upnp:rootdevice");
                    answer(p, DEVICE_TYPE);
                } else if ("upnp:rootdevice".equals(st) || DEVICE_TYPE.equals(st)) {
                    answer(p, st);
                }
            } catch (IOException e) {
                // closed by stop(), or one bad datagram
            }
        }
    }

    private void answer(DatagramPacket search, String st) throws IOException {
        String msg = "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=3600\r\n"
                + "ST: " + st + "\r\n"
                + "USN: " + getUdn() + "::" + st + "\r\n"
                + "EXT:\r\n"
                + "SERVER: Roku UPnP/1.0 Roku/9.0\r\n"
                + "LOCATION: " + getLocation() + "\r\n"
                + "\r\n";
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        ssdpOut.send(new DatagramPacket(data, data.length, search.getSocketAddress()));
    }

    /** Multicast on the loopback interface with TTL 0: it reaches this machine only. */
    private void notify(String nts) {
        String msg = "NOTIFY * HTTP/1.1\r\n"
                + "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                + "CACHE-CONTROL: max-age=3600\r\n"
                + "NT: upnp:rootdevice\r\n"
                + "NTS: " + nts + "\r\n"
                + "USN: " + getUdn() + "::upnp:rootdevice\r\n"
                + "SERVER: Roku UPnP/1.0 Roku/9.0\r\n"
                + "LOCATION: " + getLocation() + "\r\n"
                + "\r\n";
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        try (MulticastSocket out = new MulticastSocket(new InetSocketAddress(address, 0))) {
            out.setNetworkInterface(loopbackInterface());
            out.setTimeToLive(0);
            out.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_GROUP), SSDP_PORT));
        } catch (IOException e) {
            // an announcement is a courtesy; searches are answered anyway
        }
    }

    // ---- ECP over HTTP --------------------------------------------------------------------

    // ---- HTTP: one request per connection, closed after the answer ---------------------------

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = line(in).split(" ");
            long length = 0;
            String header;
            while ((header = line(in)).length() > 0) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Long.parseLong(header.substring(colon + 1).trim());
                }
            }
            for (long i = 0; i < length && in.read() != -1; i++) {
                // the body means nothing to ECP
            }
            int code = 400;
            String body = null;
            if (requestLine.length == 3) {
                String[] answer = handle(requestLine[0], requestLine[1]);
                code = Integer.parseInt(answer[0]);
                body = answer[1];
            }
            byte[] out = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            String head = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : code == 404 ? "Not Found" : code == 405 ? "Method Not Allowed" : "Bad Request") + "\r\n"
                    + (body != null ? "Content-Type: text/xml; charset=utf-8\r\n" : "")
                    + "Content-Length: " + out.length + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            OutputStream os = s.getOutputStream();
            os.write(head.getBytes(StandardCharsets.US_ASCII));
            if (!requestLine[0].equals("HEAD")) {
                os.write(out);
            }
            os.flush();
        } catch (IOException | RuntimeException e) {
            // a broken request: the connection just closes
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Code and body (or null) of the answer to one request. */
    private String[] handle(String method, String target) {
        // "http://host:port/" + "/input?a=sto" asks for "//input?a=sto": the leading slashes are one
        int q = target.indexOf('?');
        String rawQuery = q < 0 ? null : target.substring(q + 1);
        String path = (q < 0 ? target : target.substring(0, q)).replaceAll("^/+", "/");
        Map<String, String> query = GatewayStandIn.parseQuery(rawQuery);
        requests.add(method + " " + path + (rawQuery != null ? "?" + rawQuery : ""));
        int code = 200;
        String body = null;
        String[] parts = path.substring(1).split("/");
        boolean get = method.equals("GET") || method.equals("HEAD");
        synchronized (this) {
            if (path.equals("/") && get) {
                body = description();
            } else if (path.equals("/query/device-info") && get) {
                body = deviceInfo();
            } else if (path.equals("/query/media-player") && get) {
                body = mediaPlayer();
            } else if (!method.equals("POST")) {
                code = parts[0].equals("launch") || parts[0].equals("input") || parts[0].equals("keypress") ? 405 : 404;
            } else if (parts[0].equals("launch") && parts.length == 2) {
                toChannel(parts[1], query);
            } else if (parts[0].equals("input") && parts.length <= 2) {
                if (parts.length == 2) {
                    toChannel(parts[1], query);
                } else if (app != null) {
                    toChannel(app, query);
                }
            } else if (parts[0].equals("keypress") && parts.length == 2) {
                keypress(parts[1]);
            } else {
                code = 404;
            }
        }
        return new String[] { String.valueOf(code), body };
    }

    /** The channel (launched if it does not run) takes the parameters. */
    private void toChannel(String appId, Map<String, String> query) {
        if (!appId.equals(app)) {
            app = appId;
            state = "stop";
            media = null;
            mediaKind = null;
        }
        params = new LinkedHashMap<String, String>(query);
        if ("sto".equals(query.get("a"))) {
            state = "stop";
            media = null;
            mediaKind = null;
            positionMs = 0;
        } else if (query.get("u") != null) {
            media = query.get("u");
            mediaKind = query.get("t");
            fetched = null;
            final String url = media;
            executor.execute(() -> fetch(url));
            state = "play";
            positionMs = 0;
            since = System.currentTimeMillis();
        }
    }

    /** Reads the media as the channel's player does; the bytes are kept while the URL is still the one played. */
    private void fetch(String url) {
        byte[] got = null;
        try {
            URL link = new URL(url);
            if (InetAddress.getByName(link.getHost()).isLoopbackAddress()) {
                try (InputStream in = link.openStream()) {
                    got = in.readAllBytes();
                }
            }
        } catch (IOException | RuntimeException e) {
            // not reachable: nothing fetched
        }
        synchronized (this) {
            if (url.equals(media)) {
                fetched = got;
            }
        }
    }

    private void keypress(String key) {
        if (key.equals("Play") && media != null) {
            if (state.equals("play")) {
                positionMs = position();
                state = "pause";
            } else {
                since = System.currentTimeMillis();
                state = "play";
            }
        } else if (key.equals("Home")) {
            app = null;
            state = "close";
            media = null;
            mediaKind = null;
            positionMs = 0;
        }
    }

    private long position() {
        return state.equals("play") ? positionMs + System.currentTimeMillis() - since : positionMs;
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>" + DEVICE_TYPE + "</deviceType>\n"
                + "<friendlyName>" + XMLUtil.escapeXMLChars(name) + "</friendlyName>\n"
                + "<manufacturer>Roku</manufacturer>\n"
                + "<manufacturerURL>http://www.roku.com/</manufacturerURL>\n"
                + "<modelDescription>Roku Streaming Player Network Media</modelDescription>\n"
                + "<modelName>Roku 3</modelName>\n"
                + "<modelNumber>4200X</modelNumber>\n"
                + "<serialNumber>" + serial + "</serialNumber>\n"
                + "<UDN>" + getUdn() + "</UDN>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private String deviceInfo() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<device-info>\n"
                + "<udn>" + getUdn().substring(5) + "</udn>\n"
                + "<serial-number>" + serial + "</serial-number>\n"
                + "<vendor-name>Roku</vendor-name>\n"
                + "<model-name>Roku 3</model-name>\n"
                + "<model-number>4200X</model-number>\n"
                + "<user-device-name>" + XMLUtil.escapeXMLChars(name) + "</user-device-name>\n"
                + "<network-type>wifi</network-type>\n"
                + "</device-info>\n";
    }

    private String mediaPlayer() {
        if (app == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<player error=\"false\" state=\"close\"/>\n";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<player error=\"false\" state=\"" + state + "\">\n"
                + "<plugin id=\"" + XMLUtil.escapeXMLChars(app) + "\"/>\n"
                + (media != null ? "<format media=\"" + XMLUtil.escapeXMLChars(media) + "\"/>\n<position>" + position() + " ms</position>\n" : "")
                + "</player>\n";
    }
}
