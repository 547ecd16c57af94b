package com.telmezo.ams.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.service.PhoneMedia;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.stubs.MediaStoreStandIn;
import com.telmezo.ams.ui.filter.Filter;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's own lists (the "My photos", "My videos" and "My music" channels): each filter lists
 * the media store's rows it stands for.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaListsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        MediaStoreStandIn.register();
    }

    @After
    public void tearDown() {
        // Only when a test got as far as starting sharing is there an instance to stop.
        if (SharingService.getInstance() != null) {
            SharingService.getInstance().stopSharing();
        }
    }

    @Test
    public void myPhotosListsThePicturesNewestFirst() throws Exception {
        // 0xFF, 0xD8 are the JPEG start-of-image marker bytes, so these two files pass as real
        // JPEGs.
        PhoneMedia.addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhoneMedia.file("DCIM/Camera/old.jpg", 0xFF, 0xD8), "date_added", 100);
        PhoneMedia.addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhoneMedia.file("DCIM/Camera/new.jpg", 0xFF, 0xD8), "date_added", 200);
        // named .jpg but no JPEG inside
        PhoneMedia.addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhoneMedia.file("Download/notes.jpg", 'a', 'b'), "date_added", 300);

        Selector photos = open("PhotoSelector");
        // Newest first by date_added: 200 before 100; notes.jpg, dated 300, would lead the list if
        // kept.
        assertEquals("[new.jpg, old.jpg]", shown(photos, R.id.selector_photo_items).toString());
    }

    @Test
    public void myVideosListsTheVideosNewestFirst() throws Exception {
        PhoneMedia.addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PhoneMedia.file("DCIM/Camera/party.mp4"), "date_added", 200);
        PhoneMedia.addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PhoneMedia.file("Movies/trip.mp4"), "date_added", 100);

        Selector videos = open("VideoSelector");
        // date_added 200 before 100 gives party.mp4 first, though it was added first too.
        assertEquals("[party.mp4, trip.mp4]", shown(videos, R.id.selector_items).toString());
    }

    @Test
    public void myMusicListsSongsByArtistAlbumAndGenre() throws Exception {
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri anthem = PhoneMedia.addRow(audio, PhoneMedia.file("Music/Rock/anthem.mp3"), "title", "Anthem", "artist", "The Band", "album", "Loud", "album_id", 1);
        Uri blue = PhoneMedia.addRow(audio, PhoneMedia.file("Music/Jazz/blue.mp3"), "title", "Blue in Green", "artist", "Miles", "album", "Kind", "album_id", 2);
        Uri cool = PhoneMedia.addRow(audio, PhoneMedia.file("Music/Jazz/cool.mp3"), "title", "Cool", "artist", "Miles", "album", "Kind", "album_id", 2);
        // is_music 0 marks a ringtone; none of the music lists below show "Ring".
        PhoneMedia.addRow(audio, PhoneMedia.file("Ringtones/ring.mp3"), "title", "Ring", "artist", "Phone", "is_music", 0);
        // Polka gets no songs, and the genres list shows only Jazz and Rock.
        genre("Jazz", blue, cool);
        genre("Polka");
        genre("Rock", anthem);

        Selector music = open("MusicSelector");
        // Miles has two songs but one entry.
        assertEquals("[Miles, The Band]", shown(music, R.id.selector_items).toString()); // the default filter: artists
        assertEquals("[Anthem, Blue in Green, Cool]", shown(tab(music, R.string.lstr_feed_audio_dir_all_music), R.id.selector_items).toString());
        // Albums come in the order Loud (album_id 1), Kind (album_id 2).
        assertEquals("[Loud, Kind]", shown(tab(music, R.string.lstr_feed_audio_dir_albums), R.id.selector_items).toString());
        assertEquals("[Jazz, Rock]", shown(tab(music, R.string.lstr_feed_audio_dir_genres), R.id.selector_items).toString());

        AbsListView list = music.findViewById(R.id.selector_items);
        // The genres tab is still active, so position 0 is Jazz, which lists its two songs.
        list.performItemClick(null, 0, 0);
        assertEquals("[Blue in Green, Cool]", shown(music, R.id.selector_items).toString());
    }

    private static void genre(String name, Uri... songs) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Genres.NAME, name);
        // The new genre's id is the last segment of the returned URI, and each song's audio id is
        // the last segment of its own row URI.
        Uri genre = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, row);
        for (Uri song : songs) {
            row = new ContentValues();
            row.put(MediaStore.Audio.Genres.Members.AUDIO_ID, Long.parseLong(song.getLastPathSegment()));
            RuntimeEnvironment.getApplication().getContentResolver().insert(
                    MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genre.getLastPathSegment())), row);
        }
    }

    /** Starts the app, then the channel's screen with the intent the home screen's channel grid sends. */
    public static Selector open(String selectorClass) throws Exception {
        // The channels exist only once sharing runs.
        PhoneMedia.startSharing();
        for (Channel channel : AmsApplication.getApplication().getSharingService().getChannels()) {
            if (selectorClass.equals(channel.getSelectorClass())) {
                // The selector class is looked up by name in this package; a missing class throws
                // ClassNotFoundException.
                Intent i = new Intent(RuntimeEnvironment.getApplication(), Class.forName("com.telmezo.ams.ui." + selectorClass));
                i.putExtra("com.telmezo.ams.channel", channel);
                i.putExtra("com.telmezo.ams.rootId", channel.getRootId());
                i.putExtra("com.telmezo.ams.channelTitle", channel.getTitle());
                i.putExtra("com.telmezo.ams.supportsSearch", channel.isSupportsSearch());
                // asSubclass fails at once if the class is not a Selector.
                return (Selector) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Selector.class), i)
                        .setup().get();
            }
        }
        // No channel declares that selector class.
        throw new AssertionError("no channel " + selectorClass);
    }

    /** Taps the filter tab with that title. */
    public static Selector tab(Selector selector, int title) {
        LinearLayout row = selector.findViewById(R.id.TableRow01);
        for (int i = 0; i < row.getChildCount(); i++) {
            View tab = row.getChildAt(i);
            // Each tab's tag holds its Filter, and the tab is matched by that filter's title.
            if (selector.getString(title).equals(((Filter) tab.getTag()).getTitle())) {
                tab.performClick();
                return selector;
            }
        }
        throw new AssertionError("no tab " + selector.getString(title));
    }

    /** Lets the active filter load, then the titles the list (or grid) shows. */
    public static List<String> shown(Selector selector, int listId) throws Exception {
        // At most 100 rounds of a main-looper idle and a 100 ms sleep, about 10 s, while the
        // active filter loads.
        for (int i = 0; i < 100 && selector.activeFilter.isLoading(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle, so results posted when the load ends reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView list = selector.findViewById(listId);
        // The list must be visible; a hidden list with old items would not count.
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ControllerItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
