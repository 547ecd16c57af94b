package com.telmezo.ams.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stream, HTTP and name-lookup helpers.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;
    private static final int TIMEOUT = 15000;

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        return new String(readStreamAsByte(in), "UTF-8");
    }

    /**
     * Reads the stream to its end and closes it. An empty stream gives an empty array, never null.
     */
    public static byte[] readStreamAsByte(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No stream.");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    /**
     * Asks the server for the size of the resource with a HEAD request (redirects are followed).
     *
     * @return the Content-Length, or -1 when the server does not send one
     * @throws IOException when the request fails or the server answers with an error status
     */
    public static long getContentLength(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HEAD " + url + " answered " + code);
            }
            String length = conn.getHeaderField("Content-Length");
            if (length == null) {
                return -1;
            }
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Replaces the host name of "host" or "host:port" by its IP address, keeping the port. When
     * the name cannot be resolved the text is returned as given. An IPv6 address gets brackets,
     * so the result can be used as the authority part of a URL.
     */
    public static String resolve(String host) {
        if (host == null || host.length() == 0) {
            return host;
        }
        String name = host;
        String port = null;
        if (host.startsWith("[")) {
            // already a literal IPv6 address
            return host;
        }
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            name = host.substring(0, colon);
            port = host.substring(colon + 1);
        }
        try {
            String ip = InetAddress.getByName(name).getHostAddress();
            if (ip.indexOf(':') >= 0) {
                ip = "[" + ip + "]";
            }
            return port == null ? ip : ip + ":" + port;
        } catch (Exception e) {
            // UnknownHostException, or no network access allowed on this thread
            return host;
        }
    }

    /**
     * Saves the resource at url to the file at path. The bytes go to a temporary file beside it
     * first, so a failed download never leaves a partial file under the final name.
     *
     * @param overwrite when false and the file already exists, nothing is downloaded
     */
    public static void download(String url, String path, boolean overwrite) throws IOException {
        File target = new File(path);
        if (!overwrite && target.exists()) {
            return;
        }
        File dir = target.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File temp = new File(target.getAbsolutePath() + ".part");
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (conn instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("GET " + url + " answered " + code);
                }
            }
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
            if (temp.exists()) {
                temp.delete();
            }
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }
}
