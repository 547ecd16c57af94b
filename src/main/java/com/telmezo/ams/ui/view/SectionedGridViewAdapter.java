/*
 * Reads the sharing service's channels once, in the constructor, and groups them by group name in
 * the order each group first appears. Each group is cut into rows of at most ITEMS_PER_ROW.
 * getView fills a row layout with that many icon cells, shows the group name only on a group's
 * first row and hides unused cells. A tap on an icon runs openChannel, which checks the network
 * and the channel's country flag before starting a selector activity whose class name it builds
 * from the channel. The rows never change after construction.
 */
package com.telmezo.ams.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.util.NetworkUtil;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tablet channel home: channels grouped by group name, shown as rows of icons in a plain
 * list. The first row of a group shows the group name above its icons. A tap on an icon opens
 * the channel's selector screen (the XLarge variant of the class the channel names).
 */
public class SectionedGridViewAdapter extends BaseAdapter {

	private static final String TAG = "IMS:SectionedGridViewAdapter";
	/**
	 * Cells per row; getView inflates exactly this many cell views into each new row layout.
	 */
	static final int ITEMS_PER_ROW = 5;

	private final Activity activity;
	private final LayoutInflater inflater;
	private final int rowLayout;
	private final int headerTextId;
	private final int itemHolderId;
	/**
	 * Filled only by the constructor; a ListView position is an index into this list.
	 */
	private final List<Row> rows = new ArrayList<Row>();

	/** One list row: up to ITEMS_PER_ROW channels of a group. */
	private static class Row {
		final String groupName;
		/**
		 * True only for a group's first row, the one that shows the header.
		 */
		final boolean firstOfGroup;
		final List<Channel> channels = new ArrayList<Channel>(ITEMS_PER_ROW);

		Row(String groupName, boolean firstOfGroup) {
			this.groupName = groupName;
			this.firstOfGroup = firstOfGroup;
		}
	}

