package com.telmezo.ams.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.R;

/**
 * Fixed list of share targets. Position 0 is Twitter, 1 is Facebook and 2 is e-mail; callers map
 * the clicked position to the action.
 */
public class ShareOptionsAdapter extends BaseAdapter {
    /**
     * Must equal the number of cases in getView's switch. Extra rows would fall to the default
     * case.
     */
    private static final int SHARE_OPTIONS_NUM = 3;
    
    private LayoutInflater mInflater;

    public ShareOptionsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return SHARE_OPTIONS_NUM;
    }

    public Object getItem(int position) {
        // There is no item object; options are identified by position only.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the row's layout params without
            // adding it to the list.
            convertView = mInflater.inflate(R.layout.share_dialog_item, parent, false);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.share_icon);
            holder.label = (TextView) convertView.findViewById(R.id.share_label);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        switch (position) {
        case 0:
            holder.icon.setImageResource(R.drawable.twitter);
            holder.label.setText("Twitter");
            break;
        case 1:
            holder.icon.setImageResource(R.drawable.f_logo);
            holder.label.setText("Facebook");
            break;
        case 2:
            holder.icon.setImageResource(android.R.drawable.sym_action_email);
            holder.label.setText("E-mail");
            break;
        // A recycled row reaching this case keeps its previous icon and label.
        default:
            break;
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView label;
    }
}
