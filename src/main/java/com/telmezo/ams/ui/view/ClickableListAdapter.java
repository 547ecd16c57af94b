package com.telmezo.ams.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter that inflates one row layout for every object and keeps the looked-up child
 * views of a row in a {@link ViewHolder}, so a recycled row is bound again without searching its
 * views. Subclasses make the holder of a new row and fill a holder with its object.
 */
public abstract class ClickableListAdapter extends BaseAdapter {

	/**
	 * The views of one row; data is the object the row shows at the moment.
	 */
	public static class ViewHolder {
		public Object data;
	}

	private final LayoutInflater inflater;
	private final int viewId;
	private final List<?> objects;

	/**
	 * @param viewId the row layout
	 * @param objects the rows' objects, one row each; read on every call, so changes show after
	 *            notifyDataSetChanged
	 */
	public ClickableListAdapter(Context context, int viewId, List<?> objects) {
		this.inflater = LayoutInflater.from(context);
		this.viewId = viewId;
		this.objects = objects;
	}

	/**
	 * Looks up the child views of a newly inflated row.
	 */
	protected abstract ViewHolder createHolder(View v);

	/**
	 * Shows holder.data in the holder's views.
	 */
	protected abstract void bindHolder(ViewHolder holder);

	public int getCount() {
		return objects != null ? objects.size() : 0;
	}

	public Object getItem(int position) {
		return objects.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null || !(view.getTag() instanceof ViewHolder)) {
			view = inflater.inflate(viewId, parent, false);
			holder = createHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.data = getItem(position);
		bindHolder(holder);
		return view;
	}
}
