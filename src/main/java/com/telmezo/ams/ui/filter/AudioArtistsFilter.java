/*
 * Local filter that browses from container "6" and shows the artist icon, using the active variant
 * only when the filter is active and the screen is not extra-large.
 */
package com.telmezo.ams.ui.filter;

import android.app.Activity;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.util.StringUtil;

public class AudioArtistsFilter extends LocalContentFilter {

    public AudioArtistsFilter(Activity activity) {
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
        return "6";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getImageResource()
     */
    @Override
    public int getImageResource() {
        return isActive() && !AmsApplication.isXLarge() ? R.drawable.artist_active : R.drawable.artist;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getTitle()
     */
    @Override
    public String getTitle() {
        return StringUtil.getString(R.string.lstr_feed_audio_dir_artists);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#isDefault()
     */
    @Override
    public boolean isDefault() {
        // Reports itself as the default, unlike the other local filters alongside it.
        return true;
    }

}
