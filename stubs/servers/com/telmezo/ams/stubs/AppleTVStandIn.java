// Stand-in for an Apple TV, for tests and the launcher: the AirPlay HTTP requests the app's airplay
// commands send (play a URL, show a photo, rate, scrub, stop, playback info), keeping what it plays or
// shows and its player state. JDK only; it serves on the loopback address it is given.
package com.telmezo.ams.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@code new AppleTVStandIn(address, mediaSeconds).start()} answers on {@code address}:
 * <ul>
 * <li>{@code POST /play}, body (text/parameters) {@code Content-Location: <url>} and
 * {@code Start-Position: <fraction>}: plays the URL from that fraction of its length;</li>
 * <li>{@code PUT /photo}, body the image (header {@code X-Apple-Transition} optional): shows it;</li>
 * <li>{@code POST /rate?value=<r>}: 0 pauses, 1 plays;</li>
 * <li>{@code GET /scrub}: {@code duration: <s>} and {@code position: <s>} lines, both 0 when nothing
 * plays; {@code POST /scrub?position=<s>}: moves there;</li>
 * <li>{@code POST /stop}: stops playing or showing; {@code GET /playback-info}: a property list.</li>
 * </ul>
 * It does not fetch or decode media: every video it is given lasts {@code mediaSeconds}, and the
 * position runs with the clock while the rate is 1, up to that length.
 */
public class AppleTVStandIn {

    private final InetAddress address;
    private final double mediaSeconds;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ExecutorService executor;

    // the player; guarded by this
    private String contentLocation;
    private double rate;
    private double position;
    private long since;
    private byte[] photo;

    public AppleTVStandIn(InetAddress address, int mediaSeconds) {
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + address);
        }
        this.address = address;
        this.mediaSeconds = mediaSeconds;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appletv-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "playing", "paused", "photo" or "stopped". */
    public synchronized String getState() {
        if (contentLocation != null) {
            return rate > 0 ? "playing" : "paused";
        }
        return photo != null ? "photo" : "stopped";
    }

    /** The URL of the video it plays, or null. */
    public synchronized String getContentLocation() {
        return contentLocation;
    }

    /** Seconds into the video. */
    public synchronized double getPosition() {
        return position();
    }

    /** The photo it shows, or null. */
    public synchronized byte[] getPhoto() {
        return photo;
    }

    /** The requests received so far ("POST /rate?value=0.000000"...), oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private double position() {
        if (contentLocation == null) {
            return 0;
        }
        double now = rate > 0 ? position + rate * (System.nanoTime() - since) / 1e9 : position;
        return Math.min(now, mediaSeconds);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] in = ex.getRequestBody().readAllBytes();
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query != null ? "?" + query : ""));
        int code = 200;
        String body = null;
        String type = null;
        synchronized (this) {
            if (path.equals("/play") && method.equals("POST")) {
                String text = new String(in, StandardCharsets.UTF_8);
                String url = RendererStandIn.header(text, "Content-Location");
                if (url == null) {
                    code = 400;
                } else {
                    String start = RendererStandIn.header(text, "Start-Position");
                    double startPosition = start != null ? Double.parseDouble(start) : 0;
                    contentLocation = url;
                    photo = null;
                    position = startPosition * mediaSeconds;
                    rate = 1;
                    since = System.nanoTime();
                }
            } else if (path.equals("/photo") && method.equals("PUT")) {
                contentLocation = null;
                rate = 0;
                photo = in;
            } else if (path.equals("/rate") && method.equals("POST")) {
                String value = GatewayStandIn.parseQuery(query).get("value");
                if (value == null) {
                    code = 400;
                } else if (contentLocation != null) {
                    position = position();
                    since = System.nanoTime();
                    rate = Double.parseDouble(value);
                }
            } else if (path.equals("/scrub") && method.equals("GET")) {
                double duration = contentLocation != null ? mediaSeconds : 0;
                body = String.format(Locale.US, "duration: %f\nposition: %f\n", duration, position());
                type = "text/parameters";
            } else if (path.equals("/scrub") && method.equals("POST")) {
                String value = GatewayStandIn.parseQuery(query).get("position");
                if (value == null) {
                    code = 400;
                } else if (contentLocation != null) {
                    position = Math.max(0, Math.min(Double.parseDouble(value), mediaSeconds));
                    since = System.nanoTime();
                }
            } else if (path.equals("/stop") && method.equals("POST")) {
                contentLocation = null;
                rate = 0;
                position = 0;
                photo = null;
            } else if (path.equals("/playback-info") && method.equals("GET")) {
                body = playbackInfo();
                type = "text/x-apple-plist+xml";
            } else {
                code = 404;
            }
        }
        byte[] out = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String playbackInfo() {
        if (contentLocation == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                    + "<key>readyToPlay</key>\n<false/>\n</dict>\n</plist>\n";
        }
        return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                + "<key>duration</key>\n<real>%f</real>\n"
                + "<key>position</key>\n<real>%f</real>\n"
                + "<key>rate</key>\n<real>%f</real>\n"
                + "<key>readyToPlay</key>\n<true/>\n"
                + "</dict>\n</plist>\n", mediaSeconds, position(), rate);
    }
}
