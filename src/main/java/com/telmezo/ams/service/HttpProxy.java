/*
 * Runs an embedded Jetty HTTP server on the device that relays media requests from network
 * players. Requests under /proxy go to the stream server's /app path with the client's headers.
 * Requests under /direct turn an item id into a remote MP4 URL through URLHelper, report playback
 * for the calling device and add DLNA headers. Both paths copy the upstream status and headers,
 * then stream the body in 2 KB chunks unless the method is HEAD. start must succeed before
 * anything is served, and the bound port lives in a static field that any code can read through
 * getPort.
 */
package com.telmezo.ams.service;

import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.format.MPEGVideoFormat;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.youtube.URLHelper;
import com.telmezo.ams.youtube.YoutubeMP4URL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HttpProxy {

  private static final String TAG = "HttpProxy";
  
  /**
   * First port tried; start probes this one and the nine after it.
   */
  public static final int DEFAULT_HTTP_PORT = 38520;
  public static final String CONTENT_PROXY_URI = "/proxy";
  public static final String DIRECT_PROXY_URI = "/direct";
  public static final String HEADER_RANGE = "Range";
  public static final String HEADER_CONTENT_FEATURES_DLNA_ORG = "contentFeatures.dlna.org";
  public static final String HEADER_GET_CONTENT_FEATURES_DLNA_ORG = "getcontentFeatures.dlna.org";
  public static final String HEADER_TRANSFER_MODE_DLNA_ORG = "transferMode.dlna.org";
  public static final String HEADER_CONTENT_LENGTH = "content-length";
  public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
  public static final String HEADER_HOST = "host";
  public static final String USER_AGENT = "User-Agent";
  public static final String METHOD_HEAD = "HEAD";
  
  /**
   * Non-null only after a successful start and before stop. Because start loops only while this is
   * null, calling start on a running instance binds nothing new and returns true.
   */
  private Server httpServer;

  /** The port the last started proxy listens on. */
  private static int port = DEFAULT_HTTP_PORT;

    public HttpProxy() {
    }

    public boolean start() {
        // Chooses a branch by URI prefix; other paths are not marked handled and fall through to
        // Jetty. Exceptions are logged and swallowed so they never reach Jetty.
        Handler handler = new AbstractHandler(){
          @Override
          public void handle(String target, Request baseRequest,
              HttpServletRequest request, HttpServletResponse response)
              throws IOException, ServletException {
            try
            {
              String uri = request.getRequestURI();
              if (uri.startsWith(CONTENT_PROXY_URI)) {
                contentProxyRequestReceived(request, response);
              } else if (uri.startsWith(DIRECT_PROXY_URI)) {
                directProxyRequestReceived(request, response);
              }

            }
            catch (Exception ex)
            {
              Log.e(TAG, ex.getMessage(), ex);
            }
          }
        };

        // Try up to 10 consecutive ports, starting at the default one
        int count = 0;
        // Example: if ports 38520 and 38521 throw BindException, count reaches 2 and the server
        // binds 38522; after ten bind failures start returns false. Any other start error ends the
        // search at once.
        while (httpServer == null && count < 10) {
          httpServer = new Server(DEFAULT_HTTP_PORT + count);
          httpServer.setHandler(handler);
          try {
            httpServer.start();
            // Set only on a successful bind, so after a failed start it still holds the earlier
            // value.
            port = DEFAULT_HTTP_PORT + count;
          } catch (BindException e) {
            Log.e(TAG, e.getMessage(), e);
            httpServer = null;
            count++;
          } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            httpServer = null;
            return false;
          }
        }

        return httpServer != null;
    }

    /**
     * If Jetty fails to stop, this returns false and keeps httpServer set, so a later call can try
     * again.
     */
    public boolean stop() {
      if (httpServer != null) {
        try {
          httpServer.stop();
        } catch (Exception e) {
          return false;
        }
        httpServer = null;
      }
      return true;
    }
    
    public boolean isRunning() {
      return httpServer != null && httpServer.isRunning(); 
    }

    /**
     * Static so URL builders can read it without an instance; it holds the port of the most
     * recently started proxy.
     */
    public static int getPort() {
        return port;
    }

    public static String getInterfaceAddress() {
        return AmsApplication.getApplication().getLocalIpAddress();
    }

    
    private void contentProxyRequestReceived(HttpServletRequest request, HttpServletResponse response) {
      String uri = request.getRequestURI();
      if (!uri.startsWith(CONTENT_PROXY_URI)) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        ((Request) request).setHandled(true);
        return;
      }
    
      String url = "http://" + NetworkUtil.getStreamServerIP() + ":" + RemoteGateway.streamServerPort + "/app" +
          uri.substring(CONTENT_PROXY_URI.length());

      HttpURLConnection con = null;
    
      try
      {
        
        // Provisional status only; it is replaced below by the upstream response code.
        if (request.getHeader(HEADER_RANGE) != null) {
          response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        } else {
          response.setStatus(HttpServletResponse.SC_OK);
        }
  
        con = (HttpURLConnection)(new URL(url).openConnection());
        con.setRequestMethod(request.getMethod());
        
        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
          String headername = headers.nextElement();
          // Host and Content-Length are left out so HttpURLConnection sets them itself for the new
          // target.
          if (!HEADER_HOST.equalsIgnoreCase(headername) && !HEADER_CONTENT_LENGTH.equalsIgnoreCase(headername)) 
            con.setRequestProperty(headername, request.getHeader(headername));
        }  
  
        response.setStatus(con.getResponseCode());
        // HttpURLConnection maps the status line under a null key, which is skipped.
        // Transfer-Encoding is dropped because Jetty picks its own framing for the body written
        // here.
        for (String header : con.getHeaderFields().keySet())
        {
          if (header != null && !HEADER_TRANSFER_ENCODING.equalsIgnoreCase(header))
          {
            response.addHeader(header, con.getHeaderField(header));
          }
        }
          
        // A HEAD request gets only the status and headers.
        boolean stream = !METHOD_HEAD.equals(request.getMethod());
        // An error status may come without a body: then there is nothing to stream.
        InputStream inputStream = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        
        if (!stream || inputStream == null) {
          ((Request) request).setHandled(true);
          return;
        }              
        
        byte[] buffer = new byte[2048];
        int length;
        OutputStream outStream = response.getOutputStream();
        // Copies until end of stream; read blocks, so this thread is held for the whole transfer.
        while ((length = inputStream.read(buffer))!=-1) {
          outStream.write(buffer, 0, length);
        }
        outStream.flush();
  
        inputStream.close();
  
        ((Request) request).setHandled(true);
        
      }
      catch (Exception ex)
      {
        Log.e(TAG, "streaming error", ex);
        // Once bytes are committed, the status can no longer change. Otherwise the copied headers
        // are discarded and 502 is sent instead.
        if (!response.isCommitted()) {
          response.reset();
          response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        }
        ((Request) request).setHandled(true);
      } finally {
        // Runs on success, early return and error alike, releasing the upstream connection.
        if (con != null) con.disconnect();
      }
    }
    
    private void directProxyRequestReceived(HttpServletRequest request, HttpServletResponse response) {
      String uri = request.getRequestURI();
      if (!uri.startsWith(DIRECT_PROXY_URI)) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        ((Request) request).setHandled(true);
        return;
      }
      
      // Example: "/direct/abc123.mp4" gives fid "abc123.mp4", and dropping the last four
      // characters gives id "abc123".
      String fid = uri.substring(DIRECT_PROXY_URI.length()+1);
      String id = fid.substring(0, fid.length()-4);
      String remoteIp = request.getRemoteAddr();
      Device d = null;
      DeviceController devices = AmsApplication.getApplication().getSharingService().getDeviceController();
      // The device is looked up by the caller's IP. It stays null for unknown callers, who then
      // skip playback reporting and get content features built with a null device.
      if (devices != null) d = devices.findByIp(remoteIp);
      
      FeedItem item = AmsApplication.getApplication().getSharingService().getItemById(id);
      if (d != null) RemoteGateway.reportPlayback(item.getUrl(), d, null);
      
      HttpURLConnection con = null;
      
      try
      {
        
        // An IOException from building the URL leads to 400. Failures after this point are handled
        // by the inner catch and lead to 502.
        YoutubeMP4URL url = URLHelper.build(id);
        
        try {
          
          if (request.getHeader(HEADER_RANGE) != null) {
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
          } else {
            response.setStatus(HttpServletResponse.SC_OK);
          }
    
          con = (HttpURLConnection)(new URL(url.getUrl()).openConnection());
          con.setRequestMethod(request.getMethod());
          // Only this User-Agent and the client's Range header are sent upstream; no other client
          // header is forwarded.
          con.setRequestProperty(USER_AGENT, url.getUserAgent());
          if (request.getHeader(HEADER_RANGE) != null) 
            con.setRequestProperty(HEADER_RANGE, request.getHeader(HEADER_RANGE));
    
          // getHeaderFields sends the request, so the method and request properties must be set
          // before this loop.
          for (String header : con.getHeaderFields().keySet()) {
            if (header != null && !HEADER_TRANSFER_ENCODING.equalsIgnoreCase(header))
            {
              response.addHeader(header, con.getHeaderField(header));
            }
          }
          
          // DLNA content features are added only when the renderer asks for them with
          // getcontentFeatures.
          if( request.getHeader(HEADER_GET_CONTENT_FEATURES_DLNA_ORG) != null ) {
            response.addHeader(HEADER_CONTENT_FEATURES_DLNA_ORG, new MPEGVideoFormat().getDlnaContentFeatures(d));
          }
    
          // Echoes the transfer mode the client asked for, or declares "Streaming" when none was
          // given.
          if( request.getHeader(HEADER_TRANSFER_MODE_DLNA_ORG) != null ) 
            response.addHeader(HEADER_TRANSFER_MODE_DLNA_ORG, request.getHeader(HEADER_TRANSFER_MODE_DLNA_ORG));
          else
            response.addHeader(HEADER_TRANSFER_MODE_DLNA_ORG, "Streaming");
    
          boolean stream = !METHOD_HEAD.equals(request.getMethod());
          
          if (!stream) {
            ((Request) request).setHandled(true);
            return;
          }
          
          OutputStream outStream = response.getOutputStream();
          InputStream inputStream = con.getInputStream();
          byte[] buffer = new byte[2048];
          int length;
          while ((length = inputStream.read(buffer))!=-1) {
            outStream.write(buffer, 0, length);
          }
          outStream.flush();
      
          inputStream.close();
      
          ((Request) request).setHandled(true);
        
        }
        catch (Exception ex)
        {
          Log.e(TAG, "streaming error", ex);
          if (!response.isCommitted()) {
            response.reset();
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
          }
          ((Request) request).setHandled(true);
        }
      }
      catch (IOException ioex) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        ((Request) request).setHandled(true);
      } finally {
        if (con != null) con.disconnect();
      }
    }
}
