// Stand-in for a UPnP/DLNA MediaRenderer (a TV), the peer of MediaController's control point and of
// DeviceController's Ssdp + UPnPDeviceAdapter, for tests and the launcher. Bound to a
// loopback address: it answers SSDP M-SEARCH (group joined on lo, replies sent unicast to the
// searcher), serves its device description and the AVTransport, RenderingControl and
// ConnectionManager SCPDs, and handles the SOAP actions, keeping the state they set.
package com.telmezo.ams.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * {@code new RendererStandIn("Living Room TV", "127.0.0.2").start()} is a TV on 127.0.0.2:
 * <ul>
 * <li>SSDP: an M-SEARCH to 239.255.255.250:1900 for ssdp:all, upnp:rootdevice, its UDN, its
 * device type or one of its service types is answered with LOCATION
 * {@code http://127.0.0.2:<port>/description.xml};</li>
 * <li>HTTP: {@code /description.xml}, {@code /<Service>/scpd.xml}, SOAP POSTs to
 * {@code /<Service>/control}; an unknown action or a transition the state does not allow gets a
 * SOAP fault with the UPnP error code (HTTP 500).</li>
 * </ul>
 * SetAVTransportURI is refused (714) when none of the metadata's res types is one the TV plays
 * (its GetProtocolInfo Sink). The transport state follows the AVTransport rules: SetAVTransportURI
 * stops, Play needs a URI, Pause needs PLAYING, the position advances while PLAYING and the TV
 * stops at the end of the track. The track's duration is the metadata's res@duration, else the
 * one an MP4 on this machine's loopback declares (the TV opens the URI it is given, as a TV
 * does). {@link #stop()} makes the TV stop answering, without a byebye, as a TV switched off.
 */
public class RendererStandIn {

    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String SINK = "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:video/x-ms-wmv:*,"
            + "http-get:*:audio/mpeg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*";

    /**
     * The actions each service offers: name, then its arguments as "in|out Name StateVariable";
     * the state variables and their types follow in STATE_VARIABLES.
     */
    private static final Map<String, String[][]> ACTIONS = new LinkedHashMap<>();
    private static final Map<String, String[]> STATE_VARIABLES = new LinkedHashMap<>();
    static {
        ACTIONS.put("AVTransport", new String[][] {
            { "SetAVTransportURI", "in InstanceID A_ARG_TYPE_InstanceID", "in CurrentURI AVTransportURI",
                "in CurrentURIMetaData AVTransportURIMetaData" },
            { "Play", "in InstanceID A_ARG_TYPE_InstanceID", "in Speed TransportPlaySpeed" },
            { "Pause", "in InstanceID A_ARG_TYPE_InstanceID" },
            { "Stop", "in InstanceID A_ARG_TYPE_InstanceID" },
            { "Seek", "in InstanceID A_ARG_TYPE_InstanceID", "in Unit A_ARG_TYPE_SeekMode", "in Target A_ARG_TYPE_SeekTarget" },
            { "GetPositionInfo", "in InstanceID A_ARG_TYPE_InstanceID", "out Track CurrentTrack",
                "out TrackDuration CurrentTrackDuration", "out TrackMetaData CurrentTrackMetaData",
                "out TrackURI CurrentTrackURI", "out RelTime RelativeTimePosition", "out AbsTime AbsoluteTimePosition",
                "out RelCount RelativeCounterPosition", "out AbsCount AbsoluteCounterPosition" },
            { "GetTransportInfo", "in InstanceID A_ARG_TYPE_InstanceID", "out CurrentTransportState TransportState",
                "out CurrentTransportStatus TransportStatus", "out CurrentSpeed TransportPlaySpeed" } });
        STATE_VARIABLES.put("AVTransport", new String[] { "A_ARG_TYPE_InstanceID ui4", "AVTransportURI string",
            "AVTransportURIMetaData string", "TransportPlaySpeed string", "A_ARG_TYPE_SeekMode string",
            "A_ARG_TYPE_SeekTarget string", "CurrentTrack ui4", "CurrentTrackDuration string",
            "CurrentTrackMetaData string", "CurrentTrackURI string", "RelativeTimePosition string",
            "AbsoluteTimePosition string", "RelativeCounterPosition i4", "AbsoluteCounterPosition i4",
            "TransportState string", "TransportStatus string" });
        ACTIONS.put("RenderingControl", new String[][] {
            { "GetVolume", "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel", "out CurrentVolume Volume" },
            { "SetVolume", "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel", "in DesiredVolume Volume" } });
        STATE_VARIABLES.put("RenderingControl", new String[] { "A_ARG_TYPE_InstanceID ui4", "A_ARG_TYPE_Channel string", "Volume ui2" });
        ACTIONS.put("ConnectionManager", new String[][] {
            { "GetProtocolInfo", "out Source SourceProtocolInfo", "out Sink SinkProtocolInfo" } });
        STATE_VARIABLES.put("ConnectionManager", new String[] { "SourceProtocolInfo string", "SinkProtocolInfo string" });
    }

    /** A UPnP error, answered as a SOAP fault. */
    protected static class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final String friendlyName;
    private final String host;
    private final String udn;
    private final String deviceType;
    private final Map<String, String[][]> serviceActions;
    private final Map<String, String[]> stateVariables;

    private HttpServer server;
    private ExecutorService executor;
    private MulticastSocket ssdpSocket;
    private DatagramSocket replySocket;
    private Thread ssdpThread;

    // AVTransport and RenderingControl state, guarded by this
    private String uri = "";
    private String metadata = "";
    private String transportState = "NO_MEDIA_PRESENT";
    private int duration;
    /** Position in milliseconds at playStart (or while not playing). */
    private long positionMillis;
    private long playStart;
    private int volume = 20;
    private final List<String> actions = new ArrayList<>();

    /**
     * @param friendlyName the name the TV shows in the app's device list
     * @param host the loopback address it binds, e.g. 127.0.0.2 (not the app's own 127.0.0.1,
     *            whose SSDP packets the app ignores as its own)
     */
    public RendererStandIn(String friendlyName, String host) {
        this(friendlyName, host, DEVICE_TYPE, ACTIONS, STATE_VARIABLES);
    }

    /**
     * Another device on the same SSDP, HTTP and SOAP handling: its type, and its services'
     * actions and state variables (as ACTIONS and STATE_VARIABLES give the TV's).
     */
    protected RendererStandIn(String friendlyName, String host, String deviceType, Map<String, String[][]> serviceActions,
            Map<String, String[]> stateVariables) {
        this.friendlyName = friendlyName;
        this.host = host;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes((friendlyName + "@" + host).getBytes(StandardCharsets.UTF_8));
        this.deviceType = deviceType;
        this.serviceActions = serviceActions;
        this.stateVariables = stateVariables;
    }

    public synchronized void start() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IOException("a stand-in TV binds only loopback addresses: " + host);
        }
        server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tv-stand-in " + friendlyName);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();

        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT);
        // bound to the group address, so only datagrams sent to the group reach it
        ssdpSocket = new MulticastSocket(null);
        ssdpSocket.setReuseAddress(true);
        ssdpSocket.bind(group);
        ssdpSocket.joinGroup(group, NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        replySocket = new DatagramSocket(new InetSocketAddress(address, 0));
        final MulticastSocket socket = ssdpSocket;
        ssdpThread = new Thread(() -> receiveSearches(socket), "tv-stand-in ssdp " + friendlyName);
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    /** The TV stops answering: SSDP and HTTP are closed at once, no byebye is sent. */
    public synchronized void stop() {
        if (server != null) {
            ssdpSocket.close();
            replySocket.close();
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUdn() {
        return udn;
    }

    /** The description URL that SSDP answers give. */
    public String getLocation() {
        return "http://" + host + ":" + server.getAddress().getPort() + "/description.xml";
    }

    /** The URI the last SetAVTransportURI gave ("" before any). */
    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getMetadata() {
        return metadata;
    }

    /** NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK. */
    public synchronized String getTransportState() {
        updateEnd();
        return transportState;
    }

    /** Seconds into the current track. */
    public synchronized int getPosition() {
        updateEnd();
        return (int) (position() / 1000);
    }

    /** Seconds the current track lasts: from the metadata, else from the media; 0 if unknown. */
    public synchronized int getDuration() {
        return duration;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** The SOAP actions received, oldest first. */
    public synchronized List<String> getActions() {
        return new ArrayList<>(actions);
    }

    /** Runs TVs alone: name and loopback address pairs, else two TVs on 127.0.0.2 and 127.0.0.3. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            args = new String[] { "Living Room TV", "127.0.0.2", "Bedroom TV", "127.0.0.3" };
        }
        for (int i = 0; i + 1 < args.length; i += 2) {
            RendererStandIn tv = new RendererStandIn(args[i], args[i + 1]);
            tv.start();
            Runtime.getRuntime().addShutdownHook(new Thread(tv::stop));
            System.out.println("TV stand-in \"" + tv.getFriendlyName() + "\" at " + tv.getLocation());
        }
    }

    // ---- SSDP ------------------------------------------------------------------------------

    private void receiveSearches(MulticastSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.startsWith("M-SEARCH")) {
                    answerSearch(header(message, "ST"), packet.getSocketAddress());
                }
            } catch (IOException e) {
                // closed by stop(), or one answer failed
            }
        }
    }

    /** The search targets an M-SEARCH for st finds here, each with its USN. */
    private List<String[]> answers(String st) {
        List<String[]> answers = new ArrayList<>();
        boolean all = st.equals("ssdp:all");
        if (all || st.equals("upnp:rootdevice")) {
            answers.add(new String[] { "upnp:rootdevice", udn + "::upnp:rootdevice" });
        }
        if (all || st.equals(udn)) {
            answers.add(new String[] { udn, udn });
        }
        List<String> types = new ArrayList<>(List.of(deviceType));
        serviceActions.keySet().forEach(service -> types.add("urn:schemas-upnp-org:service:" + service + ":1"));
        for (String type : types) {
            if (all || st.equals(type)) {
                answers.add(new String[] { type, udn + "::" + type });
            }
        }
        return answers;
    }

    /** Tells the network the device is leaving (ssdp:byebye for each of its targets). */
    protected void byebye() {
        for (String[] target : answers("ssdp:all")) {
            String notify = "NOTIFY * HTTP/1.1\r\n"
                    + "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                    + "NT: " + target[0] + "\r\n"
                    + "NTS: ssdp:byebye\r\n"
                    + "USN: " + target[1] + "\r\n\r\n";
            byte[] data = notify.getBytes(StandardCharsets.UTF_8);
            try {
                replySocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_GROUP), SSDP_PORT));
            } catch (IOException e) {
                // not running
            }
        }
    }

    private void answerSearch(String st, SocketAddress searcher) throws IOException {
        if (st == null) {
            return;
        }
        for (String[] answer : answers(st)) {
            String reply = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + getLocation() + "\r\n"
                    + "SERVER: Linux/1.0 UPnP/1.0 TVStandIn/1.0\r\n"
                    + "ST: " + answer[0] + "\r\n"
                    + "USN: " + answer[1] + "\r\n"
                    + "Content-Length: 0\r\n\r\n";
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            replySocket.send(new DatagramPacket(data, data.length, searcher));
        }
    }

    /** The value of a "Name: value" line of a message (SSDP headers, AirPlay parameters), or null. */
    static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.equals("/description.xml")) {
                reply(exchange, 200, description());
            } else if (parts.length == 3 && serviceActions.containsKey(parts[1]) && parts[2].equals("scpd.xml")) {
                reply(exchange, 200, scpd(parts[1]));
            } else if (parts.length == 3 && serviceActions.containsKey(parts[1]) && parts[2].equals("control")
                    && exchange.getRequestMethod().equals("POST")) {
                control(exchange, parts[1]);
            } else {
                reply(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private String description() {
        StringBuilder services = new StringBuilder();
        for (String service : serviceActions.keySet()) {
            services.append("<service><serviceType>urn:schemas-upnp-org:service:").append(service).append(":1</serviceType>")
                    .append("<serviceId>urn:upnp-org:serviceId:").append(service).append("</serviceId>")
                    .append("<SCPDURL>/").append(service).append("/scpd.xml</SCPDURL>")
                    .append("<controlURL>/").append(service).append("/control</controlURL>")
                    .append("<eventSubURL>/").append(service).append("/event</eventSubURL></service>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + deviceType + "</deviceType>"
                + "<friendlyName>" + XMLUtil.escapeXMLChars(friendlyName) + "</friendlyName>"
                + "<manufacturer>Loopback Electronics</manufacturer>"
                + "<modelName>" + getClass().getSimpleName() + "</modelName><modelNumber>1</modelNumber>"
                + "<modelDescription>" + deviceType + " stand-in</modelDescription>"
                + "<UDN>" + udn + "</UDN><serviceList>" + services + "</serviceList></device></root>";
    }

    private String scpd(String service) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String[] action : serviceActions.get(service)) {
            sb.append("<action><name>").append(action[0]).append("</name><argumentList>");
            for (int i = 1; i < action.length; i++) {
                String[] arg = action[i].split(" ");
                sb.append("<argument><name>").append(arg[1]).append("</name><direction>").append(arg[0])
                        .append("</direction><relatedStateVariable>").append(arg[2]).append("</relatedStateVariable></argument>");
            }
            sb.append("</argumentList></action>");
        }
        sb.append("</actionList><serviceStateTable>");
        for (String variable : stateVariables.get(service)) {
            String[] v = variable.split(" ");
            sb.append("<stateVariable sendEvents=\"no\"><name>").append(v[0]).append("</name><dataType>").append(v[1])
                    .append("</dataType></stateVariable>");
        }
        return sb.append("</serviceStateTable></scpd>").toString();
    }

    // ---- SOAP ------------------------------------------------------------------------------

    private void control(HttpExchange exchange, String service) throws IOException {
        String serviceType = "urn:schemas-upnp-org:service:" + service + ":1";
        String action = null;
        Map<String, String> in = new LinkedHashMap<>();
        try {
            Element body = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "Body".equals(n.getLocalName())) {
                    body = (Element) n;
                }
            }
            for (Node n = body != null ? body.getFirstChild() : null; n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    action = n.getLocalName();
                    for (Node arg = n.getFirstChild(); arg != null; arg = arg.getNextSibling()) {
                        if (arg instanceof Element) {
                            in.put(arg.getLocalName(), arg.getTextContent());
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            reply(exchange, 500, fault(402, "Invalid Args"));
            return;
        }
        try {
            if (action == null || !offers(service, action)) {
                throw new UpnpError(401, "Invalid Action");
            }
            if (action.equals("SetAVTransportURI") && in.containsKey("CurrentURI")) {
                // as a TV does, it opens the media: its length, when the metadata gives none
                in.put("MediaDuration", String.valueOf(mediaDuration(in.get("CurrentURI"))));
            }
            Map<String, String> out = perform(action, in);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : out.entrySet()) {
                sb.append('<').append(e.getKey()).append('>').append(XMLUtil.escapeXMLChars(e.getValue())).append("</").append(e.getKey()).append('>');
            }
            reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">" + sb + "</u:" + action + "Response>"));
        } catch (UpnpError e) {
            reply(exchange, 500, fault(e.code, e.getMessage()));
        }
    }

    private boolean offers(String service, String action) {
        for (String[] a : serviceActions.get(service)) {
            if (a[0].equals(action)) {
                return true;
            }
        }
        return false;
    }

    protected synchronized Map<String, String> perform(String action, Map<String, String> in) throws UpnpError {
        actions.add(action);
        updateEnd();
        Map<String, String> out = new LinkedHashMap<>();
        switch (action) {
        case "SetAVTransportURI":
            String given = in.getOrDefault("CurrentURIMetaData", "");
            // the metadata's res types: one at least the TV must play
            Matcher types = Pattern.compile("protocolInfo=\"[^:\"]*:[^:\"]*:([^:\"]+):").matcher(given);
            boolean typed = false;
            boolean playable = false;
            while (types.find()) {
                typed = true;
                playable |= SINK.contains(":" + types.group(1) + ":");
            }
            if (typed && !playable) {
                throw new UpnpError(714, "Illegal MIME-type");
            }
            uri = arg(in, "CurrentURI");
            metadata = given;
            Matcher m = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(metadata);
            duration = m.find() ? seconds(m.group(1)) : Integer.parseInt(in.get("MediaDuration"));
            transportState = "STOPPED";
            positionMillis = 0;
            break;
        case "Play":
            if (uri.isEmpty()) {
                throw new UpnpError(701, "Transition not available");
            }
            if (!transportState.equals("PLAYING")) {
                transportState = "PLAYING";
                playStart = System.currentTimeMillis();
            }
            break;
        case "Pause":
            if (!transportState.equals("PLAYING")) {
                throw new UpnpError(701, "Transition not available");
            }
            positionMillis = position();
            transportState = "PAUSED_PLAYBACK";
            break;
        case "Stop":
            if (!uri.isEmpty()) {
                transportState = "STOPPED";
            }
            positionMillis = 0;
            break;
        case "Seek":
            String unit = arg(in, "Unit");
            if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME")) {
                throw new UpnpError(710, "Seek mode not supported");
            }
            if (uri.isEmpty()) {
                throw new UpnpError(701, "Transition not available");
            }
            int target = seconds(arg(in, "Target"));
            if (target < 0 || (duration > 0 && target > duration)) {
                throw new UpnpError(711, "Illegal seek target");
            }
            positionMillis = target * 1000L;
            playStart = System.currentTimeMillis();
            break;
        case "GetPositionInfo":
            String position = Duration.format((int) (position() / 1000), true, false, true);
            out.put("Track", uri.isEmpty() ? "0" : "1");
            out.put("TrackDuration", Duration.format(duration, true, false, true));
            out.put("TrackMetaData", metadata);
            out.put("TrackURI", uri);
            out.put("RelTime", position);
            out.put("AbsTime", position);
            out.put("RelCount", "2147483647");
            out.put("AbsCount", "2147483647");
            break;
        case "GetTransportInfo":
            out.put("CurrentTransportState", transportState);
            out.put("CurrentTransportStatus", "OK");
            out.put("CurrentSpeed", "1");
            break;
        case "GetVolume":
            arg(in, "Channel");
            out.put("CurrentVolume", String.valueOf(volume));
            break;
        case "SetVolume":
            arg(in, "Channel");
            try {
                int desired = Integer.parseInt(arg(in, "DesiredVolume").trim());
                if (desired < 0 || desired > 100) {
                    throw new UpnpError(402, "Invalid Args");
                }
                volume = desired;
            } catch (NumberFormatException e) {
                throw new UpnpError(402, "Invalid Args");
            }
            break;
        case "GetProtocolInfo":
            out.put("Source", "");
            out.put("Sink", SINK);
            break;
        default:
            throw new UpnpError(401, "Invalid Action");
        }
        return out;
    }

    protected static String arg(Map<String, String> in, String name) throws UpnpError {
        String value = in.get(name);
        if (value == null) {
            throw new UpnpError(402, "Invalid Args");
        }
        return value;
    }

    /**
     * The length in seconds that an MP4 at the URI declares in its movie header (mvhd); 0 when
     * it can't be read. Only media on this machine's loopback is fetched.
     */
    private static int mediaDuration(String uri) {
        try {
            URL url = new URL(uri);
            if (!url.getProtocol().equals("http") || !url.getHost().matches("127(\\.\\d{1,3}){3}")) {
                return 0;
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            byte[] head;
            try (InputStream in = conn.getInputStream()) {
                head = in.readNBytes(64 * 1024);
            } finally {
                conn.disconnect();
            }
            for (int i = 0; i + 32 <= head.length; i++) {
                if (head[i] == 'm' && head[i + 1] == 'v' && head[i + 2] == 'h' && head[i + 3] == 'd') {
                    ByteBuffer box = ByteBuffer.wrap(head, i + 4, head.length - i - 4);
                    boolean wide = box.get() == 1;
                    box.position(box.position() + 3 + (wide ? 16 : 8));
                    long timescale = box.getInt() & 0xffffffffL;
                    long length = wide ? box.getLong() : box.getInt() & 0xffffffffL;
                    return timescale > 0 ? (int) (length / timescale) : 0;
                }
            }
        } catch (IOException | RuntimeException e) {
            // not reachable, or no MP4
        }
        return 0;
    }

    /** The position in milliseconds now. */
    private long position() {
        return transportState.equals("PLAYING") ? positionMillis + System.currentTimeMillis() - playStart : positionMillis;
    }

    /** A track of known duration that has played to its end has stopped. */
    private void updateEnd() {
        if (duration > 0 && transportState.equals("PLAYING") && position() >= duration * 1000L) {
            transportState = "STOPPED";
            positionMillis = 0;
        }
    }

    /** "H+:MM:SS[.F...]" in seconds; -1 for text that is no time. */
    private static int seconds(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String fault(int code, String description) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>");
    }
}
