/*
 * Lists three fixed rows describing the device for a contact-support screen: the handset model
 * from Build.MODEL, the Android release from Build.VERSION.RELEASE, and the app's version name
 * read through the PackageManager.
 */
package com.telmezo.ams.ui.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmezo.ams.R;

public class SupportPhoneDetailsListAdapter extends BaseAdapter {

    private Activity context;
    private LayoutInflater inflater;

    public SupportPhoneDetailsListAdapter(Activity c) {
        context = c;
        inflater = context.getLayoutInflater();
    }

    public int getCount() {
        return 3;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        View result;

        // A new row is inflated per call, so no text from an earlier row can carry over.
        result = inflater.inflate(R.layout.phone_details_item, null); 
            
        TextView label = (TextView) result.findViewById(R.id.label);
        TextView phoneDetails = (TextView) result.findViewById(R.id.phone_details);

        // Positions outside 0 to 2 fall to the default case and keep the inflated layout's text,
        // though getCount never yields them.
        switch(position) {
        case 0:
            label.setText(context.getString(R.string.lstr_contact_support_handset_label));
            phoneDetails.setText(Build.MODEL);
            break;
        case 1:
            label.setText(context.getString(R.string.lstr_contact_support_software_label));
            phoneDetails.setText(Build.VERSION.RELEASE);
            break;
        case 2:
            label.setText(context.getString(R.string.lstr_contact_support_app_version_label));
            try {
                // If the lookup throws NameNotFoundException, the exception is swallowed and the
                // details text stays as inflated, while the label is already set.
                phoneDetails.setText(context.getPackageManager().getPackageInfo("com.telmezo.ams", 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {}
            break;
        default:
            break;
        }
        return result;
    }

}
