/*
 * Builds and posts one SOAP action request to a UPnP device's control URL. The constructor
 * resolves that URL from the device description at once, and postMessage then sends the stored
 * body with SOAP headers and wraps the HTTP reply. The response class is chosen by the action
 * string, so callers can cast the replies for GetVolume, GetPositionInfo, GetTransportInfo and
 * GetProtocolInfo.
 */
package com.telmezo.ams.service.device;

import android.util.Log;

import org.cybergarage.http.HTTP;
import com.telmezo.ams.upnp.UpnpDevice;
import com.telmezo.ams.upnp.UpnpService;
import com.telmezo.ams.util.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UPnPRequest {
    private UpnpDevice device;
    private String url;
    private String serviceType;
    private String action;
    
    public static final String TAG = "UPnPRequest";
    private byte[] content = new byte[0];

    /**
     * serviceType must name a service the device offers, because setRequestURL reads that
     * service's control URL during construction.
     */
    public UPnPRequest(byte[] content, UpnpDevice device, String serviceType, String action) {
        this.device = device;
        this.serviceType = serviceType;
        this.action = action;
        this.content = content;
        
        setRequestURL(this.device, serviceType);
    }

    /**
     * Never returns null. Any IOException ends with status 500, an empty body and error code 0. An
     * HTTP error status (a SOAP fault comes with 500) is answered with its body, as the device sent it.
     */
    public UPnPResponse postMessage() {
        OutputStream os = null;
        HttpURLConnection connection = null;
        UPnPResponse response = null;
        try {
            URL reqURL = new URL(url);
            
            connection = (HttpURLConnection)reqURL.openConnection();
            
            generateHeaders(connection);
            connection.setRequestMethod("POST");
            // Connect and read each time out after 10 seconds, so a renderer that does not answer
            // ends in the IOException path.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();
            os = connection.getOutputStream();
            os.write(content);
            os.flush();
            os.close();
            // The stream is nulled once closed so that the finally block does not close it a
            // second time.
            os = null;
            
            int responseCode = connection.getResponseCode();
            // For status 400 and above the error stream is read when present, because
            // getInputStream throws on error statuses; this keeps SOAP fault bodies for the
            // errorCode parse.
            byte[] bytes = IOUtils.readStreamAsByte(responseCode >= 400 && connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream());
            
            connection.disconnect();
            connection = null;
            
           // Action matching is exact and case-sensitive, and any other action, such as Play or
           // Stop, gets the base UPnPResponse.
           if ("GetVolume".equals(action)) {
               response = new GetVolumeUPnPResponse(responseCode, bytes);
            } else if ("GetPositionInfo".equals(action)) {
                response = new GetPositionInfoUPnPResponse(responseCode, bytes);
            } else if ("GetTransportInfo".equals(action)) {
                response = new GetTransportInfoUPnPResponse(responseCode, bytes);
            } else if ("GetProtocolInfo".equals(action)) {
                response = new GetProtocolInfoUPnPResponse(responseCode, bytes);
            } else {
                response = new UPnPResponse(responseCode, bytes);
            }
            return response;
        } catch (IOException e) {
            Log.e(TAG, "Error while reading/writing to the connection.", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new UPnPResponse(500, new byte[0]);
    }
    
    private void setRequestURL(UpnpDevice device, String serviceType) {
        UpnpService service = device.getService(serviceType);
        String ctrlURL = service.getControlURL();
         
        String urlBase = device.getUrlBase();
        if (urlBase != null && urlBase.length() > 0) {
            // If URLBase cannot be parsed, the control URL is left as given.
            try {
                URL baseUrl = new URL(urlBase);
                String basePath = baseUrl.getPath();
                int len = basePath.length();
                // prefix the control URL with the base path unless it is just "/"
                if (len > 0) {
                    if (1 < len || basePath.charAt(0) != '/') {
                        ctrlURL = basePath + ctrlURL;
                    }
                }
            } catch (MalformedURLException e) {
            }
        }

        String postURL = "";
        if (HTTP.isAbsoluteURL(ctrlURL)) {
            postURL = ctrlURL;
        }

        // The host is taken from the absolute control URL first, then from URLBase, then from the
        // location of the device description.
        if (postURL == null || postURL.length() <= 0) {
            postURL = urlBase;
            if (postURL == null || postURL.length() <= 0) {
                postURL = device.getLocation();
            }
        }
        
        String reqHost = HTTP.getHost(postURL);
        int reqPort = HTTP.getPort(postURL);
        
        if (ctrlURL.startsWith("/")) {
            url = "http://" + reqHost + ":" + reqPort + HTTP.toRelativeURL(ctrlURL);
        } else {
            if (postURL.startsWith("http://") == false) {
                postURL = "http://" + postURL;
            }
            int slashIndex = postURL.lastIndexOf('/');
            if (slashIndex < "http://".length()) {
                url = postURL + "/" + ctrlURL;
            } else {
                url = postURL.substring(0, slashIndex + 1) + ctrlURL;
            }
        }
    }
    
    /**
     * SOAPACTION is the quoted serviceType#action; for example, an action string Stop on
     * AVTransport:1 gives "urn:schemas-upnp-org:service:AVTransport:1#Stop". Content-Length is the
     * byte length of the body.
     */
    private void generateHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Length", Long.toString(content.length));
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        String actionName = action;
        String soapAction = "\""+ serviceType + "#" + actionName + "\"";
        connection.setRequestProperty("SOAPACTION", soapAction);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("User-Agent", "SEC_HHP_Flipps/1.0");
    }
}
