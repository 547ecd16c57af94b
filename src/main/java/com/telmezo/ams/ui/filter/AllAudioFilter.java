/*
 * Local filter that browses from container "4" and shows the song icon, using the active variant
 * only when the filter is active and the screen is not extra-large.
 */
package com.telmezo.ams.ui.filter;

import android.app.Activity;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.util.StringUtil;

public class AllAudioFilter extends LocalContentFilter {

    public AllAudioFilter(Activity activity) {
        super(activity);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getRootId()
     */
    @Override
    public String getRootId() {
        // Fixed root container id. getCurrentId falls back to it, and LocalContentFilter hashes it
        // into getId.
        return "4";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getImageResource()
     */
    @Override
    public int getImageResource() {
        // Extra-large screens always get the plain icon, whether or not the filter is active.
        return isActive() && !AmsApplication.isXLarge() ? R.drawable.song_active : R.drawable.song;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getTitle()
     */
    @Override
    public String getTitle() {
        return StringUtil.getString(R.string.lstr_feed_audio_dir_all_music);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#isDefault()
     */
    @Override
    public boolean isDefault() {
        return false;
    }

}
