package com.telmezo.ams.util;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.upnp.UPnP;

import java.util.Properties;

/**
 * The single-letter parameters of a gateway request (names in RemoteGateway.Parameter).
 * {@link #toString()} gives the request's link token (ParamCrypt.encrypt), so a built request and
 * a link token received from the server can be used the same way.
 */
public class AmsProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** No session has been started while the session id is this value. */
    private static final String NO_SESSION = "-1";

    /**
     * An empty parameter set, without the default parameters (ParamCrypt.decrypt fills one; the
     * gateway side builds its link tokens with it).
     */
    public AmsProperties() {
    }

    /**
     * A new set of the parameters every request carries: the gateway session id (l, when a
     * session has been started), the application type (t) and the application version (v).
     */
    public static AmsProperties getDefaultInstance() {
        AmsProperties params = new AmsProperties();
        String sessionId = UPnP.gwSessionId;
        if (sessionId != null && !NO_SESSION.equals(sessionId)) {
            params.setProperty(RemoteGateway.Parameter.SESS_ID, sessionId);
        }
        if (AmsApplication.getContext() != null) {
            params.setProperty(RemoteGateway.Parameter.IMS_TYPE, AmsApplication.getApplicationId());
            params.setProperty(RemoteGateway.Parameter.IMS_VERSION, AmsApplication.getVersion());
        }
        return params;
    }

    /**
     * The default parameters plus the action (a).
     */
    public static AmsProperties getInstance(String action) {
        AmsProperties params = getDefaultInstance();
        params.setProperty(RemoteGateway.Parameter.ACTION, action);
        return params;
    }

    /**
     * Sets a parameter; a null value removes it, since an absent value is not sent.
     *
     * @return the previous value, or null
     */
    @Override
    public synchronized Object setProperty(String key, String value) {
        if (value == null) {
            return remove(key);
        }
        return super.setProperty(key, value);
    }

    public synchronized Object setProperty(String key, int value) {
        return setProperty(key, String.valueOf(value));
    }

    /**
     * The link token of these parameters.
     */
    @Override
    public synchronized String toString() {
        return ParamCrypt.encrypt(this);
    }
}