	public SectionedGridViewAdapter(Activity activity, LayoutInflater inflater, int rowLayout,
			int headerTextId, int itemHolderId) {
		this.activity = activity;
		this.inflater = inflater;
		this.rowLayout = rowLayout;
		this.headerTextId = headerTextId;
		this.itemHolderId = itemHolderId;

		// Groups keep the order in which their first channel comes.
		Map<String, List<Channel>> groups = new LinkedHashMap<String, List<Channel>>();
		// If the fetch throws, the groups gathered up to that point are kept and rows are built
		// from them. A null array gives no rows.
		try {
			Channel[] list = AmsApplication.getApplication().getSharingService().getChannels();
			if (list != null) {
				for (Channel channel : list) {
					if (channel == null) {
						continue;
					}
					String groupName = channel.getGroupName();
					// A null group name works as a key too, since LinkedHashMap accepts null.
					List<Channel> group = groups.get(groupName);
					if (group == null) {
						group = new ArrayList<Channel>();
						groups.put(groupName, group);
					}
					group.add(channel);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Channels could not be fetched", e);
		}

		for (Map.Entry<String, List<Channel>> entry : groups.entrySet()) {
			Row row = null;
			for (Channel channel : entry.getValue()) {
				// A new row starts at a group's first channel and whenever the current row is
				// full. Example: a group of 12 channels gives rows of 5, 5 and 2, and only the
				// first of them has firstOfGroup true.
				if (row == null || row.channels.size() == ITEMS_PER_ROW) {
					row = new Row(entry.getKey(), row == null);
					rows.add(row);
				}
				row.channels.add(channel);
			}
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	/**
	 * The channels of the row.
	 */
	@Override
	public Object getItem(int position) {
		return rows.get(position).channels;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions and the rows never change, so the ids stay stable.
		return true;
	}

	/**
	 * Rows are not selectable; only their icons react to taps.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Cells are added only when a row view is first inflated. A recycled view already holds
		// ITEMS_PER_ROW of them, so the loop below walks the holder's children.
		if (view == null) {
			view = inflater.inflate(rowLayout, parent, false);
			ViewGroup holder = (ViewGroup) view.findViewById(itemHolderId);
			for (int i = 0; i < ITEMS_PER_ROW; i++) {
				holder.addView(inflater.inflate(R.layout.grid_view_item, holder, false));
			}
		}
		Row row = rows.get(position);

		TextView header = (TextView) view.findViewById(headerTextId);
		// Layouts without a header view skip this step.
		if (header != null) {
			if (row.firstOfGroup) {
				header.setText(row.groupName);
				header.setVisibility(View.VISIBLE);
			} else {
				header.setVisibility(View.GONE);
			}
		}

		ViewGroup holder = (ViewGroup) view.findViewById(itemHolderId);
		for (int i = 0; i < holder.getChildCount(); i++) {
			View cell = holder.getChildAt(i);
			ImageView icon = (ImageView) cell.findViewById(R.id.grid_icon);
			if (i < row.channels.size()) {
				bindChannel(icon, row.channels.get(i));
				cell.setVisibility(View.VISIBLE);
			} else {
				// Clearing the listener leaves the hidden cell of a recycled row with no reference
				// to the channel it showed before.
				icon.setOnClickListener(null);
				// Keeps the cell's width so short rows stay aligned.
				cell.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	private void bindChannel(ImageView icon, final Channel channel) {
		// Ids -1 to -4 are the local channels and use app drawables. Any other id loads the
		// channel's icon URL, with channel_default shown until the observer delivers the image.
		// When the URL is null, no observer is registered.
		switch (channel.getChannelId()) {
		case -1:
			icon.setImageResource(R.drawable.picker_item_image);
			break;
		case -2:
			icon.setImageResource(R.drawable.picker_item_audio);
			break;
		case -3:
			icon.setImageResource(R.drawable.picker_item_video);
			break;
		case -4:
			icon.setImageResource(R.drawable.my_network);
			break;
		default:
			String imageUrl = channel.getIconUrl();
			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(imageUrl);
			if (BitmapUtils.isBitmapValid(bitmap)) {
				icon.setImageBitmap(bitmap);
			} else {
				icon.setImageResource(R.drawable.channel_default);
				if (imageUrl != null) {
					BitmapObserver observer = new BitmapObserver(icon, new BitmapMeta(imageUrl),
							new Handler());
					bh.registerBitmapObserver(activity, observer);
				}
			}
			break;
		}
		if (channel.getTitle() != null) {
			icon.setContentDescription(channel.getTitle());
		}
		// The listener is replaced on every bind, so a recycled icon opens the channel it shows
		// now.
		icon.setClickable(true);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChannel(v, channel);
			}
		});
	}

	/**
	 * Local channels (ids -1 to -4) open without a network; others need one and must be
	 * allowed in the user's country.
	 */
	private void openChannel(View v, Channel channel) {
		// Example: id -2 is local and skips the network check; ids 5 and -5 are not local.
		boolean local = channel.getChannelId() <= -1 && channel.getChannelId() >= -4;
		if (!local && !NetworkUtil.isOnline()) {
			showAlert(activity.getString(R.string.lstr_no_internet_connection));
			return;
		}
		// The country check runs after the network check, and it applies to local channels as
		// well.
		if (!channel.isAllowed()) {
			showAlert("This channel is not available in this country.");
			return;
		}
		String selectorClass = channel.getSelectorClass();
		if (selectorClass == null) {
			return;
		}
		// The new name is stored on the channel object itself, so later opens and the channel
		// extra below carry "RemoteSelectorV2".
		if (selectorClass.equals("RemoteSelector")) {
			selectorClass = "RemoteSelectorV2";
			channel.setSelectorClass(selectorClass);
		}
		String className;
		// Example: selector class "MusicSelector" gives
		// com.telmezo.ams.ui.xlarge.MusicSelectorXLarge on an extra-large screen and
		// com.telmezo.ams.ui.MusicSelector elsewhere.
		if (AmsApplication.isXLarge()) {
			className = "com.telmezo.ams.ui.xlarge." + selectorClass + "XLarge";
		} else {
			className = "com.telmezo.ams.ui." + selectorClass;
		}
		Intent i;
		try {
			i = new Intent(activity, Class.forName(className));
		} catch (ClassNotFoundException ex) {
			Log.w(TAG, "error: " + ex.getMessage());
			return;
		}
		// The channel always travels as an extra. The root id and title are added only when set,
		// and the search flag is always added.
		i.putExtra("com.telmezo.ams.channel", channel);
		if (channel.getRootId() != null) {
			i.putExtra("com.telmezo.ams.rootId", channel.getRootId());
		}
		if (channel.getTitle() != null) {
			i.putExtra("com.telmezo.ams.channelTitle", channel.getTitle());
		}
		i.putExtra("com.telmezo.ams.supportsSearch", channel.isSupportsSearch());
		activity.startActivityForResult(i, 0);
	}

	private void showAlert(String message) {
		// The dialog is not cancelable, so it closes only through its OK button.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.lstr_button_ok_title), null)
				.show();
	}
}
