/*
 * Feeds the sharing service's channels into grid cells. The constructor copies the channel array
 * once into channels; if loading fails the grid is simply empty. getView reuses cells through
 * ViewHolder. Reserved ids -1 to -4 get bundled drawables. Any other channel shows its cached
 * icon, or a placeholder while a BitmapObserver is registered to load the icon from its URL.
 */
package com.telmezo.ams.ui.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.ui.AmsActivity;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.LinkedList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	
	private List<Channel> channels;
	private LayoutInflater inflater;
	private AmsActivity context;
	
	public GridViewAdapter(AmsActivity context) {
		this.context = context;
		this.channels = new LinkedList<Channel>();
		try
		{
			Channel[] list = AmsApplication.getApplication().getSharingService().getChannels();
			for (Channel ch : list)
			{
				channels.add(ch);
			}
		}
		catch (Exception e)
		{
			Log.e("GridViewAdapter", "Could not load channels", e);
		}

		// Taken from the activity so inflated cells use its theme.
		this.inflater = context.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null rather than throwing when position is past the end.
		return channels!=null && channels.size()>position ? channels.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change if channels are reordered.
		return position;
	}

	public void close() {
		
	}
	
	@Override
	public View getView(int position, View view, ViewGroup group) {

		// Inflate and look up the ImageView only for a new cell; recycled cells keep their holder
		// in the tag, which saves a findViewById per bind.
		if (view == null) {
			view = inflater.inflate(R.layout.grid_view_item, null);
			ViewHolder holder = new ViewHolder();

			holder.gridIcon= (ImageView) view.findViewById(R.id.grid_icon);
			view.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		
		holder.channel = channels.get(position);
		// Every bind retags the ImageView, so a recycled cell carries the icon URL of the channel
		// it now shows.
		holder.gridIcon.setTag(holder.channel.getIconUrl());
		
		boolean resetOnError = false;
		// These reserved ids map to fixed bundled drawables and never start a network load.
		if (holder.channel.getChannelId()==-1)
		{
		    holder.gridIcon.setImageResource(R.drawable.picker_item_image);
		}
		else if (holder.channel.getChannelId()==-2)
		{
		    holder.gridIcon.setImageResource(R.drawable.picker_item_audio);
		}
		else if (holder.channel.getChannelId()==-3)
		{
		    holder.gridIcon.setImageResource(R.drawable.picker_item_video);
		}
		else if (holder.channel.getChannelId()==-4)
		{
		    holder.gridIcon.setImageResource(R.drawable.my_network);
		}
		else
		{
			// Use the cached bitmap or load it asynchronously
			String imageUrl = holder.channel.getIconUrl();
			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(imageUrl);
			// A valid cached bitmap is shown at once, with no observer.
			if (BitmapUtils.isBitmapValid(bitmap))
			{
				holder.gridIcon.setImageBitmap(bitmap);
			}
			else
			{
				// The placeholder stays up until the observer delivers; the new Handler binds to
				// the thread running getView.
				holder.gridIcon.setImageResource(R.drawable.channel_default);
				BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
				BitmapObserver bo = new BitmapObserver(holder.gridIcon, bitmapMeta, new Handler());
				bh.registerBitmapObserver(context, bo);
			}
		}
		
		if (resetOnError)
		{
			holder.gridIcon.setImageResource(R.drawable.channel_default);
		}
		
		return view;
	}
	
	/**
	 * Cached per cell in the view's tag; channel is public so other code can read the bound
	 * channel from a cell.
	 */
	public static class ViewHolder {
		public Channel channel;
		ImageView gridIcon;
	}
	
}
