/*
 * Binds a list of IconedListItem rows into the given row layout for a device list. Each row shows
 * the item's text in white, or black after setLightTheme(true), an icon picked from a fixed order
 * of sources, and a selection mark when the layout has one. setItems and setLightTheme both end in
 * notifyDataSetChanged, so rows already on screen rebind. A null list is replaced by an empty one.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.IconedListItem;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the device panel: the device's icon (a drawable, or the icon the device serves), its
 * name, and a mark on the selected one.
 */
public class RenderersAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	private final int rowLayout;
	private List<IconedListItem> items;
	private boolean lightTheme;

	public RenderersAdapter(Context context, int rowLayout, List<IconedListItem> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.rowLayout = rowLayout;
		this.items = items != null ? items : new ArrayList<IconedListItem>();
	}

	public void setItems(List<IconedListItem> items) {
		this.items = items != null ? items : new ArrayList<IconedListItem>();
		notifyDataSetChanged();
	}

	/**
	 * Dark text for the light panel of the tablet dialogs.
	 */
	public void setLightTheme(boolean lightTheme) {
		this.lightTheme = lightTheme;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public IconedListItem getItem(int position) {
		// Positions out of range give null instead of throwing; getItemId then falls back to the
		// position itself, e.g. 3.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public long getItemId(int position) {
		IconedListItem item = getItem(position);
		return item != null ? item.id : position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so each field below is set on every call, the colour
		// and the mark included, or a row would keep the previous item's look.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		IconedListItem item = items.get(position);

		TextView name = (TextView) row.findViewById(R.id.device_display_name);
		name.setText(item.text);
		name.setTextColor(lightTheme ? Color.BLACK : Color.WHITE);

		ImageView icon = (ImageView) row.findViewById(R.id.device_icon);
		// A resource id other than -1 wins. Otherwise a bitmap BitmapHelper already holds for the
		// icon reference is shown at once. With no icon reference at all, the TV drawable is used.
		if (item.iconResId != -1) {
			icon.setImageResource(item.iconResId);
		} else if (item.icon != null) {
			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(item.icon);
			if (BitmapUtils.isBitmapValid(bitmap)) {
				icon.setImageBitmap(bitmap);
			} else {
				// The TV drawable stays until the observer, given a Handler made on this thread,
				// delivers the bitmap to this ImageView.
				icon.setImageResource(R.drawable.icon_disc_tv);
				BitmapObserver observer = new BitmapObserver(icon, new BitmapMeta(item.icon), new Handler());
				bh.registerBitmapObserver(context, observer);
			}
		} else {
			icon.setImageResource(R.drawable.icon_disc_tv);
		}

		View mark = row.findViewById(R.id.device_selected);
		// Layouts without a device_selected view show no mark; INVISIBLE keeps its space so names
		// stay aligned.
		if (mark != null) {
			mark.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
		}
		return row;
	}
}
