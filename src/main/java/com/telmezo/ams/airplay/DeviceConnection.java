package com.telmezo.ams.airplay;

import android.util.Log;

import com.telmezo.ams.airplay.command.DeviceCommand;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * An HTTP connection to one Apple TV. Commands are sent one at a time over the same socket, which
 * stays open between commands unless the device closes it; a closed socket is reopened on the next
 * command.
 */
public class DeviceConnection {

    private static final String TAG = "DeviceConnection";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    private final AppleTV device;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean answerStarted;

    DeviceConnection(AppleTV device) {
        this.device = device;
    }

    /**
     * Sends the command and waits for the answer. Never returns null: when no answer could be
     * read the response has code -1 and the error as message. If a kept-alive socket turns out to
     * be closed by the device before it answered, the command is sent once more on a new socket.
     */
    public synchronized DeviceResponse sendCommand(DeviceCommand command) {
        IOException lastError = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean reused = socket != null;
            InputStream buffer = null;
            answerStarted = false;
            try {
                buffer = command.getBuffer();
                String request = command.getCommandString(device);
                open();
                out.write(request.getBytes("UTF-8"));
                if (buffer != null) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = buffer.read(chunk)) != -1) {
                        out.write(chunk, 0, read);
                    }
                }
                out.flush();
                return readResponse();
            } catch (IOException e) {
                lastError = e;
                close();
                // Only a kept-alive socket that gave no answer at all is tried again; a timeout
                // means the device got the command and is slow, so it is not sent twice.
                if (!reused || answerStarted || e instanceof SocketTimeoutException) {
                    break;
                }
            } finally {
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        Log.w(TAG, "Command to " + device.getIPAddress() + ":" + device.getPort() + " failed", lastError);
        return new DeviceResponse(-1, lastError != null ? String.valueOf(lastError.getMessage()) : "Connection failed", null);
    }

    private void open() throws IOException {
        if (socket != null) {
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(device.getInetAddress(), device.getPort()), CONNECT_TIMEOUT);
            s.setSoTimeout(READ_TIMEOUT);
            s.setTcpNoDelay(true);
            in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            socket = s;
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        in = null;
        out = null;
    }

    /**
     * Reads status line, headers and body (by Content-Length, chunked, or up to the end of the
     * stream when the device closes the connection).
     */
    private DeviceResponse readResponse() throws IOException {
        String statusLine = readLine();
        if (statusLine == null) {
            throw new EOFException("Connection closed before an answer");
        }
        answerStarted = true;
        // "HTTP/1.1 200 OK": version, code, reason (the reason may hold spaces or be missing).
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            close();
            throw new IOException("Bad status line: " + statusLine);
        }
        int code;
        try {
            code = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            close();
            throw new IOException("Bad status line: " + statusLine);
        }
        String message = parts.length > 2 ? parts[2].trim() : "";

        long contentLength = -1;
        boolean chunked = false;
        boolean closeAfter = parts[0].equals("HTTP/1.0");
        String line;
        while ((line = readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-length")) {
                try {
                    contentLength = Long.parseLong(value);
                } catch (NumberFormatException e) {
                }
            } else if (name.equals("transfer-encoding")) {
                chunked = value.toLowerCase(Locale.US).contains("chunked");
            } else if (name.equals("connection")) {
                if (value.equalsIgnoreCase("close")) {
                    closeAfter = true;
                } else if (value.equalsIgnoreCase("keep-alive")) {
                    closeAfter = false;
                }
            }
        }
        if (line == null) {
            closeAfter = true;
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (chunked) {
            readChunked(body);
        } else if (contentLength > 0) {
            copy(body, contentLength);
        } else if (contentLength < 0 && closeAfter && line != null) {
            copy(body, -1);
        }
        if (closeAfter) {
            close();
        }
        return new DeviceResponse(code, message, body.size() > 0 ? body.toString("UTF-8") : null);
    }

    private void readChunked(ByteArrayOutputStream body) throws IOException {
        while (true) {
            String sizeLine = readLine();
            if (sizeLine == null) {
                throw new EOFException("Chunked body ended early");
            }
            int semicolon = sizeLine.indexOf(';');
            String size = (semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim();
            long length;
            try {
                length = Long.parseLong(size, 16);
            } catch (NumberFormatException e) {
                throw new IOException("Bad chunk size: " + sizeLine);
            }
            if (length == 0) {
                // trailer headers up to the empty line
                String trailer;
                while ((trailer = readLine()) != null && trailer.length() > 0) {
                }
                return;
            }
            copy(body, length);
            readLine();
        }
    }

    /**
     * Copies length bytes, or everything up to the end of the stream when length is negative.
     */
    private void copy(ByteArrayOutputStream body, long length) throws IOException {
        byte[] chunk = new byte[4096];
        long remaining = length;
        while (length < 0 || remaining > 0) {
            int max = length < 0 ? chunk.length : (int) Math.min(chunk.length, remaining);
            int read = in.read(chunk, 0, max);
            if (read == -1) {
                if (length < 0) {
                    return;
                }
                throw new EOFException("Body ended early");
            }
            body.write(chunk, 0, read);
            remaining -= read;
        }
    }

    /**
     * One line without its CR LF, or null at the end of the stream before any byte.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}
