/*
 * Binds a list of SelectContentItem objects to rows inflated from ftug_content_item. Each row
 * shows the item's title, an optional description and an optional icon requested through
 * VolleySingleton. A tap on a row passes that row's item to the ContentClickListener given at
 * construction. The list is held by reference, so the adapter shows whatever the caller's list
 * holds when the view next asks for rows.
 */
package com.telmezo.ams.ftug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.util.VolleySingleton;

import java.util.ArrayList;

public class SelectContentAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<SelectContentItem> mItems;
	private LayoutInflater mInflater;
	private ContentClickListener mListener;
	
	public SelectContentAdapter(Context context, ArrayList<SelectContentItem> items, ContentClickListener listener) {
		mContext = context;
		mItems = items;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty, so no rows are requested.
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItems != null ? mItems.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a convertView may come from another position, so every view below
		// must be reset for the current item, not only filled in when a value is present.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.ftug_content_item, parent, false);
		}
		
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView description = (TextView) view.findViewById(R.id.description);
		
		final SelectContentItem item = (SelectContentItem) getItem(position);
		if (title != null) {
			title.setText(item.getTitle());
			title.setTypeface(AmsApplication.fontRegular);	
	    	title.getPaint().setSubpixelText(true);
		}
		
		if(description != null) {
			// Visibility is set in both branches because a recycled row may still hide or show the
			// description of the item it showed before.
			if (item.getDescription() == null) {
				description.setVisibility(View.GONE);
			} else {
				description.setVisibility(View.VISIBLE);
				description.setText(item.getDescription());
				description.setTypeface(AmsApplication.fontRegular);
				description.getPaint().setSubpixelText(true);
			}
		}
		
		if (icon != null) {
			String iconUrl = item.getIconUrl();
			if (iconUrl != null) {
				icon.setVisibility(View.VISIBLE);
				icon.setTag(iconUrl);
				VolleySingleton.getInstance(mContext).loadImage(iconUrl,
						Request.Priority.NORMAL, false, icon, 0, 0, false);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
		
		// A new listener is attached on every bind so that a recycled row reports the item now at
		// this position, not the one it was inflated for.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onContentClick(item);
			}
		});
		return view;
	}

}
