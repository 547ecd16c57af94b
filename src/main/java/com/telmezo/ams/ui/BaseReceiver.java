/*
 * Receives thumbnail messages from the bus. When the target ImageView is still tagged with the
 * message's URL, it posts the bitmap to the activity's handler for display, taking it from the
 * message or from the shared cache. It then runs postReceive on the UI thread so subclasses can do
 * per-view work.
 */
package com.telmezo.ams.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.telmezo.ams.AmsManager;
import com.telmezo.ams.ThumbnailHandler;
import com.telmezo.ams.cwac.bus.AbstractBus;
import com.telmezo.ams.cwac.thumbnail.ThumbnailMessage;

public class BaseReceiver implements AbstractBus.Receiver<ThumbnailMessage> {

	private AmsActivity activity;
	
	public BaseReceiver(AmsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final ThumbnailMessage message) {

		final ImageView imageView = message.getImageView();
		String messageUrl = (String)imageView.getTag();		
		// The tag comparison skips views that have since been bound to a different URL.
		if (messageUrl != null && messageUrl.equals(message.getUrl())) {
			// A bitmap carried in the message is used only when it was not put in the cache;
			// otherwise it is looked up by cache key.
			if (!message.isPutInCache() && message.getBitmap() != null) {
				Bitmap bitmap = message.getBitmap();
				activity.getHandler().post(new ThumbnailHandler(bitmap, imageView));
			} else if (AmsManager.getInstance().getCache().get(message.getCacheKey()) != null) {
				Bitmap bitmap = (Bitmap) AmsManager.getInstance().getCache().get(message.getCacheKey());
				activity.getHandler().post(new ThumbnailHandler(bitmap, imageView));
			}
		}
		
		// This runs even when the URL did not match or no bitmap was found.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				postReceive(message);	
			}		
		});
	}

	protected void postReceive(ThumbnailMessage message) {
		// do nothing; this should be overridden
	}

	/**
	 * Once closed, this receiver must not get more messages, since onReceive dereferences the
	 * activity.
	 */
	public void close() {
		activity = null;
	}
}
