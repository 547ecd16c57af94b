package com.peltadex.wasp;

import android.content.Context;

import java.io.File;

/**
 * Contract for writing the image for a uri into outFile, given a Context.
 */
public interface BitmapLoader {
    void load(Context context, String uri, File outFile);
}
