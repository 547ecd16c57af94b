// Stand-in for the phone's media store (the "media" content provider that MediaStore's URIs name),
// for tests: an in-memory SQLite database of the rows a test inserts through the content resolver,
// answering the queries of the app's photo, video and music directories (images, video, audio,
// audio albums, genres and genre members of the external volume).
package com.telmezo.ams.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * {@code MediaStoreStandIn.register()} makes it answer content://media/...; rows go in with
 * {@code ContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)} and the like,
 * genre members with {@code MediaStore.Audio.Genres.Members.getContentUri("external", genreId)}.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final int IMAGES = 1, VIDEO = 2, AUDIO = 3, ALBUMS = 4, GENRES = 5, MEMBERS = 6;
    private static final String[] TABLES = { null, "images", "video", "audio", "albums", "genres", "genre_members" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/genres", GENRES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/genres/#/members", MEMBERS);
    }

    private SQLiteOpenHelper db;

    /** Registers a new, empty media store with the test's content resolver. */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                String common = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT, "
                        + "mime_type TEXT, _size INTEGER, date_added INTEGER, ";
                d.execSQL("CREATE TABLE images (" + common + "datetaken INTEGER, width INTEGER, height INTEGER)");
                d.execSQL("CREATE TABLE video (" + common + "datetaken INTEGER, duration INTEGER, resolution TEXT)");
                d.execSQL("CREATE TABLE audio (" + common + "artist TEXT, album TEXT, album_id INTEGER, "
                        + "duration INTEGER, is_music INTEGER DEFAULT 1)");
                d.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
                d.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                d.execSQL("CREATE TABLE genre_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER, audio_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        };
        return true;
    }

    /**
     * Only these collection URIs of the external volume match; an item URI such as
     * external/images/media/5, which the real media store answers, throws IllegalArgumentException
     * here.
     */
    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown media store URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        if (code == MEMBERS) {
            selection = "genre_id = " + Long.parseLong(uri.getPathSegments().get(3))
                    + (selection != null ? " AND (" + selection + ")" : "");
        }
        return db.getReadableDatabase().query(TABLES[code], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        if (code == MEMBERS) {
            row.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        return ContentUris.withAppendedId(uri, db.getWritableDatabase().insertOrThrow(TABLES[code], null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.getWritableDatabase().update(TABLES[match(uri)], values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.getWritableDatabase().delete(TABLES[match(uri)], selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
