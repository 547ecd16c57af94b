package com.telmezo.ams.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.Duration;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.List;

/**
 * The videos of a channel's category in RemoteSelectorV2, in one of three forms:
 * <ul>
 * <li>phones: a row per video (thumbnail, title, duration, how recent, description);</li>
 * <li>movie channels: a poster tile with its title per grid cell;</li>
 * <li>tablets: rows of {@link #PER_ROW} video tiles, as the selector's paging counts them.</li>
 * </ul>
 * In the first two forms the list view reports item clicks itself; tablet rows are not
 * clickable, their tiles are. The list is the selector's own, so pages it loads later show after
 * notifyDataSetChanged.
 */
public class VideoItemsGridAdapter extends BaseAdapter {

	static final int PER_ROW = 3;
	private static final int[] TILE_IDS = { R.id.video_item_1, R.id.video_item_2, R.id.video_item_3 };

	private final RemoteSelectorV2 selector;
	private final List<ControllerItem> items;
	private final LayoutInflater inflater;
	private final boolean movies;
	private final boolean rows;
	private final Handler handler = new Handler();

	public VideoItemsGridAdapter(List<ControllerItem> items, RemoteSelectorV2 selector) {
		this.items = items;
		this.selector = selector;
		this.inflater = selector.getLayoutInflater();
		this.movies = selector.isMoviesChannel();
		this.rows = AmsApplication.isXLarge() && !movies;
	}

	private int size() {
		return items != null ? items.size() : 0;
	}

	public int getCount() {
		return rows ? (size() + PER_ROW - 1) / PER_ROW : size();
	}

	/**
	 * The video, or on tablets the first video of the row.
	 */
	public ControllerItem getItem(int position) {
		int index = rows ? position * PER_ROW : position;
		return index >= 0 && index < size() ? items.get(index) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !rows;
	}

	@Override
	public boolean isEnabled(int position) {
		return !rows;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (!rows) {
			View view = convertView != null ? convertView
					: inflater.inflate(movies ? R.layout.movie_item : R.layout.video_item, parent, false);
			bind(view, items.get(position));
			return view;
		}

		View row = convertView != null ? convertView : inflater.inflate(R.layout.video_item_row, parent, false);
		for (int i = 0; i < PER_ROW; i++) {
			View tile = row.findViewById(TILE_IDS[i]);
			final int index = position * PER_ROW + i;
			if (index >= size()) {
				tile.setVisibility(View.INVISIBLE);
				tile.setOnClickListener(null);
				tile.setClickable(false);
				continue;
			}
			tile.setVisibility(View.VISIBLE);
			bind(tile, items.get(index));
			final AdapterView<?> list = (AdapterView<?>) parent;
			tile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The selector moves tablet positions one on outside search results, so the
					// tile's index is handed over one less there.
					int clicked = selector.isSearchResult ? index : index - 1;
					selector.onItemClick(list, v, clicked, index);
				}
			});
		}
		return row;
	}

	private void bind(View view, ControllerItem item) {
		setText(view, R.id.video_item_title, item.getTitle());
		setText(view, R.id.video_item_duration,
				item.getDuration() > 0 ? Duration.format(item.getDuration(), false) : null);
		String when = item.getChannel() == null || item.getChannel().isShowRecency()
				? item.getRecency() : null;
		setText(view, R.id.video_item_date, when);
		String description = item.getDescription();
		setText(view, R.id.video_item_desc,
				description != null ? description.replaceAll("[\r\n]+", " ").trim() : null);

		ImageView image = (ImageView) view.findViewById(R.id.video_item_image);
		if (image == null) {
			return;
		}
		image.setImageResource(R.drawable.video_item_placeholder);
		// The selector fetches these ahead of scrolling.
		String url = item.getThumbnail();
		if (url != null) {
			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(url);
			if (BitmapUtils.isBitmapValid(bitmap)) {
				image.setImageBitmap(bitmap);
			} else {
				bh.registerBitmapObserver(selector, new BitmapObserver(image, new BitmapMeta(url), handler));
			}
		}
	}

	/**
	 * Empty values hide the view. VideoItemsAdapter fills its rows with it too.
	 */
	static void setText(View view, int id, String text) {
		TextView textView = (TextView) view.findViewById(id);
		if (textView == null) {
			return;
		}
		if (text == null || text.length() == 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}
}
