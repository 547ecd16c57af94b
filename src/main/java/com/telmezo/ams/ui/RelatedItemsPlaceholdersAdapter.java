/*
 * Supplies five identical loading-placeholder rows for the related-items list, with no data behind
 * them. Each row is inflated once from the placeholder layout and sized by screen class: 335 dp
 * wide on extra-large screens and 200 dp otherwise. A recycled row is returned unchanged, because
 * every row looks the same.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.util.CommonUtil;

public class RelatedItemsPlaceholdersAdapter extends BaseAdapter {
    
    private LayoutInflater inflater;

    private Activity context;

    public RelatedItemsPlaceholdersAdapter(Activity context) {
        this.context = context;
        inflater = context.getLayoutInflater();
    }

    /**
     * The count is fixed, so the list always shows five placeholders whatever it later holds.
     */
    public int getCount() {
        return 5;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent without attaching gives the row layout params from the parent,
            // which the lines below read and resize.
            convertView = inflater.inflate(R.layout.related_placeholder, parent, false);

            ViewGroup.LayoutParams convertViewParams = (ViewGroup.LayoutParams) convertView.getLayoutParams();
            // The row and the icon get the same width, for example 200 dp at density 1.5 becomes
            // 300 pixels.
            convertViewParams.width =
                    (int) CommonUtil.convertDpToPixel(AmsApplication.isXLarge() ? 335 : 200, context);
            convertView.setLayoutParams(convertViewParams);
            
            ImageView placeholderIcon = (ImageView) convertView.findViewById(R.id.placeholder_icon);
            // The cast needs the icon's parent in the placeholder layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) placeholderIcon.getLayoutParams();
            params.width = (int) CommonUtil.convertDpToPixel(AmsApplication.isXLarge() ? 335 : 200, context);
            placeholderIcon.setLayoutParams(params);
            
            ImageView placeholderTextShort = (ImageView) convertView.findViewById(R.id.placeholder_text_short);
            params = (LinearLayout.LayoutParams) placeholderTextShort.getLayoutParams();
            params.width =
                    (int) CommonUtil.convertDpToPixel(AmsApplication.isXLarge() ? 110 : 70, context);          
            
            // These are raw pixels, not dp, so the gap looks narrower on denser screens.
            convertView.setPadding(5, 0, 0, 0);
        } 
        
       return convertView;
    }

}
