/*
 * Feeds the gallery one ImageView per ControllerItem. getView first shows a placeholder chosen
 * from the item's media type, then looks up the URL chosen by getPictureUrl. That picture comes
 * from the BitmapHelper cache or is loaded through a BitmapObserver registered with the activity.
 * close sets the closed flag, after which getView asks for no more pictures, and swaps in an empty
 * list.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.telmezo.ams.R;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's gallery: one full-size picture per item (its big thumbnail, its thumbnail, or
 * for a photo the photo itself), with a picture of the media kind until that has loaded.
 */
public class VideoItemsGalleryAdapter extends BaseAdapter {

	private final Activity activity;
	private List<ControllerItem> items;
	/**
	 * Volatile, so a value set by close on one thread is seen by getView on another.
	 */
	private volatile boolean closed = false;

	public VideoItemsGalleryAdapter(List<ControllerItem> items, Activity activity) {
		this.activity = activity;
		// A null list becomes an empty one, so getCount and getItem need no null checks.
		this.items = items != null ? items : new ArrayList<ControllerItem>();
	}

	public int getCount() {
		return items.size();
	}

	public ControllerItem getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view;
		// Only an ImageView is reused. Anything else is replaced by a new view that fills the
		// gallery cell and fits the picture inside it.
		if (convertView instanceof ImageView) {
			view = (ImageView) convertView;
		} else {
			view = new ImageView(activity);
			view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		ControllerItem item = items.get(position);
		// Set before the lookup so a recycled view does not keep the previous item's picture.
		view.setImageResource(getPlaceholder(item));
		String url = getPictureUrl(item);
		// Once closed, the view keeps only its placeholder.
		if (url != null && !closed) {
			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(url);
			if (BitmapUtils.isBitmapValid(bitmap)) {
				view.setImageBitmap(bitmap);
			} else {
				BitmapObserver observer = new BitmapObserver(view, new BitmapMeta(url), new Handler());
				bh.registerBitmapObserver(activity, observer);
			}
		}
		return view;
	}

	/**
	 * Tries the big thumbnail, then the thumbnail, then the resource of a photo. A non-photo item
	 * with no thumbnails gets null and keeps its placeholder.
	 */
	private static String getPictureUrl(ControllerItem item) {
		if (item == null) {
			return null;
		}
		if (item.getBigThumbnail() != null) {
			return item.getBigThumbnail();
		}
		if (item.getThumbnail() != null) {
			return item.getThumbnail();
		}
		return item.isPhoto() ? item.getResource() : null;
	}

	private static int getPlaceholder(ControllerItem item) {
		// Matches on the media type prefix: "audio/mpeg" gets the music picture, "image/jpeg" the
		// image picture, and null or anything else the video placeholder.
		String type = item != null ? item.getMediaType() : null;
		if (type != null && type.startsWith("audio")) {
			return R.drawable.music;
		}
		if (type != null && type.startsWith("image")) {
			return R.drawable.picker_item_image;
		}
		return R.drawable.video_item_placeholder;
	}

	/**
	 * The player is going away: no more pictures are asked for and the gallery empties.
	 */
	public void close() {
		closed = true;
		// A new list is assigned instead of clearing the old one, so the list passed to the
		// constructor is left as it was.
		items = new ArrayList<ControllerItem>();
		notifyDataSetChanged();
	}
}
