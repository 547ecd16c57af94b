// Stand-in for Volley's com.android.volley.VolleyError: only the members the app and the ImageLoader stand-in use.
package com.android.volley;

/** Failure of a {@link Request}. */
public class VolleyError extends Exception {

    private static final long serialVersionUID = 1L;

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
