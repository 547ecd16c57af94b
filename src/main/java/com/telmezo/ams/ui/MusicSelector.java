package com.telmezo.ams.ui;

import com.telmezo.ams.ui.filter.AllAudioFilter;
import com.telmezo.ams.ui.filter.AudioAlbumsFilter;
import com.telmezo.ams.ui.filter.AudioArtistsFilter;
import com.telmezo.ams.ui.filter.Filter;
import com.telmezo.ams.ui.filter.GenresFilter;

import java.util.LinkedList;
import java.util.List;

/**
 * The phone's music (the "My music" channel): all songs, artists, albums and genres of the media
 * server's audio directory, artists first shown.
 */
public class MusicSelector extends Selector {

    private List<Filter> filters;

    @Override
    protected void init() {
        // The filters must exist before the base init builds their tabs.
        filters = new LinkedList<Filter>();
        filters.add(new AllAudioFilter(this));
        filters.add(new AudioArtistsFilter(this));
        filters.add(new AudioAlbumsFilter(this));
        filters.add(new GenresFilter(this));

        super.init();
    }

    @Override
    protected List<Filter> getFilters() {
        return filters;
    }

    @Override
    protected String getContentType() {
        return "audio/*";
    }

    /**
     * Local files.
     */
    @Override
    protected int getSourceType() {
        return 1;
    }

    @Override
    protected boolean rootLevelIsOnLeft() {
        return false;
    }

    /**
     * Not used: the root level is not on the left.
     */
    @Override
    protected String getRootLevelInfo() {
        return null;
    }

    @Override
    protected String getLabel() {
        return getDisplayName();
    }
}
