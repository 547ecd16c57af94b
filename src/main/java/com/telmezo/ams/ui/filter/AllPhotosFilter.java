/*
 * Local filter that browses from container "30" and shows the all-photos icon, using the active
 * variant only when the filter is active and the screen is not extra-large.
 */
package com.telmezo.ams.ui.filter;

import android.app.Activity;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.util.StringUtil;

public class AllPhotosFilter extends LocalContentFilter {

    public AllPhotosFilter(Activity activity) {
        super(activity);
    }

    @Override
    public String getRootId() {
        // Fixed root id. getCurrentId falls back to it, and getId hashes it.
        return "30";
    }

    @Override
    public int getImageResource() {
        return isActive() && !AmsApplication.isXLarge() ? R.drawable.all_photos_active : R.drawable.all_photos;
    }

    @Override
    public String getTitle() {
        return StringUtil.getString(R.string.lstr_feed_photo_dir_all_picutres_title);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

}
