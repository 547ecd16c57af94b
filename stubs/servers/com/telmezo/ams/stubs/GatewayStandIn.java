// Stand-in for the app's gateway server (the peer of RemoteGateway, IMSServer's channel request,
// ContentManager, DeviceController, the account and purchase screens), for tests and the launcher.
// JDK HTTP server on 127.0.0.1; it answers from the data files in stubs/gateway and from what each
// request asks, keeps sessions, accounts and purchases in memory, and records every request.
package com.telmezo.ams.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.ParamCrypt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * {@code new GatewayStandIn(port).start()} serves
 * <ul>
 * <li>{@code /app/<token>.<ext>}: the token is decoded with ParamCrypt.decrypt and answered by its
 * action {@code a}; ".browse" answers are zlib-compressed, as the gateway sends them;</li>
 * <li>{@code /r/GetAd?channelId=&viewCount=...} ({@code geturl=1}: the VAST URL, POST
 * {@code parse=1}: the ad of the posted composite VAST, neither: the ad itself), {@code /vast/<file>},
 * {@code /static/<file>}, the short links {@code /s/<n>} and the search suggestions
 * {@code /complete/search?q=} (the setting suggest.url points the app here).</li>
 * </ul>
 * The data directory is the system property gateway.data, else stubs/gateway. Links in the data
 * written as "?a=t&i=home" are handed out as tokens; "{base}" becomes http://host:port of the
 * request. Links this server makes: a=t (list of a category or of lists, i=id), a=m (next page,
 * i=category or q=query, z=start).
 */
