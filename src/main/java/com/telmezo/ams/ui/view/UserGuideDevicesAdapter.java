/*
 * Binds a list of devices to rows showing each one's friendly name, an icon, and a checkbox image.
 * The checkbox marks the device whose UDN equals the one held statically by
 * DeviceSelectorActivity. The icon comes from a resource id when one is set. Otherwise it comes
 * from an image URL, via BitmapHelper's cache or an observer registration, and failing both it is
 * a default TV drawable.
 */
package com.telmezo.ams.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.R;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.ui.DeviceSelectorActivity;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.List;

public class UserGuideDevicesAdapter extends BaseAdapter {


    List<ParcelableDevice> items;
    Activity context;

    public UserGuideDevicesAdapter(Activity context, List<ParcelableDevice> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        View result = convertView;

        // Recycled rows are reused, which is why every branch below sets both the icon and the
        // checkbox visibility; without that, a row could keep the image or check mark of the
        // device it showed before.
        if (result == null) {
            result = context.getLayoutInflater().inflate(R.layout.userguide_listview_item, null);
        }
            
        ParcelableDevice device = items.get(position);

        TextView tv = (TextView) result.findViewById(R.id.device_listview_item);
        tv.setText(device.getFriendlyName());
        ImageView icon = (ImageView) result.findViewById(R.id.device_icon);

        // An icon resource id of -1 means none is set.
        if(device.getIconResId() != -1) {
            icon.setImageResource(device.getIconResId());
        } else if(device.getIcon() != null) {
            String imageUrl = device.getIcon();
            BitmapHelper bh = BitmapHelper.getInstance();
            Bitmap bitmap = bh.getBitmap(imageUrl);
            if (BitmapUtils.isBitmapValid(bitmap)) {
                icon.setImageBitmap(bitmap);
            } else {
                // On a cache miss, the ImageView, the URL metadata and a Handler bound to the
                // calling thread go into an observer registered with BitmapHelper.
                BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                BitmapObserver observer = new BitmapObserver(icon, bitmapMeta, new Handler());  
                bh.registerBitmapObserver(context, observer);
            }
        } else {
            icon.setImageResource(R.drawable.tv);
        }

        ImageView imageView = (ImageView) result.findViewById(R.id.device_checkbox);
        if(DeviceSelectorActivity.udn != null && DeviceSelectorActivity.udn.equals(device.getUdn())) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }


        return result;
    }

    public void setItems(List<ParcelableDevice> items) {
        // Observers are not notified here, so the list shows the new items only after
        // notifyDataSetChanged is called.
        this.items = items;
    }
}
