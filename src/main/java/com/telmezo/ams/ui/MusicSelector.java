package com.telmezo.ams.ui;

import com.telmezo.ams.ui.filter.AllAudioFilter;
import com.telmezo.ams.ui.filter.AudioAlbumsFilter;
import com.telmezo.ams.ui.filter.AudioArtistsFilter;
import com.telmezo.ams.ui.filter.Filter;
import com.telmezo.ams.ui.filter.GenresFilter;

import java.util.List;

/**
 * The phone's music (the "My music" channel): all songs, artists, albums and genres of the media
 * server's audio directory, artists first shown.
 */
public class MusicSelector extends LocalMediaSelector {

    @Override
    protected void addFilters(List<Filter> filters) {
        filters.add(new AllAudioFilter(this));
        filters.add(new AudioArtistsFilter(this));
        filters.add(new AudioAlbumsFilter(this));
        filters.add(new GenresFilter(this));
    }

    @Override
    protected String getContentType() {
        return "audio/*";
    }
}
