// Stand-in for Volley's com.android.volley.toolbox.Volley: only newRequestQueue(Context), which the app calls.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    private static final int NETWORK_THREADS = 4;

    private Volley() {
    }

    /** A new queue served by a few background threads; the context is not kept. */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(NETWORK_THREADS);
    }
}
