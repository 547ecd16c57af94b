/*
 * Applies a bitmap to an ImageView when run, wrapping it in a BitmapDrawable built with the
 * application's resources; when the bitmap is null, nothing changes.
 */
package com.telmezo.ams;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ThumbnailHandler implements Runnable {

	private Bitmap bitmap;
	private ImageView imageView;
	
	public ThumbnailHandler(Bitmap bitmap, ImageView view) {
		this.bitmap = bitmap;
		this.imageView = view;
	}

	@Override
	public void run() {
		if(bitmap != null) {
			imageView.setImageDrawable(
					new BitmapDrawable(AmsApplication.getApplication().getResources(), bitmap));
			imageView.invalidate();
		}
	}
}
