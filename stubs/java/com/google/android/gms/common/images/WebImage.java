// Stand-in for Google Play services' com.google.android.gms.common.images.WebImage (cast stand-ins): only the members the app and the cast stand-ins use.
package com.google.android.gms.common.images;

import android.net.Uri;

/** An image on the web, given by its URL. */
public final class WebImage {

    private final Uri mUrl;

    public WebImage(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return mUrl.toString();
    }
}