public class GatewayStandIn {

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        /** The action ("a" of the token, "GetAd", "vast", "static"...). */
        public final String action;
        /** "info", "browse", "mp4"... for /app/ requests, else null. */
        public final String ext;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, String action, String ext, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.action = action;
            this.ext = ext;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + action + (ext != null ? "." + ext : "") + " " + params;
        }
    }

    private static class Reply {
        int code = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String type = "text/plain; charset=utf-8";

        Reply(int code) {
            this.code = code;
        }

        Reply text(String text, String contentType) {
            body = text.getBytes(StandardCharsets.UTF_8);
            type = contentType;
            return this;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static class Session {
        boolean kids;
        String email;
        String wibiLogin;
        /** The Facebook token the app told (q of the session start, or a=U c=fb); a=R c=fb browses with it. */
        String fbToken;
        /** The Picasa account this session signed in with (a=U c=pi); a=R c=pi lists its albums only then. */
        String picasaUser;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final int port;
    private final File dataDir;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Session> sessions = new HashMap<>();
    /** email -> password of the app's own accounts (action N). */
    private final Map<String, String> accounts = new HashMap<>();
    private final List<String> shortLinks = new ArrayList<>();
    private final Set<String> startedPurchases = new HashSet<>();
    private final Set<String> purchasedItems = new HashSet<>();
    private JsonObject channelsA, config, catalog, service, channelAccounts;
    /** Programs and items of the gen-A remote channels (a=R), by channel code[/sub channel]. */
    private JsonObject remote;
    private int counter = 1000;
    private HttpServer server;
    private ExecutorService executor;
    /** False while the gateway is "down": each connection is closed unanswered. */
    private volatile boolean answering = true;
    /** The latest version the session start answers instead of the data file's, or null. */
    private volatile String latestVersion;

    /** A stand-in on the port (0: any free port, see getPort()), not yet started. */
    public GatewayStandIn(int port) {
        this.port = port;
        this.dataDir = new File(System.getProperty("gateway.data", "stubs/gateway"));
    }

    public synchronized void start() throws IOException {
        channelsA = load("channels-a.json");
        config = load("config.json");
        catalog = load("catalog.json");
        remote = load("remote.json");
        service = load("service.json");
        channelAccounts = service.getAsJsonObject("channelAccounts").deepCopy();
        for (Map.Entry<String, JsonElement> cat : catalog.getAsJsonObject("categories").entrySet()) {
            for (JsonElement item : cat.getValue().getAsJsonObject().getAsJsonArray("items")) {
                JsonObject o = item.getAsJsonObject();
                putIfAbsent(o, "channelId", new JsonPrimitive(cat.getValue().getAsJsonObject().get("channelId").getAsInt()));
                addDefaults(o);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stand-in");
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

    /** The bound port. */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** A copy of the requests received so far, oldest first. */
    /** Takes the gateway down (false: connections are closed without an answer) or up again. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Makes the session start (update check) answer this latest version; null: the data file's again. */
    public void setLatestVersion(String version) {
        this.latestVersion = version;
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        GatewayStandIn gateway = new GatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        gateway.start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop));
        System.out.println("Gateway stand-in on http://127.0.0.1:" + gateway.getPort() + "/ (data " + gateway.dataDir + ")");
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        if (!answering) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getRawPath();
        byte[] in = ex.getRequestBody().readAllBytes();
        String body = new String(in, StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
        String action = path.length() > 1 ? path.substring(1).split("/")[0] : "";
        String ext = null;
        Reply reply = null;
        if (path.startsWith("/app/") && path.indexOf('.') > 0) {
            String file = path.substring(5);
            ext = file.substring(file.lastIndexOf('.') + 1);
            try {
                AmsProperties p = ParamCrypt.decrypt(file.substring(0, file.lastIndexOf('.')));
                params = new LinkedHashMap<>();
                for (String key : p.stringPropertyNames()) {
                    params.put(key, p.getProperty(key));
                }
                action = params.getOrDefault("a", "");
            } catch (IllegalArgumentException e) {
                reply = new Reply(400).text(e.getMessage(), "text/plain");
            }
        } else if (path.equals("/r/GetAd")) {
            action = "GetAd";
        }
        requests.add(new Request(ex.getRequestMethod(), path, action, ext, params, body));
        try {
            if (reply == null) {
                synchronized (this) {
                    reply = answer(path, action, ext, params, body, base);
                }
            }
        } catch (IllegalArgumentException e) {
            reply = new Reply(400).text(e.getMessage(), "text/plain");
        } catch (Exception e) {
            reply = new Reply(500).text(String.valueOf(e), "text/plain");
        }
        byte[] out = reply.body;
        if ("browse".equals(ext) && reply.code == 200) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                z.write(out);
            }
            out = zipped.toByteArray();
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head && out.length > 0) {
            // the length a GET would have, as a web server tells it (the JDK server sends none for HEAD)
            ex.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
        }
        ex.sendResponseHeaders(reply.code, head || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) {
                os.write(out);
            }
        }
    }

    private Reply answer(String path, String action, String ext, Map<String, String> p, String body, String base)
            throws Exception {
        if (path.equals("/app/gw")) {
            return new Reply(200); // the app's connectivity probe
        }
        if (path.startsWith("/static/")) {
            File f = dataFile("static", path.substring(8));
            return f.isFile() ? bytes(Files.readAllBytes(f.toPath()), contentType(f.getName())) : new Reply(404);
        }
        if (path.startsWith("/fb/media/")) { // the Facebook photos the Facebook channel hands out
            String name = path.substring(10);
            File f = new File(new File(com.facebook.internal.LocalGraph.dataDir(), "media"), name);
            return name.matches("[\\w-][\\w.-]*") && f.isFile() ? bytes(Files.readAllBytes(f.toPath()), contentType(name)) : new Reply(404);
        }
        if (path.startsWith("/vast/")) {
            String name = path.substring(6);
            if (name.equals("track")) {
                return new Reply(200);
            }
            String vast = vastFile(name, base);
            return vast == null ? new Reply(404) : new Reply(200).text(vast, "text/xml; charset=utf-8");
        }
        if (path.startsWith("/s/")) {
            int n = Integer.parseInt(path.substring(3));
            return n < shortLinks.size() ? new Reply(302).header("Location", shortLinks.get(n)) : new Reply(404);
        }
        if (path.equals("/complete/search")) { // the search suggestions (Firefox form): [q, [titles of the items found]]
            JsonArray titles = new JsonArray();
            search(p.getOrDefault("q", "")).forEach(item -> titles.add(item.getAsJsonObject().get("title")));
            JsonArray o = new JsonArray();
            o.add(p.getOrDefault("q", ""));
            o.add(titles);
            return json(o, base);
        }
        if (action.equals("GetAd")) {
            return json(getAd(p, body, base), base);
        }
        if (!path.startsWith("/app/")) {
            return new Reply(404);
        }
        Session session = sessions.get(p.get("l"));
        if (action.equals("R") && "fb".equals(p.get("c"))) {
            return facebookBrowse(p, session, base);
        }
        if (action.equals("U") && "pi".equals(p.get("c"))) {
            return picasaLogin(parseQuery(body), session);
        }
        switch (action) {
        case "S": { // session start, update check
            String id = String.valueOf(++counter);
            Session s = new Session();
            s.kids = "1".equals(p.get("Z"));
            s.fbToken = p.get("q");
            sessions.put(id, s);
            return new Reply(200).text(latestVersion != null ? latestVersion : service.get("latestVersion").getAsString(), "text/plain")
                    .header("IMS-SESS-ID", id)
                    .header("IMS-FORMULAS-UPD", service.get("formulasLastUpdate").getAsString())
                    .header("IMS-YT-DS", service.get("youtubeDirectStreaming").getAsString());
        }
        case "E":
            return new Reply(sessions.remove(p.get("l")) != null ? 200 : 404);
        case "C":
            return json(channels(p, session), base);
        case "k": { // categories of channel K
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> c : categories().entrySet()) {
                JsonObject cat = c.getValue().getAsJsonObject();
                if (cat.get("channelId").getAsString().equals(p.get("K"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("title", cat.get("title").getAsString());
                    o.addProperty("isDefault", cat.has("isDefault") && cat.get("isDefault").getAsBoolean());
                    o.addProperty("link", token("a", "t", "i", c.getKey()));
                    list.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("categories", list);
            return json(o, base);
        }
        case "t": { // a list: a category, or a list of categories
            String id = p.getOrDefault("i", "");
            JsonObject lists = catalog.getAsJsonObject("lists");
            JsonArray layouts = new JsonArray();
            String title;
            if (lists.has(id)) {
                title = lists.getAsJsonObject(id).get("title").getAsString();
                for (JsonElement c : lists.getAsJsonObject(id).getAsJsonArray("layouts")) {
                    layouts.add(layout(c.getAsString()));
                }
            } else if (categories().has(id)) {
                title = categories().getAsJsonObject(id).get("title").getAsString();
                layouts.add(layout(id));
            } else {
                return new Reply(404);
            }
            return json(videoList(id, title, token("a", "t", "i", id), layouts), base);
        }
        case "m": { // next page of a category or of search results
            List<JsonElement> all = p.containsKey("q") ? search(p.get("q")) : items(p.getOrDefault("i", ""));
            int start = Integer.parseInt(p.getOrDefault("z", "0"));
            JsonObject o = new JsonObject();
            o.add("items", page(all, start, pageSize(p.get("i"))));
            o.addProperty("showMoreLink", moreLink(p.get("i"), p.get("q"), start, all.size()));
            return json(o, base);
        }
        case "s": { // search: q, videoListId i
            String q = p.getOrDefault("q", "").trim();
            List<JsonElement> found = search(q);
            JsonArray layouts = new JsonArray();
            if (!found.isEmpty()) {
                JsonObject l = new JsonObject();
                l.addProperty("id", "search");
                l.addProperty("title", "Results for \"" + q + "\"");
                l.addProperty("orientation", "horizontal");
                l.addProperty("type", "mixed");
                l.add("items", page(found, 0));
                l.addProperty("showMoreLink", moreLink(null, q, 0, found.size()));
                layouts.add(l);
            }
            JsonObject list = videoList("search", q.isEmpty() ? "Search" : "Search: " + q, null, layouts);
            list.addProperty("query", q);
            list.addProperty("isSearch", true);
            return json(list, base);
        }
        case "r": { // related to item u: the other items of its category
            JsonArray layouts = new JsonArray();
            for (Map.Entry<String, JsonElement> c : categories().entrySet()) {
                List<JsonElement> others = new ArrayList<>();
                boolean holds = false;
                for (JsonElement item : items(c.getKey())) {
                    if (item.getAsJsonObject().get("id").getAsString().equals(p.get("u"))) {
                        holds = true;
                    } else {
                        others.add(item);
                    }
                }
                if (holds && !others.isEmpty()) {
                    JsonObject l = new JsonObject();
                    l.addProperty("id", "related-" + c.getKey());
                    l.addProperty("title", "More from " + c.getValue().getAsJsonObject().get("title").getAsString());
                    l.add("items", page(others, 0, others.size()));
                    layouts.add(l);
                }
            }
            return json(videoList("related-" + p.get("u"), "Related", null, layouts), base);
        }
        case "g": { // playlist of linear item u
            JsonObject playlists = catalog.getAsJsonObject("playlists");
            if (!playlists.has(p.getOrDefault("u", ""))) {
                return new Reply(404);
            }
            JsonObject o = new JsonObject();
            o.add("playlist", playlists.get(p.get("u")));
            return json(o, base);
        }
        case "N": case "U": case "Q": case "B":
            return account(action, p, session);
        case "W":
            return channelLogin(p, body, session);
        case "f":
            return json(service.get("firstTimeContent"), base);
        case "o": {
            JsonObject o = new JsonObject();
            o.add("products", service.get("products"));
            return json(o, base);
        }
        case "b": case "e":
            return purchase(action, p, parseQuery(body));
        case "L": case "G": // page redirect, media through the gateway
        case "8": // media through the gateway for a Roku
            return p.containsKey("u") ? new Reply(302).header("Location", p.get("u")) : new Reply(400);
        case "O":
            shortLinks.add(p.get("u"));
            return new Reply(200).text(base + "/s/" + (shortLinks.size() - 1), "text/plain");
        case "R": // browse remote service (gen A)
            return "pi".equals(p.get("c")) && (session == null || session.picasaUser == null) ? new Reply(401) : browseRemote(p, base);
        case "P": case "D": case "H": case "p": case "V": case "v": case "i": case "q":
            return new Reply(200); // reports: recorded only
        case "Y": { // formulas: the direct MP4 address of YouTube video u, here a file of the static data
            String id = p.getOrDefault("u", "");
            return id.matches("[\\w-]+") && dataFile("static", id + ".mp4").isFile()
                    ? new Reply(200).text(base + "/static/" + id + ".mp4", "text/plain") : new Reply(404);
        }
        default:
            return new Reply(404).text("Unknown action " + action, "text/plain");
        }
    }

    /**
     * a=R: {"total":n,"items":[...]} from remote.json, one page from the 1-based start z: the
     * programs ("container":true) of channel c (sub channel S), the items of program i, or with q
     * the channel's items whose title holds every word of q (none for an empty query).
     */
    private Reply browseRemote(Map<String, String> p, String base) {
        String key = p.getOrDefault("c", "") + (p.containsKey("S") ? "/" + p.get("S") : "");
        if (!remote.getAsJsonObject("channels").has(key)) {
            return new Reply(404).text("Unknown channel " + key, "text/plain");
        }
        JsonArray programs = remote.getAsJsonObject("channels").getAsJsonObject(key).getAsJsonArray("programs");
        List<JsonElement> all = new ArrayList<>();
        String query = p.containsKey("q") ? p.get("q").trim().toLowerCase(Locale.ROOT) : null;
        for (JsonElement e : programs) {
            JsonObject program = e.getAsJsonObject();
            if (query == null && !p.containsKey("i")) {
                JsonObject o = program.deepCopy();
                o.remove("items");
                o.addProperty("container", true);
                all.add(o);
                continue;
            }
            if (query == null && !program.get("id").getAsString().equals(p.get("i"))) {
                continue;
            }
            for (JsonElement item : program.getAsJsonArray("items")) {
                if (query == null || !query.isEmpty() && titleHas(item, query.split("\\s+"))) {
                    JsonObject o = item.getAsJsonObject().deepCopy();
                    addDefaults(o);
                    all.add(o);
                }
            }
        }
        int start = Math.max(1, Integer.parseInt(p.getOrDefault("z", "1"))) - 1;
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.add("items", page(all, start, remote.get("pageSize").getAsInt()));
        return json(o, base);
    }

    /** Gen-A channels, or with F=2 the later configuration (kids mode and start channel of the request). */
    private JsonElement channels(Map<String, String> p, Session session) {
        if (Integer.parseInt(p.getOrDefault("F", "1")) < 2) {
            return channelsA;
        }
        JsonObject o = config.deepCopy();
        boolean kids = session != null && session.kids;
        JsonArray channels = new JsonArray();
        for (JsonElement c : config.getAsJsonArray("channels")) {
            JsonObject ch = c.getAsJsonObject();
            if (!(kids && ch.has("adult") && ch.get("adult").getAsBoolean())) {
                channels.add(ch);
                if (ch.get("channelId").getAsString().equals(p.get("K"))) {
                    o.getAsJsonObject("config").addProperty("startChannelId", ch.get("channelId").getAsInt());
                }
            }
        }
        o.add("channels", channels);
        o.getAsJsonObject("config").addProperty("kidsModeEnabled", kids);
        return o;
    }

    private Reply account(String action, Map<String, String> p, Session session) {
        String email = p.getOrDefault("E", "");
        switch (action) {
        case "N": // signup
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return new Reply(401).header("IMS-ERROR-CODE", "E0003");
            }
            if (p.getOrDefault("P", "").length() < 6) {
                return new Reply(401).header("IMS-ERROR-CODE", "E0001");
            }
            if (accounts.containsKey(email)) {
                return new Reply(401).header("IMS-ERROR-CODE", "E0002");
            }
            accounts.put(email, p.get("P"));
            break;
        case "U": // login; c=fb only tells the Facebook token
            if ("fb".equals(p.get("c")) && session != null) {
                session.fbToken = p.get("q");
            }
            if (!"fb".equals(p.get("c")) && !p.getOrDefault("P", "").equals(accounts.get(email))) {
                return accounts.containsKey(email) ? new Reply(401).header("IMS-ERROR-CODE", "E0001") : new Reply(401);
            }
            break;
        case "Q": // forgotten password
            return accounts.containsKey(email) ? new Reply(200).header("IMS-SUCCESS", "true")
                    : new Reply(401).header("IMS-ERROR-CODE", "E0003");
        default: { // B: the accounts of this session
            JsonObject o = new JsonObject();
            if (session != null && session.email != null) {
                o.addProperty("FPS-LOGIN", session.email);
                o.addProperty("FPS-FLIPPS-ISLOGGED", true);
            }
            if (session != null && session.wibiLogin != null) {
                o.addProperty("FPS-WIBI-LOGIN", session.wibiLogin);
            }
            return new Reply(200).text(o.toString(), "application/json");
        }
        }
        if (session != null && !"fb".equals(p.get("c"))) {
            session.email = email;
        }
        return new Reply(200);
    }

    /** W=1 creates a channel account, W=2 subscribes one (a page), else POST username/password logs in. */
    private Reply channelLogin(Map<String, String> p, String body, Session session) {
        String sub = p.getOrDefault("W", "");
        if (sub.equals("1")) {
            JsonObject o = new JsonObject();
            o.addProperty("FPS-RESULT", p.containsKey("K"));
            if (p.containsKey("K")) {
                String user = session != null && session.email != null ? session.email : "user" + (++counter);
                String pass = "pw" + (++counter);
                JsonObject acc = new JsonObject();
                acc.addProperty("username", user);
                acc.addProperty("password", pass);
                acc.addProperty("subscriptionLevel", 0);
                if (!channelAccounts.has(p.get("K"))) {
                    channelAccounts.add(p.get("K"), new JsonArray());
                }
                channelAccounts.getAsJsonArray(p.get("K")).add(acc);
                if (session != null) {
                    session.wibiLogin = user;
                }
                o.addProperty("FPS-WIBI-LOGIN", user);
                o.addProperty("FPS-WIBI-PASS", pass);
            }
            return new Reply(200).text(o.toString(), "application/json");
        }
        if (sub.equals("2")) {
            JsonObject acc = channelAccount(null, p.get("r"), p.get("P"));
            if (acc == null) {
                return new Reply(401).text("<html><body>Unknown account</body></html>", "text/html");
            }
            acc.addProperty("subscriptionLevel", 0);
            return new Reply(200).text("<html><body>Subscription active for " + p.get("r") + "</body></html>", "text/html");
        }
        Map<String, String> form = parseQuery(body);
        JsonObject acc = channelAccount(p.get("K"), form.get("username"), form.get("password"));
        return acc == null ? new Reply(401) : new Reply(200).header("subscriptionLevel", acc.get("subscriptionLevel").getAsString());
    }

    private JsonObject channelAccount(String channelId, String user, String pass) {
        for (Map.Entry<String, JsonElement> ch : channelAccounts.entrySet()) {
            if (channelId != null && !channelId.equals(ch.getKey())) {
                continue;
            }
            for (JsonElement a : ch.getValue().getAsJsonArray()) {
                JsonObject acc = a.getAsJsonObject();
                if (acc.get("username").getAsString().equals(user) && acc.get("password").getAsString().equals(pass)) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * a=R c=fb: the Facebook channel, read from the Graph (the stand-in's LocalGraph) with the
     * session's token: the friends (containers "FR_<id>"), a friend's albums (containers), an
     * album's photos; one page from the 1-based start z. 401 without a valid token.
     */
    private Reply facebookBrowse(Map<String, String> p, Session session, String base) {
        String id = p.get("i");
        String graphPath = id == null ? "me/friends" : id.startsWith("FR_") ? id.substring(3) + "/albums" : id + "/photos";
        JsonArray data;
        try {
            data = JsonParser.parseString(com.facebook.internal.LocalGraph.get(session != null ? session.fbToken : null,
                    graphPath).toString()).getAsJsonObject().getAsJsonArray("data");
        } catch (com.facebook.FacebookException e) {
            return new Reply(401).text(e.getMessage(), "text/plain");
        }
        List<JsonElement> all = new ArrayList<>();
        for (JsonElement e : data) {
            JsonObject g = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", (id == null ? "FR_" : "") + g.get("id").getAsString());
            o.addProperty("title", g.get("name").getAsString());
            if (g.has("source")) { // a photo or video
                o.addProperty("url", base + "/fb/" + g.get("source").getAsString());
                o.addProperty("thumbnailUrl", base + "/fb/" + g.get("picture").getAsString());
                o.addProperty("contentType", contentType(g.get("source").getAsString()));
            } else {
                o.addProperty("container", true);
            }
            all.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.add("items", page(all, Math.max(1, Integer.parseInt(p.getOrDefault("z", "1"))) - 1));
        return json(o, base);
    }

    /** a=U c=pi: the Picasa sign-in of the form's username/password, kept on the session: 200 with an "Auth=<token>" line, or 401. */
    private Reply picasaLogin(Map<String, String> form, Session session) {
        for (JsonElement a : service.getAsJsonArray("picasaAccounts")) {
            JsonObject acc = a.getAsJsonObject();
            if (acc.get("username").getAsString().equals(form.get("username"))
                    && acc.get("password").getAsString().equals(form.get("password"))) {
                if (session != null) {
                    session.picasaUser = form.get("username");
                }
                return new Reply(200).text("SID=pi" + (++counter) + "\nAuth=pi" + (++counter) + "\n", "text/plain");
            }
        }
        return new Reply(401).text("Error=BadAuthentication\n", "text/plain");
    }

    /** b: start (sku i, item u); e: end, form signature (or failure text) and payload. */
    private Reply purchase(String action, Map<String, String> p, Map<String, String> form) {
        String sku = p.getOrDefault("i", "");
        String key = sku + "|" + p.get("u");
        int status;
        String message;
        if (action.equals("b")) {
            boolean known = false;
            for (JsonElement product : service.getAsJsonArray("products")) {
                known |= product.getAsJsonObject().get("sku").getAsString().equals(sku);
            }
            status = known ? 0 : -1;
            message = known ? "OK" : "Unknown product " + sku;
            if (known) {
                startedPurchases.add(key);
            }
        } else if (!startedPurchases.remove(key)) {
            status = -1;
            message = "No purchase of " + sku + " was started";
        } else if (form.get("payload") == null) {
            status = 0;
            message = "Purchase failure noted: " + form.get("signature");
        } else {
            purchasedItems.add(p.get("u"));
            status = 0;
            message = "OK";
        }
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", status);
        o.addProperty("message", message);
        return new Reply(200).text(o.toString(), "application/json");
    }

    /** /r/GetAd: geturl=1 the VAST URL of the channel's ad, parse=1 the ad of the posted VAST, else the ad. */
    private JsonObject getAd(Map<String, String> p, String body, String base) throws Exception {
        JsonObject response = new JsonObject();
        JsonObject o = new JsonObject();
        o.add("response", response);
        if (!p.getOrDefault("channelId", "").matches("\\d+")) {
            response.addProperty("status", "missing_channel_id");
            return o;
        }
        if (!p.getOrDefault("viewCount", "").matches("\\d+")) {
            response.addProperty("status", "missing_view_count");
            return o;
        }
        JsonObject ads = service.getAsJsonObject("ads");
        String file = ads.has(p.get("channelId")) ? ads.get(p.get("channelId")).getAsString() : null;
        if (p.containsKey("parse")) {
            return parseVast(body, o);
        }
        if (file == null) {
            response.addProperty("status", "no_ad");
            response.add("vastURL", JsonNull.INSTANCE);
            return o;
        }
        if (p.containsKey("geturl")) {
            response.addProperty("status", "ok");
            response.addProperty("vastURL", base + "/vast/" + file);
            return o;
        }
        String vast = vastFile(file, base);
        String inline = vast;
        String next;
        while (inline != null && (next = text(xml(inline), "VASTAdTagURI")) != null) { // follow wrappers
            inline = vastFile(next.substring(next.lastIndexOf('/') + 1), base);
            vast += "-----FLIPPS-----" + inline;
        }
        return parseVast(vast, o);
    }

    /** The ad of a composite VAST (pieces joined by -----FLIPPS-----): media of the inline piece, all tracking. */
    private JsonObject parseVast(String composite, JsonObject o) throws Exception {
        JsonObject response = o.getAsJsonObject("response");
        JsonArray tracking = new JsonArray();
        for (String piece : composite.split("-----FLIPPS-----")) {
            if (piece.trim().isEmpty()) {
                continue;
            }
            Document doc = xml(piece);
            NodeList events = doc.getElementsByTagName("Tracking");
            for (int i = 0; i < events.getLength(); i++) {
                JsonObject e = new JsonObject();
                e.addProperty("event", ((Element) events.item(i)).getAttribute("event"));
                e.addProperty("url", events.item(i).getTextContent().trim());
                tracking.add(e);
            }
            if (text(doc, "MediaFile") != null) {
                response.addProperty("title", text(doc, "AdTitle"));
                response.addProperty("mediaFile", text(doc, "MediaFile"));
                response.addProperty("contentType", ((Element) doc.getElementsByTagName("MediaFile").item(0)).getAttribute("type"));
                response.addProperty("clickThroughUrl", text(doc, "ClickThrough"));
                String[] hms = text(doc, "Duration").split(":");
                response.addProperty("duration", Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60
                        + (int) Double.parseDouble(hms[2]));
            }
        }
        response.addProperty("status", response.has("mediaFile") ? "ok" : "error");
        response.add("trackingEvents", tracking);
        return o;
    }

    // ---------------------------------------------------------------------------------------

    private JsonObject categories() {
        return catalog.getAsJsonObject("categories");
    }

    private List<JsonElement> items(String categoryId) {
        List<JsonElement> list = new ArrayList<>();
        if (categories().has(categoryId)) {
            categories().getAsJsonObject(categoryId).getAsJsonArray("items").forEach(list::add);
        }
        return list;
    }

    /** The url, content type and thumbnail that an item of the data files leaves out. */
    private static void addDefaults(JsonObject o) {
        putIfAbsent(o, "url", new JsonPrimitive("{base}/static/" + o.get("id").getAsString() + ".mp4"));
        putIfAbsent(o, "contentType", new JsonPrimitive("video/mp4"));
        putIfAbsent(o, "thumbnailUrl", new JsonPrimitive("{base}/static/icon.png"));
    }

    /** True when the item's title holds every one of the (lower case) words. */
    private static boolean titleHas(JsonElement item, String[] words) {
        String title = item.getAsJsonObject().get("title").getAsString().toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (!title.contains(w)) {
                return false;
            }
        }
        return true;
    }

    /** Items whose title holds every word of the query (any case); none for an empty query. */
    private List<JsonElement> search(String query) {
        List<JsonElement> found = new ArrayList<>();
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (query.trim().isEmpty()) {
            return found;
        }
        for (String id : categories().keySet()) {
            for (JsonElement item : items(id)) {
                if (titleHas(item, words) && !found.contains(item)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    private JsonObject layout(String categoryId) {
        JsonObject cat = categories().getAsJsonObject(categoryId);
        List<JsonElement> all = items(categoryId);
        JsonObject l = new JsonObject();
        l.addProperty("id", categoryId);
        l.addProperty("title", cat.get("title").getAsString());
        l.addProperty("orientation", cat.has("orientation") ? cat.get("orientation").getAsString() : "horizontal");
        l.addProperty("type", cat.has("type") ? cat.get("type").getAsString() : "mixed");
        l.add("items", page(all, 0, pageSize(categoryId)));
        l.addProperty("showMoreLink", moreLink(categoryId, null, 0, all.size()));
        return l;
    }

    private JsonObject videoList(String id, String title, String link, JsonArray layouts) {
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("title", title);
        v.addProperty("link", link);
        v.addProperty("ttl", 300);
        v.addProperty("showTabbar", true);
        v.add("layouts", layouts);
        return v;
    }

    private JsonArray page(List<JsonElement> all, int start) {
        return page(all, start, catalog.get("pageSize").getAsInt());
    }

    /** The page size of a category ("pageSize" of the category, else of the catalogue). */
    private int pageSize(String categoryId) {
        JsonObject cat = categoryId != null && categories().has(categoryId) ? categories().getAsJsonObject(categoryId) : null;
        return (cat != null && cat.has("pageSize") ? cat : catalog).get("pageSize").getAsInt();
    }

    /** Items start.. (at most size), bought ones marked isPurchased. */
    private JsonArray page(List<JsonElement> all, int start, int size) {
        JsonArray a = new JsonArray();
        for (int i = start; i < Math.min(all.size(), start + size); i++) {
            JsonObject item = all.get(i).getAsJsonObject();
            if (purchasedItems.contains(item.get("id").getAsString())) {
                item = item.deepCopy();
                item.addProperty("isPurchased", true);
            }
            a.add(item);
        }
        return a;
    }

    private String moreLink(String categoryId, String query, int start, int total) {
        int next = start + pageSize(categoryId);
        if (next >= total) {
            return null;
        }
        return categoryId != null ? token("a", "m", "i", categoryId, "z", String.valueOf(next))
                : token("a", "m", "q", query, "z", String.valueOf(next));
    }

    private static String token(String... keyValues) {
        AmsProperties p = new AmsProperties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return ParamCrypt.encrypt(p);
    }

    private Reply json(JsonElement o, String base) {
        return new Reply(200).text(GSON.toJson(o).replace("{base}", base), "application/json; charset=utf-8");
    }

    private static Reply bytes(byte[] data, String type) {
        Reply r = new Reply(200);
        r.body = data;
        r.type = type;
        return r;
    }

    private String vastFile(String name, String base) throws IOException {
        File f = dataFile("", name);
        return name.endsWith(".xml") && f.isFile()
                ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{base}", base) : null;
    }

    /** A file of the data directory; names with a path are refused. */
    private File dataFile(String dir, String name) {
        if (!name.matches("[\\w.-]+") || name.startsWith(".")) {
            throw new IllegalArgumentException("Bad file name " + name);
        }
        return new File(new File(dataDir, dir), name);
    }

    private static String contentType(String name) {
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static Document xml(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Document doc, String tag) {
        NodeList n = doc.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
    }

    private JsonObject load(String name) throws IOException {
        try (Reader r = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return (JsonObject) links(JsonParser.parseReader(r));
        }
    }

    /** Turns the data's "?a=t&i=home" strings into link tokens. */
    private static JsonElement links(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("?")) {
            Map<String, String> q = parseQuery(e.getAsString().substring(1));
            List<String> kv = new ArrayList<>();
            q.forEach((k, v) -> {
                kv.add(k);
                kv.add(v);
            });
            return new JsonPrimitive(token(kv.toArray(new String[0])));
        }
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(links(m.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, links(a.get(i)));
            }
        }
        return e;
    }

    private static void putIfAbsent(JsonObject o, String key, JsonElement value) {
        if (!o.has(key)) {
            o.add(key, value);
        }
    }

    /** The parameters of a query or form body, decoded (the other stand-ins read theirs with it). */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
