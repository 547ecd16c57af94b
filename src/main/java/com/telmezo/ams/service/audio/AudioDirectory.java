/*
 * Builds a browsable music tree for a content directory from the device's media store. updateDir
 * first reads every music row into a song list (initialize), then fills five fixed containers (all
 * music "4", genres "5", artists "6", albums "7", folders "F"), each turning songs into nodes
 * through addSong and createAudioFileItem. During a build, a cache keyed by media store id makes a
 * song listed in several views one shared node, and an album map keeps each cover lookup to one
 * query. Both maps and the song list are dropped when the build ends. update only adds two "Now
 * playing" containers to the parent node, and updateDir is skipped while updated stays true.
 */
package com.telmezo.ams.service.audio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ItemNodeUpdater;
import com.telmezo.ams.upnp.av.server.Directory;
import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.item.FileItemNode;
import com.telmezo.ams.upnp.av.server.service.ContentDirectory;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.StringUtil;

import org.cybergarage.xml.Attribute;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Directory containing all music on device: All music ("4"), Genres ("5"), Artists ("6"),
 * Albums ("7") and Folders ("F").
 *
 */
public class AudioDirectory extends Directory {

    /**
     * UPnP class given to every song node, and the class the content directory uses to pick a
     * file's format.
     */
    private static final String MEDIA_CLASS = "object.item.audioItem.musicTrack";

    /**
     * Filled by initialize() and dropped again at the end of updateDir().
     */
    private List<Song> songs = null;
    /**
     * Keyed by media store album id and filled by getAlbum. It is non-null only between initialize
     * and the end of updateDir, so getAlbum must not run outside a build.
     */
    private Map<Long, Album> albums = null;

    /**
     * Maps a song's database id to its node, so a song listed in several views is one node.
     */
    private Map<Long, FileItemNode> cache;
    /**
     * True after a full build; a new build runs only after setUpdated(false).
     */
    private boolean updated = false;

    public AudioDirectory(String name) {
        super(name);
    }

