/*
 * Shows the application's channels as a sectioned grid inside a list. The constructor groups the
 * channels by group name and flattens them into a table of three-cell rows. Each group gets a
 * header row holding its name and a show-more flag, followed by rows of up to three channels.
 * getCount sizes that table, getItemViewType and getView read its rows, and getView binds headers
 * and icon rows to recycled views tagged with their row type. Clicks go to the hosting activity,
 * which must implement ChannelListListener.
 */
package com.telmezo.ams.ui.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.ChannelGroup;
import com.telmezo.ams.ui.expandlist.ChannelListListener;
import com.telmezo.ams.ui.expandlist.ExpandListGroup;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.VolleySingleton;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomSectionedGridAdapter extends BaseAdapter {
	

	/**
	 * Row types; the value is also stored as the tag of each inflated row view so recycled views
	 * can be matched.
	 */
	private static final int ITEM_TYPE_SEPARATOR = 0;
	private static final int ITEM_TYPE_CHANNEL = 1;
	private static final int VIEW_ITEM_TYPE_COUNT = 2;
	/**
	 * Cells per row. It sets both the width of the table and the number of image slots filled in a
	 * channel row.
	 */
	private final int ITEMS_PER_ROW = 3;

	private final int mTenDPinPx;
	private final int mTwoDPinPx;

	private Activity mContext;
	private LayoutInflater mInflater;
	private ChannelListListener mListener;

	/**
	 * One entry per list row, each of ITEMS_PER_ROW cells. A header row is [name, Boolean
	 * show-more, null]; a channel row holds Channel objects, with null in unused trailing cells.
	 */
	private Object[][] objects;
	private HashMap<String, ExpandListGroup> mGroups; // <Name, Channels>
	/**
	 * Group names in the order they were first seen, which sets the order of the sections; mGroups
	 * alone would not keep that order.
	 */
	private ArrayList<String> mGroupNames;

	/**
	 * This caches the row count for this instance. The constructor resets it so
	 * getCount recomputes for this instance.
	 */
	private int mViewCount = 0;

	/**
	 * Groups the channels by group name and lays them out as rows: one header
	 * row per group followed by rows of up to three channels.
	 */
	public CustomSectionedGridAdapter(Activity context) {
		mViewCount = 0;
		mContext = context;
		// Throws ClassCastException unless the activity implements ChannelListListener.
		mListener = (ChannelListListener) mContext;
		mInflater = LayoutInflater.from(mContext);

		mTenDPinPx = (int) CommonUtil.convertDpToPixel(10, mContext);
		mTwoDPinPx = (int) CommonUtil.convertDpToPixel(2, mContext);

		// Any exception is swallowed. If it happens before mGroupNames exists, getCount reports
		// zero rows.
		try {

			Channel[] list = AmsApplication.getApplication()
					.getSharingService().getContentManager().getChannels();

			mGroups = new HashMap<String, ExpandListGroup>();
			mGroupNames = new ArrayList<String>();
			
			// A group entry is created only together with its first channel, so no group is ever
			// empty.
			for (Channel channel : list) {
				String groupName = channel.getGroupName();

				if (!mGroups.containsKey(groupName)) {
					ExpandListGroup g = new ExpandListGroup(groupName);
					g.add(channel);
					mGroups.put(groupName, g);
				} else {
					ExpandListGroup g = mGroups.get(groupName);
					g.add(channel);
				}
				
				if (!mGroupNames.contains(groupName)) {
					mGroupNames.add(groupName);
				}
			}

			// getCount must run only after grouping, because it caches its result.
			// Array.newInstance with these dimensions yields an Object[getCount()][3] table.
			int[] dimensions = { getCount(), ITEMS_PER_ROW };
			objects = (Object[][]) Array.newInstance(Object.class, dimensions);

			int i = 0, r = 0;

			for (String groupName : mGroupNames) {

				ChannelGroup group = AmsApplication.getApplication()
						.getSharingService().getChannelGroupByTitle(groupName);
				ArrayList<Channel> groupChannels = mGroups.get(groupName)
						.getChannels();
				objects[r][0] = groupName;
				// The show-more link appears only if the service knows a group with this title and
				// that group allows it.
				boolean channelsAvailable = (group == null) ? false : group
						.isShowMore();
				objects[r][1] = channelsAvailable;
				objects[r][2] = null;
				r++;

				// Example: a group of four channels puts three channels in the row after its
				// header and one in the next row. After the group, r moves past that partly filled
				// row.
				for (Channel channel : groupChannels) {
					if (i > ITEMS_PER_ROW - 1) {
						r++;
						i = 0;
					}

					objects[r][i++] = channel;
				}
				r++;
				i = 0;
			}

		} catch (Exception e) {

		}
	}

	/**
	 * The number of rows: one header per group plus its channel rows.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {

		// Zero also means "not computed", so an empty list is recounted on each call.
		if (mViewCount == 0) {

			if (mGroupNames == null)
				return mViewCount;

			int i = mViewCount;

			for (Map.Entry<String, ExpandListGroup> entry : mGroups.entrySet()) {
				i++;
				ExpandListGroup group = entry.getValue();
				ArrayList<Channel> groupChannels = group.getChannels();
				int cnt = groupChannels.size();
				// Rounds up, so each group takes one header row plus ceil(n/3) rows. With n = 4
				// that is 1 + 2 = 3 rows.
				int feeds = cnt / ITEMS_PER_ROW;
				if (cnt % ITEMS_PER_ROW != 0)
					feeds++;
				i += feeds;
			}
			mViewCount = i;
		}

		return mViewCount;
	}

	/**
	 * Return the row at the specified position in our object array.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object[] getItem(int position) {
		return objects[position];
	}

	/**
	 * Rows have no individual ids.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * We have two view types, section header and normal item.
	 * 
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	public int getViewTypeCount() {
		return VIEW_ITEM_TYPE_COUNT;
	}

	/**
	 * Get the type of view that will be created by getView() for the specified
	 * item.
	 * 
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	public int getItemViewType(int position) {
		Object[] row = objects[position];
		// Header rows are the ones whose first cell is a String. Channel rows always have a
		// channel in their first cell.
		return (row[0] == null || row[0] instanceof String) ? ITEM_TYPE_SEPARATOR
				: ITEM_TYPE_CHANNEL;
	}

	public boolean isEnabled(int position) {
		// Headers are disabled so the list does not treat them as selectable items; clicks inside
		// them go through their own listeners.
		return getItemViewType(position) == ITEM_TYPE_SEPARATOR ? false : true;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Return a group header view or a row of channel icons.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Object[] row = getItem(position);

		int type = (row[0] instanceof String) ? ITEM_TYPE_SEPARATOR
				: ITEM_TYPE_CHANNEL;

		View v = null;
		if (convertView != null) {
			// A recycled view is reused only if its tag shows the same row type, because headers
			// and channel rows inflate different layouts.
			if (((Integer) convertView.getTag()).intValue() == ITEM_TYPE_SEPARATOR
					&& type == ITEM_TYPE_SEPARATOR)
				v = convertView;
			if (((Integer) convertView.getTag()).intValue() == ITEM_TYPE_CHANNEL
					&& type == ITEM_TYPE_CHANNEL) {
				v = convertView;

				for (int i = 0; i < ITEMS_PER_ROW; i++) {
					ImageView tv = (ImageView) ((ViewGroup) v)
							.getChildAt(i % ITEMS_PER_ROW);
					// The image tags are cleared on reuse so a slot keeps no icon URL from the row
					// it showed before.
					tv.setTag(null);
				}
			}
		}

		// If we could not reuse a view, inflate one now.
		if (v == null) {
			int lay = (type == ITEM_TYPE_SEPARATOR) ? R.layout.channel_group_header
					: R.layout.channel_row;
			v = mInflater.inflate(lay, parent, false);
			v.setTag(Integer.valueOf((type == ITEM_TYPE_SEPARATOR) ? ITEM_TYPE_SEPARATOR
					: ITEM_TYPE_CHANNEL));
		}

		if (type == ITEM_TYPE_SEPARATOR) {
			// This is a separator. Set the contents of the title and
			// return the view as-is.
			TextView tv = (TextView) v.findViewById(R.id.grid_row_header);
			tv.setText((String) row[0]);
			tv.setTypeface(AmsApplication.fontRegular);
			tv.getPaint().setSubpixelText(true);

			TextView tvShowMore = (TextView) v
					.findViewById(R.id.grid_row_header_show_more);
			boolean isShowMore = (Boolean) row[1];
			if (isShowMore) {
				tvShowMore.setVisibility(View.VISIBLE);
				tvShowMore.setTypeface(AmsApplication.fontRegular);
				tvShowMore.getPaint().setSubpixelText(true);

				tvShowMore.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The group is looked up again by title when clicked, and the listener is
						// called only while the device is online.
						if (NetworkUtil.isOnline()) {
							String groupName = (String) row[0];
							ChannelGroup group = AmsApplication
									.getApplication().getSharingService()
									.getChannelGroupByTitle(groupName);
							mListener.onChannelGroupClick(group);
						}
					}
				});
			} else {
				tvShowMore.setVisibility(View.GONE);
			}
			return v;
		} else {

			for (int i = 0; i < ITEMS_PER_ROW; i++) {
				ImageView tv = (ImageView) ((ViewGroup) v).getChildAt(i
						% ITEMS_PER_ROW);
				// Every slot is first hidden and unhooked. In a short row (for example one
				// channel), the slots with null cells then stay invisible and do nothing when
				// tapped.
				tv.setVisibility(View.INVISIBLE);
				tv.setOnClickListener(null);
				final Channel channel = (Channel) row[i];
				if (channel != null) {
					tv.setTag(channel.getIconUrl());
					VolleySingleton.getInstance(mContext).loadImage(channel.getIconUrl(),
							Request.Priority.IMMEDIATE, true, tv,
							R.drawable.channel_default2, 0, true);
					tv.setVisibility(View.VISIBLE);
					tv.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// isNetworkNeeded is true when offline, so a channel click is
							// delivered only while online.
							if (!isNetworkNeeded(channel)) {
								mListener.onChannelClick(channel);
							}
						}
					});
				}
			}

			// The last channel row of each section gets 2dp of extra bottom padding before the
			// next header or the end of the list.
			if (isLastChild(position)) {
				v.setPadding(mTenDPinPx, 0, mTenDPinPx, mTwoDPinPx);
			} else {
				v.setPadding(mTenDPinPx, 0, mTenDPinPx, 0);
			}
			return v;
		}
	}

	private boolean isNetworkNeeded(Channel channel) {
		boolean flag = !NetworkUtil.isOnline();
		return flag;
	}

	private boolean isLastChild(int position) {
		boolean isLastChild = false;

		int viewCount = getCount();

		// A row is last in its section if it is the final row, or if the row after it is a header,
		// which starts with a String.
		if (position + 1 >= viewCount) {
			isLastChild = true;
		} else {
			if (getItem(position + 1)[0] instanceof String) {
				isLastChild = true;
			}
		}

		return isLastChild;
	}
}
