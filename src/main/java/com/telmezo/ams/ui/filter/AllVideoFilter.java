/*
 * Local filter that browses from container "33". Its icon switches to the active variant only when
 * the filter is active and the screen is not extra-large.
 */
package com.telmezo.ams.ui.filter;

import android.app.Activity;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.util.StringUtil;

public class AllVideoFilter extends LocalContentFilter {

    public AllVideoFilter(Activity activity) {
        super(activity);
    }

    @Override
    public String getRootId() {
        // Fixed root id. getCurrentId falls back to it, and getId hashes it.
        return "33";
    }

    @Override
    public int getImageResource() {
        return isActive() && !AmsApplication.isXLarge() ? R.drawable.all_photos_active : R.drawable.all_photos;
    }

    @Override
    public String getTitle() {
        return StringUtil.getString(R.string.lstr_feed_video_dir_all_videos_title);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

}