    /**
     * Creates the "Now playing" containers for music ("35") and for the pictures shown with
     * it ("49") in the parent node.
     */
    public boolean update() {
        // These go into the parent node, not into this directory, so they sit beside it.
        createNowPlayingDir("35");
        createNowPlayingDir("49");
        return true;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Builds the tree from the media store, once until setUpdated(false) is called.
     */
    public synchronized boolean updateDir() {
        // Old nodes are removed first so a rebuild does not append duplicates. initialize must run
        // before the create methods, since they read songs, albums and cache.
        if (!updated) {
            removeAllContentNodes();
            initialize();
            createAllMusicDir();
            createGenresDir();
            createArtistsDir();
            createAlbumsDir();
            createFoldersDir();

            // Nodes already added keep their data; only the build-time lists and maps are
            // released.
            cache = null;
            songs = null;
            albums = null;

            updated = true;
        }
        return true;
    }

    private void createNowPlayingDir(String id) {
        ContainerNode nowPlayingNode = new ContainerNode();
        nowPlayingNode.setTitle(StringUtil.getString(R.string.lstr_now_playing_title));
        nowPlayingNode.setID(id);
        nowPlayingNode.setUPnPClass("object.container.storageFolder");
        ((ContainerNode) getParentNode()).addContentNode(nowPlayingNode);
    }

    /**
     * Adds the container directly under this directory and returns it for the caller to fill.
     */
    private ContainerNode createDir(String id, int titleResId) {
        ContainerNode node = new ContainerNode();
        node.setTitle(StringUtil.getString(titleResId));
        node.setID(id);
        node.setUPnPClass("object.container.storageFolder");
        addContentNode(node);
        return node;
    }

    private void createAllMusicDir() {
        // Songs come in title order, because initialize sorts its query by title.
        ContainerNode allNode = createDir("4", R.string.lstr_feed_audio_dir_all_music);
        for (Song song : songs) {
            addSong(allNode, song);
        }
    }

    /**
     * One container per genre of the media store, with the songs the store files under it.
     */
    private void createGenresDir() {
        ContainerNode genresNode = createDir("5", R.string.lstr_feed_audio_dir_genres);
        ContentResolver cr = AmsApplication.getApplication().getContentResolver();
        Cursor c = null;
        try {
            // Sorted by name, so genre containers appear alphabetically.
            c = cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }, null, null,
                    MediaStore.Audio.Genres.NAME);
            // With no cursor or no rows, the Genres container stays present but empty.
            if (c == null || !c.moveToFirst()) {
                return;
            }
            // Genre members give only audio ids; this index resolves them to songs. Members
            // missing from songs (not music, or no file) are skipped.
            Map<Long, Song> songsById = new HashMap<Long, Song>();
            for (Song song : songs) {
                songsById.put(song.id, song);
            }
            do {
                long genreId = c.getLong(0);
                String genre = c.getString(1);
                // In a do-while loop, continue jumps to c.moveToNext(), so a blank-named genre is
                // skipped without ending the loop.
                if (genre == null || genre.trim().length() == 0) {
                    continue;
                }
                ContainerNode genreNode = new ContainerNode();
                genreNode.setTitle(genre);
                genreNode.setUPnPClass("object.container.genre.musicGenre");
                // An md5 of a fixed prefix plus the genre id, so the id stays stable across
                // rebuilds as long as the store keeps the genre id.
                genreNode.setID(StringUtil.md5("audio/genre/" + genreId));
                for (long songId : getGenreMembers(cr, genreId)) {
                    Song song = songsById.get(songId);
                    if (song != null) {
                        addSong(genreNode, song);
                    }
                }
                // A genre whose members all fail to become nodes is left out.
                if (genreNode.getNNodes() > 0) {
                    genresNode.addContentNode(genreNode);
                }
            } while (c.moveToNext());
        } catch (Exception e) {
            // no genres
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static List<Long> getGenreMembers(ContentResolver cr, long genreId) {
        List<Long> result = new ArrayList<Long>();
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        // A null cursor yields an empty member list.
        Cursor c = cr.query(uri, new String[] { MediaStore.Audio.Genres.Members.AUDIO_ID }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    result.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    private void createArtistsDir() {
        ContainerNode artistsNode = createDir("6", R.string.lstr_feed_audio_dir_artists);
        // Case-insensitive and sorted: "ABBA" and "Abba" fall into one container. group only puts
        // a key when it is absent, so the first spelling seen is the title.
        Map<String, List<Song>> byArtist = new TreeMap<String, List<Song>>(String.CASE_INSENSITIVE_ORDER);
        for (Song song : songs) {
            if (song.artist != null) {
                group(byArtist, song.artist, song);
            }
        }
        for (Map.Entry<String, List<Song>> entry : byArtist.entrySet()) {
            ContainerNode artistNode = new ContainerNode();
            artistNode.setTitle(entry.getKey());
            artistNode.setUPnPClass("object.container.person.musicArtist");
            // The id derives from the first-seen spelling, the same string as the title.
            artistNode.setID(StringUtil.md5("audio/artist/" + entry.getKey()));
            for (Song song : entry.getValue()) {
                addSong(artistNode, song);
            }
            artistsNode.addContentNode(artistNode);
        }
    }

    private void createAlbumsDir() {
        ContainerNode albumsNode = createDir("7", R.string.lstr_feed_audio_dir_albums);
        // Insertion order keeps albums in the order of their first song, which follows song title
        // order.
        Map<Long, List<Song>> byAlbum = new LinkedHashMap<Long, List<Song>>();
        for (Song song : songs) {
            // Grouping is by album id, but songs with no album name are left out of the Albums
            // view.
            if (song.album != null) {
                group(byAlbum, song.albumId, song);
            }
        }
        for (Map.Entry<Long, List<Song>> entry : byAlbum.entrySet()) {
            ContainerNode albumNode = new ContainerNode();
            // named by its first song
            albumNode.setTitle(entry.getValue().get(0).album);
            albumNode.setUPnPClass("object.container.album.musicAlbum");
            // Hashed from the album id, not the name, so two albums with the same name stay apart.
            albumNode.setID(StringUtil.md5("audio/album/" + entry.getKey()));
            // The album's cover is the container's thumbnail
            albumNode.setTag(getAlbum(entry.getKey()));
            for (Song song : entry.getValue()) {
                addSong(albumNode, song);
            }
            albumsNode.addContentNode(albumNode);
        }
    }

    private void createFoldersDir() {
        ContainerNode foldersNode = createDir("F", R.string.lstr_feed_audio_dir_folders);
        Map<String, List<Song>> byFolder = new LinkedHashMap<String, List<Song>>();
        for (Song song : songs) {
            // Groups by the file's parent folder. For example, "/sdcard/Music/a.mp3" goes under
            // "/sdcard/Music", titled "Music". Same-named folders in different places get the same
            // title but different ids.
            File parent = new File(song.path).getParentFile();
            if (parent != null) {
                group(byFolder, parent.getAbsolutePath(), song);
            }
        }
        for (Map.Entry<String, List<Song>> entry : byFolder.entrySet()) {
            ContainerNode folderNode = new ContainerNode();
            folderNode.setTitle(new File(entry.getKey()).getName());
            folderNode.setUPnPClass("object.container.storageFolder");
            folderNode.setID(StringUtil.md5("audio/folder/" + entry.getKey()));
            for (Song song : entry.getValue()) {
                addSong(folderNode, song);
            }
            foldersNode.addContentNode(folderNode);
        }
    }

    /**
     * Appends the song to the key's list, creating the list on first use; each list keeps the
     * order of songs.
     */
    private static <K> void group(Map<K, List<Song>> map, K key, Song song) {
        List<Song> list = map.get(key);
        if (list == null) {
            list = new ArrayList<Song>();
            map.put(key, list);
        }
        list.add(song);
    }

    private void addSong(ContainerNode parent, Song song) {
        FileItemNode songNode = createAudioFileItem(song);
        // An unusable file is left out of this container only.
        if (songNode != null) {
            parent.addContentNode(songNode);
        }
    }

    /**
     * @return The FileItemNode for the given song, or null if the file is unusable
     */
    private FileItemNode createAudioFileItem(Song song) {
        // A cache hit returns the same node object, so one song in several views shares one node
        // and one id.
        if (cache != null && cache.get(song.id) != null) {
            return cache.get(song.id);
        }
        File file = new File(song.path);
        // Missing, empty or directory paths give null. Null is not cached, so every view checks
        // the file again.
        if (!file.exists() || file.length() == 0 || file.isDirectory()) {
            return null;
        }
        ContentDirectory cd = getContentDirectory();
        // Null means the content directory has no format for this file, and the song is dropped.
        Format format = cd.getFormat(file, MEDIA_CLASS);
        if (format == null) {
            return null;
        }

        FileItemNode songNode = new FileItemNode();
        songNode.setFile(file);
        songNode.setFormat(format);
        songNode.setDbId(song.id);
        // The id is an md5 of the absolute path, independent of the media store id.
        songNode.setID(StringUtil.md5(file.getAbsolutePath()));
        songNode.setTitle(song.title);
        songNode.setUPnPClass(MEDIA_CLASS);
        if (song.artist != null) {
            songNode.setProperty("upnp:artist", song.artist);
            songNode.setProperty("dc:creator", song.artist);
        }
        if (song.album != null) {
            songNode.setProperty("upnp:album", song.album);
        }

        Vector<Attribute> attributes = new Vector<Attribute>();
        attributes.add(new Attribute("size", Long.toString(file.length())));
        if (song.duration > 0) {
            // The store gives milliseconds; integer division drops the fraction. For example,
            // 215300 ms becomes 215 s.
            attributes.add(new Attribute("duration", Duration.format((int) (song.duration / 1000))));
        }
        // Size and duration become attributes of the node's protocol info.
        ItemNodeUpdater.updateProtocolInfo(songNode, cd, attributes);

        // Album art: the album's cover through the thumbnail export, else the default art
        Album album = getAlbum(song.albumId);
        if (album.getAlbumArt() != null) {
            // Served through the thumbnail export under the node id plus ".jpg".
            songNode.setProperty("upnp:albumArtURI", cd.getContentExportTNURL(songNode.getID() + ".jpg"));
            songNode.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", "JPEG_TN");
        } else {
            songNode.setProperty("upnp:albumArtURI", getDefaultAudioAlbumArtURI(cd));
            songNode.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", getDefaultAudioIconProfileId());
        }

        Audio audio = new Audio();
        audio.setArtist(song.artist);
        audio.setAlbumObj(album);
        songNode.setTag(audio);

        // Outside a build the cache is null and nothing is stored.
        if (cache != null) {
            cache.put(song.id, songNode);
        }
        return songNode;
    }

    /**
     * The album with its cover path from the media store, read once per album.
     */
    private Album getAlbum(long albumId) {
        // Songs whose album id column was absent keep albumId 0 and share one entry.
        Album album = albums.get(albumId);
        if (album == null) {
            album = new Album();
            Cursor c = null;
            try {
                c = AmsApplication.getApplication().getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Albums.ALBUM_ART },
                        MediaStore.Audio.Albums._ID + " = ?", new String[] { String.valueOf(albumId) }, null);
                // A cover path is kept only if the file exists; otherwise albumArt stays null and
                // songs get the default art.
                if (c != null && c.moveToFirst()) {
                    String art = c.getString(0);
                    if (art != null && new File(art).exists()) {
                        album.setAlbumArt(art);
                    }
                }
            } catch (Exception e) {
                // no cover
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Stored even without a cover, so a miss is not queried again.
            albums.put(albumId, album);
        }
        return album;
    }

    private void initialize() {
        // Fresh collections for each build; getAlbum and createAudioFileItem rely on them.
        songs = new ArrayList<Song>();
        albums = new HashMap<Long, Album>();
        cache = new HashMap<Long, FileItemNode>();

        Cursor c = AmsApplication.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                // getColumnIndex gives -1 for an absent column; the matching field then keeps its
                // default, 0 or null.
                int idIndex = c.getColumnIndex(MediaStore.Audio.Media._ID);
                int pathIndex = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                int titleIndex = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artistIndex = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int albumIdIndex = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int durationIndex = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                do {
                    Song song = new Song();
                    if (idIndex != -1) {
                        song.id = c.getLong(idIndex);
                    }
                    if (pathIndex != -1) {
                        song.path = c.getString(pathIndex);
                    }
                    if (titleIndex != -1) {
                        song.title = c.getString(titleIndex);
                    }
                    // With no title the file name is used, e.g. "song.mp3".
                    if (song.title == null && song.path != null) {
                        song.title = new File(song.path).getName();
                    }
                    if (artistIndex != -1) {
                        song.artist = c.getString(artistIndex);
                    }
                    if (albumIndex != -1) {
                        song.album = c.getString(albumIndex);
                    }
                    if (albumIdIndex != -1) {
                        song.albumId = c.getLong(albumIdIndex);
                    }
                    if (durationIndex != -1) {
                        song.duration = c.getLong(durationIndex);
                    }
                    // Only paths to existing regular files are kept, so later steps can build File
                    // objects from song.path without a null check.
                    if (song.path != null && new File(song.path).isFile()) {
                        songs.add(song);
                    }
                } while (c.moveToNext());
            }
        } finally {
            // Closed in finally, even if reading a row throws.
            c.close();
        }
    }

    /**
     * A song of the media store, as far as the tree needs it; duration in milliseconds.
     */
    private static class Song {
        /**
         * Media store row id, used as the key of the node cache and genre lookup; 0 when the
         * column is absent.
         */
        long id;
        String path;
        String title;
        String artist;
        String album;
        long albumId;
        long duration;
    }
}
