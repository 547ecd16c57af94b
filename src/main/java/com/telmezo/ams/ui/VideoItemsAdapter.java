/*
 * Builds the list rows for a list of FeedItems. Each row is filled through
 * VideoItemsGridAdapter.setText, which hides empty fields. Its thumbnail comes from the
 * BitmapHelper cache or, if no valid bitmap is cached yet, from a BitmapObserver registered with
 * the listener. When showMoreLink is set, getCount adds one extra position after the items, and
 * getView fills that position as a tile whose tap calls the listener's openLink. The listener also
 * supplies the inflater and strings, and receives taps and long taps.
 */
package com.telmezo.ams.ui;

import java.util.List;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.util.Duration;

/**
 * The items of one layout of a video list (or of the related items), with a last "show more"
 * tile when the list has a link to more items. A tap on an item plays it, a long tap opens its
 * details.
 */
public class VideoItemsAdapter extends BaseAdapter {

	/**
	 * Supplies the inflater and strings, is the owner passed to registerBitmapObserver, and
	 * receives every tap.
	 */
	private final VideoItemsAdapterListener listener;
	/**
	 * Not final: setItems swaps the list, while clear empties it in place, so the caller's list is
	 * emptied too.
	 */
	private List<FeedItem> items;
	private final LayoutInflater inflater;
	private final boolean movies;
	/**
	 * Null means no extra tile and no extra position.
	 */
	private final String showMoreLink;

	public VideoItemsAdapter(List<FeedItem> items, VideoItemsAdapterListener listener, boolean movies,
			boolean horizontal, String showMoreLink) {
		this(items, listener, movies, horizontal, false, showMoreLink);
	}

	/**
	 * The orientation and the player's strip change nothing in how an item is drawn.
	 */
	public VideoItemsAdapter(List<FeedItem> items, VideoItemsAdapterListener listener, boolean movies,
			boolean horizontal, boolean inPlayer, String showMoreLink) {
		this.items = items;
		this.listener = listener;
		this.inflater = listener.getLayoutInflater();
		this.movies = movies;
		this.showMoreLink = showMoreLink;
	}

	public void setItems(List<FeedItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		// With 5 items and a link, this returns 6, and position 5 is the "show more" tile.
		return items.size() + (showMoreLink != null ? 1 : 0);
	}

	public FeedItem getItem(int position) {
		// Returns null for the "show more" position and for any index outside the list.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row may have shown either kind before, so each branch below sets every text,
		// image and listener again.
		View row = convertView != null ? convertView
				: inflater.inflate(movies ? R.layout.movie_item : R.layout.video_item, parent, false);
		// Only reachable when showMoreLink is set, since getCount adds that position only then.
		if (position == items.size()) {
			VideoItemsGridAdapter.setText(row, R.id.video_item_title, listener.getString(R.string.lstr_show_more));
			VideoItemsGridAdapter.setText(row, R.id.video_item_duration, null);
			VideoItemsGridAdapter.setText(row, R.id.video_item_date, null);
			VideoItemsGridAdapter.setText(row, R.id.video_item_desc, null);
			ImageView image = (ImageView) row.findViewById(R.id.video_item_image);
			if (image != null) {
				image.setImageResource(R.drawable.video_item_placeholder);
			}
			// Clears the long-tap listener a recycled item row would still carry.
			row.setOnLongClickListener(null);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the list when tapped, not when bound; with an empty list the id is
					// null and the index is -1.
					FeedItem last = items.isEmpty() ? null : items.get(items.size() - 1);
					// With 10 items, this passes the id of item 9 and index 9.
					listener.openLink(showMoreLink, last == null ? null : last.getId(), items.size() - 1);
				}
			});
			return row;
		}
		final FeedItem item = items.get(position);
		VideoItemsGridAdapter.setText(row, R.id.video_item_title, item.getTitle());
		// A duration of zero or less hides the field.
		VideoItemsGridAdapter.setText(row, R.id.video_item_duration, item.getDuration() > 0 ? Duration.format(item.getDuration(), false) : null);
		VideoItemsGridAdapter.setText(row, R.id.video_item_date, null);
		String description = item.getDescription();
		// Runs of line breaks become one space, so "a\r\n\nb" shows as "a b".
		VideoItemsGridAdapter.setText(row, R.id.video_item_desc, description != null ? description.replaceAll("[\r\n]+", " ").trim() : null);
		ImageView image = (ImageView) row.findViewById(R.id.video_item_image);
		if (image != null) {
			// The placeholder goes first so a recycled row does not keep the previous item's
			// picture while this one loads.
			image.setImageResource(R.drawable.video_item_placeholder);
			String url = item.getThumbnailUrl();
			if (url != null) {
				BitmapHelper bh = BitmapHelper.getInstance();
				Bitmap bitmap = bh.getBitmap(url);
				if (BitmapUtils.isBitmapValid(bitmap)) {
					image.setImageBitmap(bitmap);
				} else {
					// The Handler is created on the thread running getView.
					bh.registerBitmapObserver(listener, new BitmapObserver(image, new BitmapMeta(url), new Handler()));
				}
			}
		}
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onVideoListItemsClick(item, position);
			}
		});
		row.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				listener.onVideoListDetailsClick(item, position);
				// Returning true consumes the long press.
				return true;
			}
		});
		return row;
	}
}
