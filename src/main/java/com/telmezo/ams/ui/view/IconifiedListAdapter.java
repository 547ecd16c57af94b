/*
 * Shows IconedListItem rows through ClickableListAdapter's holder hooks: createHolder finds the
 * icon and text views once per row view, and bindHolder fills them from the item.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.R;
import com.telmezo.ams.ui.IconedListItem;

import java.util.ArrayList;

public class IconifiedListAdapter extends ClickableListAdapter {

	public IconifiedListAdapter(Context context, int viewid, ArrayList<Object> objects) {
		super(context, viewid, objects);
	}

    @Override
	protected void bindHolder (ClickableListAdapter.ViewHolder holder)
    {
    	ItemViewHolder vh = (ItemViewHolder) holder;
		IconedListItem data = (IconedListItem) vh.data;

        vh.desc.setText(data.text);
        // Icon precedence: an image file at the icon path, then iconResId, then the default tv
        // drawable. The file is decoded on the thread doing the binding.
        if (data.icon != null)
        {
            vh.thumbnail.setImageBitmap(BitmapFactory.decodeFile(data.icon));
        }
        else if (data.iconResId != -1)
        {
        	vh.thumbnail.setImageResource(data.iconResId);
        }
        else
        {
        	// Default
        	vh.thumbnail.setImageResource(R.drawable.tv);
        }
    }


    @Override
    protected ClickableListAdapter.ViewHolder createHolder(View v) {
    	ImageView thumbnail = (ImageView) v.findViewById(R.id.item_icon);
    	TextView desc = (TextView) v.findViewById(R.id.item_display_name);
    	ClickableListAdapter.ViewHolder itemHolder = new ItemViewHolder(thumbnail, desc);
    	return itemHolder;
    }    


	/**
	 * Holds the two views so binding does not repeat findViewById.
	 */
	private static class ItemViewHolder extends ViewHolder {
        final ImageView thumbnail;
        final TextView desc;

        public ItemViewHolder (ImageView thumbnail, TextView desc) {
            this.thumbnail = thumbnail;
            this.desc = desc;
        }
    }
}
