package com.telmezo.ams.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to files packed in the application's assets.
 */
public class ResourceUtil {

    /**
     * The whole content of an asset, for example "images/icon.png" (no leading slash).
     *
     * @throws IOException when the asset does not exist or cannot be read
     */
    public static byte[] byteContentsOfAsset(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        return IOUtils.readStreamAsByte(in);
    }
}
