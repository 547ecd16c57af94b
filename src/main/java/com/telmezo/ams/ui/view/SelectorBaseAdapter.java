package com.telmezo.ams.ui.view;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.Selector;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.List;

/**
 * The items of a Selector's container (or its servers list) in the given row layout: an icon
 * (the item's thumbnail once it is loaded, a placeholder drawable until then) and the title, in
 * blue for the item last clicked in any selector. The list is the selector's own and is read on
 * every call, so what a filter adds shows after notifyDataSetChanged.
 */
public class SelectorBaseAdapter extends BaseAdapter {

	/** Title colour of the selected item, as the selector's active filter tab. */
	private static final int SELECTED_TEXT_COLOR = 0xFF15A6F9;

	private final Selector selector;
	private final LayoutInflater inflater;
	private final int rowLayout;
	private final List<?> data;
	private final int thumbResId;
	private final int folderThumbResId;
	private final Handler handler = new Handler();

	/**
	 * @param thumbResId placeholder of media items, -1 for none
	 * @param folderThumbResId icon of containers that have no picture, -1 for none
	 */
	public SelectorBaseAdapter(Selector ctx, int rowLayout, List<?> data, int thumbResId, int folderThumbResId) {
		this.selector = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.rowLayout = rowLayout;
		this.data = data;
		this.thumbResId = thumbResId;
		this.folderThumbResId = folderThumbResId;
	}

	/**
	 * Containers get the same placeholder as media items.
	 */
	public SelectorBaseAdapter(Selector ctx, int rowLayout, List<?> data, int thumbResId) {
		this(ctx, rowLayout, data, thumbResId, thumbResId);
	}

	public int getCount() {
		return data != null ? data.size() : 0;
	}

	public ControllerItem getItem(int position) {
		return (ControllerItem) data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowViews views;
		if (row == null || !(row.getTag() instanceof RowViews)) {
			row = inflater.inflate(rowLayout, parent, false);
			views = new RowViews(row);
			row.setTag(views);
		} else {
			views = (RowViews) row.getTag();
		}

		ControllerItem item = getItem(position);

		if (views.title != null) {
			String mediaType = item.getMediaType();
			// Grid tiles of pictures show only the picture.
			boolean pictureTile = rowLayout == R.layout.selector_image_item && !item.isContainer()
					&& mediaType != null && mediaType.startsWith("image");
			views.title.setText(item.getTitle());
			views.title.setVisibility(pictureTile ? View.GONE : View.VISIBLE);
			boolean selected = item.getNodeId() != null && item.getNodeId().equals(Selector.selectedItemNodeId);
			if (selected) {
				views.title.setTextColor(SELECTED_TEXT_COLOR);
			} else {
				views.title.setTextColor(views.titleColors);
			}
		}

		if (views.icon != null) {
			bindIcon(views.icon, item);
		}
		return row;
	}

	private void bindIcon(ImageView icon, ControllerItem item) {
		int placeholder = item.isContainer() ? folderThumbResId : thumbResId;
		if (placeholder != -1) {
			icon.setImageResource(placeholder);
		} else {
			icon.setImageDrawable(null);
		}

		String url = item.getThumbnail();
		if (url == null || url.length() == 0) {
			return;
		}
		BitmapHelper bh = BitmapHelper.getInstance();
		Bitmap bitmap = bh.getBitmap(url);
		if (BitmapUtils.isBitmapValid(bitmap)) {
			icon.setImageBitmap(bitmap);
		} else {
			// Local media are thumbnailed from the media store by their row id and type.
			BitmapMeta meta = new BitmapMeta(url);
			meta.setAndroidDbId(item.getDbId());
			meta.setMediaType(item.getMediaType());
			bh.registerBitmapObserver(selector, new BitmapObserver(icon, meta, handler));
		}
	}

	private static class RowViews {
		final ImageView icon;
		final TextView title;
		final ColorStateList titleColors;

		RowViews(View row) {
			icon = (ImageView) row.findViewById(R.id.item_icon);
			title = (TextView) row.findViewById(R.id.item_display_name);
			titleColors = title != null ? title.getTextColors() : null;
		}
	}
}
