package com.peltadex.wasp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves a fixed drawable resource as the image. Each load call decodes the resource afresh and
 * writes it to outFile as a JPEG at quality 75, whatever uri is passed.
 */
public class ResourceBitmapLoader implements BitmapLoader {
	
	private final Resources mResources;
	private final int mResId;

	public ResourceBitmapLoader(Resources resources, int resId) {
		mResources = resources;
		mResId = resId;
	}

	@Override
	public void load(Context context, String uri, File outFile) {
		// The resource is decoded again on every call; no bitmap is cached between loads.
		Bitmap defaultBitmap = BitmapFactory.decodeResource(mResources, mResId);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(outFile);
			defaultBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Checked for null because the stream is never assigned when opening the file throws.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
