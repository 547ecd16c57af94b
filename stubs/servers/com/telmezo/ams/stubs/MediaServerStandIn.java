// Stand-in for a DLNA media server (MediaServer:1) of the home network, the peer of
// MediaController's browsing ("My network"), for tests. It runs on the TV stand-in's SSDP, HTTP
// and SOAP handling, with a ContentDirectory of its own: Browse (BrowseMetadata and
// BrowseDirectChildren, in pages) over a folder tree of real files, whose bytes it serves.
package com.telmezo.ams.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.telmezo.ams.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code new MediaServerStandIn("Home Media", "127.0.0.11", folder).start()} is a media server
 * on 127.0.0.11 that shares the folder: object "0" is the folder itself, every other object is
 * named by its path in the folder ("Movies/Holiday.mp4"). Folders are containers and the audio,
 * video and image files items, titled by their file names without extension, with one res each:
 * {@code http://127.0.0.11:<port>/media/<path>}, which serves the file's bytes. A Browse answer
 * holds at most {@link #PAGE} objects, as servers cap their answers; the rest take further
 * requests. An unknown object gets error 701. {@link #stop()} is the server switched off: it
 * says ssdp:byebye and stops answering.
 */
public class MediaServerStandIn extends RendererStandIn {

    public static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";

    private static final int PAGE = 2;

    private static final Map<String, String[][]> ACTIONS = new LinkedHashMap<>();
    private static final Map<String, String[]> STATE_VARIABLES = new LinkedHashMap<>();
    static {
        ACTIONS.put("ContentDirectory", new String[][] {
            { "Browse", "in ObjectID A_ARG_TYPE_ObjectID", "in BrowseFlag A_ARG_TYPE_BrowseFlag", "in Filter A_ARG_TYPE_Filter",
                "in StartingIndex A_ARG_TYPE_Index", "in RequestedCount A_ARG_TYPE_Count",
                "in SortCriteria A_ARG_TYPE_SortCriteria", "out Result A_ARG_TYPE_Result",
                "out NumberReturned A_ARG_TYPE_Count", "out TotalMatches A_ARG_TYPE_Count", "out UpdateID A_ARG_TYPE_UpdateID" } });
        STATE_VARIABLES.put("ContentDirectory", new String[] { "A_ARG_TYPE_ObjectID string", "A_ARG_TYPE_BrowseFlag string",
            "A_ARG_TYPE_Filter string", "A_ARG_TYPE_Index ui4", "A_ARG_TYPE_Count ui4", "A_ARG_TYPE_SortCriteria string",
            "A_ARG_TYPE_Result string", "A_ARG_TYPE_UpdateID ui4" });
    }

    private final File root;

    public MediaServerStandIn(String friendlyName, String host, File root) {
        super(friendlyName, host, MEDIA_SERVER, ACTIONS, STATE_VARIABLES);
        this.root = root;
    }

    @Override
    public synchronized void stop() {
        byebye();
        super.stop();
    }

    /** Browse, the one action offered. */
    @Override
    protected Map<String, String> perform(String action, Map<String, String> in) throws UpnpError {
        File object = object(arg(in, "ObjectID"));
        List<File> objects;
        int total = 1;
        if (arg(in, "BrowseFlag").equals("BrowseMetadata")) {
            objects = List.of(object);
        } else if (arg(in, "BrowseFlag").equals("BrowseDirectChildren") && object.isDirectory()) {
            List<File> children = children(object);
            total = children.size();
            int start;
            int count;
            try {
                start = Math.min(Integer.parseInt(arg(in, "StartingIndex")), total);
                count = Integer.parseInt(arg(in, "RequestedCount"));
            } catch (NumberFormatException e) {
                throw new UpnpError(402, "Invalid Args");
            }
            // a RequestedCount of 0 asks for all: a page, as any count above it
            int end = Math.min(total, start + (count > 0 ? Math.min(count, PAGE) : PAGE));
            objects = children.subList(start, end);
        } else {
            throw new UpnpError(710, "No such container");
        }
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (File f : objects) {
            String ids = " id=\"" + XMLUtil.escapeXMLChars(id(f)) + "\" parentID=\""
                    + (f.equals(root) ? "-1" : XMLUtil.escapeXMLChars(id(f.getParentFile()))) + "\" restricted=\"1\"";
            if (f.isDirectory()) {
                didl.append("<container").append(ids).append(" childCount=\"").append(children(f).size()).append("\">")
                        .append("<dc:title>").append(XMLUtil.escapeXMLChars(f.getName())).append("</dc:title>")
                        .append("<upnp:class>object.container.storageFolder</upnp:class></container>");
            } else {
                String type = type(f);
                String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
                String upnpClass = type.startsWith("video") ? "videoItem" : type.startsWith("audio") ? "audioItem.musicTrack" : "imageItem.photo";
                didl.append("<item").append(ids).append(">")
                        .append("<dc:title>").append(XMLUtil.escapeXMLChars(name)).append("</dc:title>")
                        .append("<upnp:class>object.item.").append(upnpClass).append("</upnp:class>")
                        .append("<res protocolInfo=\"http-get:*:").append(type).append(":*\" size=\"").append(f.length()).append("\">")
                        .append(XMLUtil.escapeXMLChars(url(f))).append("</res></item>");
            }
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("Result", didl.append("</DIDL-Lite>").toString());
        out.put("NumberReturned", String.valueOf(objects.size()));
        out.put("TotalMatches", String.valueOf(total));
        out.put("UpdateID", "1");
        return out;
    }

    /** {@code /media/<path>}: the file's bytes; the rest as the TV stand-in answers it. */
    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/media/")) {
            super.handle(exchange);
            return;
        }
        try {
            File file = object(path.substring(7));
            if (!file.isFile()) {
                throw new UpnpError(701, "No such object");
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type(file));
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } catch (UpnpError e) {
            exchange.sendResponseHeaders(404, -1);
        } finally {
            exchange.close();
        }
    }

    /** The shared folder or file of that object id. */
    private File object(String id) throws UpnpError {
        File f = id.equals("0") ? root : new File(root, id);
        try {
            if (f.exists() && (f.equals(root) || f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                    && (f.isDirectory() || type(f) != null)) {
                return f;
            }
        } catch (IOException e) {
            // no such object
        }
        throw new UpnpError(701, "No such object");
    }

    private String id(File f) {
        return f.equals(root) ? "0" : root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The subfolders and media files, by name. */
    private static List<File> children(File folder) {
        List<File> children = new ArrayList<>();
        for (File f : folder.listFiles()) {
            if (f.isDirectory() || type(f) != null) {
                children.add(f);
            }
        }
        children.sort(null);
        return children;
    }

    /** The file's audio, video or image type, else null. */
    private static String type(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null && type.matches("(audio|video|image)/.*") ? type : null;
    }

    private String url(File f) {
        StringBuilder path = new StringBuilder();
        for (String part : id(f).split("/")) {
            path.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        String location = getLocation();
        return location.substring(0, location.lastIndexOf('/')) + "/media" + path;
    }
}
