/*
 * Publishes the device's pictures as a tree of containers under All pictures, Albums and By date.
 * updateDir() reads the media store once into a list of pictures and sets of folder names, years
 * and year|month keys. Three builders then turn these into containers, sharing one node per
 * picture through a cache keyed by database id. The collections and cache exist only while the
 * synchronized updateDir() runs, and the tree is rebuilt only after setUpdated(false).
 */
package com.telmezo.ams.service.photo;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ItemNodeUpdater;
import com.telmezo.ams.upnp.av.server.Directory;
import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.item.FileItemNode;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.util.StringUtil;

import org.cybergarage.xml.Attribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Directory containing all pictures on device: All pictures ("30"), Albums ("28", one per
 * folder) and By date ("29", years and months).
 *
 */
public class PhotoDirectory extends Directory {

    /**
     * Used both to pick the Format of a picture file and as the UPnP class of every picture node.
     */
    private static final String MEDIA_CLASS = "object.item.imageItem.photo";

    /**
     * Filled by initialize() and dropped again at the end of updateDir().
     */
    private List<Photo> photos = null;
    /**
     * Insertion ordered, so albums appear in the order their first picture is met; with the
     * newest-first query, the album of the newest picture comes first.
     */
    private Set<String> folders = null;
    private Set<String> years = null;
    /**
     * Keys such as "2021|03"; the zero-padded month keeps them in calendar order within a year.
     */
    private Set<String> yearsAndMonths = null;

    /**
     * Maps a picture's database id to its node, so a picture listed under All pictures, Albums
     * and By date is one node.
     */
    private Map<Long, FileItemNode> cache;
    private boolean updated = false;

    public PhotoDirectory(String name) {
        super(name);
    }

    public boolean isPhotoDirectory() {
        return true;
    }

    /**
     * Each call adds a new container with ID "34" to the parent node; the picture tree itself is
     * built only by updateDir().
     */
    public boolean update() {
        createNowPlayingDir();
        return true;
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * Passing false makes the next updateDir() clear and rebuild the whole tree from the media
     * store.
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Builds the tree from the media store, once until setUpdated(false) is called.
     */
    public synchronized boolean updateDir() {
        if (!updated) {
            // Clearing first makes a rebuild replace the old containers instead of adding a second
            // set.
            removeAllContentNodes();
            // The builders below read photos, folders, years and the cache, so initialize() must
            // run before them. If the query yields no cursor, the collections stay empty and the
            // three top containers are still added, empty.
            initialize();
            createAllPicturesDir();
            createAlbumsDir();
            createByDateDir();

            // The built nodes stay in the tree; only the data used to build them is released.
            cache = null;
            photos = null;
            folders = null;
            years = null;
            yearsAndMonths = null;

            updated = true;
        }
        return true;
    }

    /**
     * Create "Now playing" directory node in the parent node.
     */
    private void createNowPlayingDir() {
        // Added to the parent node, not to this directory, so removeAllContentNodes() in
        // updateDir() does not remove it.
        ContainerNode nowPlayingNode = new ContainerNode();
        nowPlayingNode.setTitle(StringUtil.getString(R.string.lstr_now_playing_title));
        nowPlayingNode.setID("34");
        nowPlayingNode.setUPnPClass("object.container.storageFolder");
        ((ContainerNode) getParentNode()).addContentNode(nowPlayingNode);
    }

    private void createAllPicturesDir() {
        ContainerNode picturesNode = new ContainerNode();
        picturesNode.setTitle(StringUtil.getString(R.string.lstr_feed_photo_dir_all_picutres_title));
        picturesNode.setID("30");
        picturesNode.setUPnPClass("object.container.storageFolder");
        addContentNode(picturesNode);

        // Photos are in the query's order, newest added first. A picture whose file is empty or
        // whose format is unknown is left out.
        for (Photo photo : photos) {
            FileItemNode photoNode = createPhotoFileItem(photo);
            if (photoNode != null) {
                picturesNode.addContentNode(photoNode);
            }
        }
    }

    private void createAlbumsDir() {
        ContainerNode albums = new ContainerNode();
        albums.setTitle(StringUtil.getString(R.string.lstr_feed_photo_dir_albums));
        albums.setID("28");
        albums.setUPnPClass("object.container.storageFolder");
        addContentNode(albums);

        // i counts albums, so an album's ID depends on both its name and its position. For
        // example, "Camera" in first place hashes "photo/Camera/0", and it gets a different ID if
        // a newer folder moves ahead of it.
        int i = 0;
        for (String album : folders) {
            ContainerNode albumNode = new ContainerNode();
            albumNode.setTitle(album);
            albumNode.setUPnPClass("object.container.album.photoAlbum");
            albumNode.setID(StringUtil.md5("photo/" + album + "/" + i++));

            // Each album scans every photo, so building costs albums × photos checks. Folder names
            // alone decide membership, so two folders named "Camera" in different paths form one
            // album.
            for (Photo photo : photos) {
                if (photo.folder.equals(album)) {
                    FileItemNode photoNode = createPhotoFileItem(photo);
                    if (photoNode != null) {
                        albumNode.addContentNode(photoNode);
                    }
                }
            }

            albums.addContentNode(albumNode);
        }
    }

    private void createByDateDir() {
        ContainerNode yearsNode = new ContainerNode();
        yearsNode.setTitle(StringUtil.getString(R.string.lstr_feed_photo_dir_by_date_title));
        yearsNode.setID("29");
        yearsNode.setUPnPClass("object.container.storageFolder");
        addContentNode(yearsNode);

        for (String year : years) {
            ContainerNode yearNode = new ContainerNode();
            yearNode.setTitle(year);
            yearNode.setUPnPClass("object.container.storageFolder");
            yearNode.setID(StringUtil.md5("photo" + year));

            // yearsAndMonths is sorted, so a year's months come out in order. A key of that year
            // such as "2021|03" gives the title "03", the part after the bar.
            for (String month : yearsAndMonths) {
                if (month.startsWith(year)) {
                    String monthStr = month.substring(month.indexOf("|") + 1);
                    ContainerNode monthNode = new ContainerNode();
                    monthNode.setTitle(monthStr);
                    monthNode.setUPnPClass("object.container.storageFolder");
                    // The ID hashes "photo", the year and the whole key, e.g. "photo2021" followed
                    // by "2021|03".
                    monthNode.setID(StringUtil.md5("photo" + year + month));

                    for (Photo photo : photos) {
                        if (photo.year.equals(year) && photo.month.equals(monthStr)) {
                            FileItemNode photoNode = createPhotoFileItem(photo);
                            if (photoNode != null) {
                                monthNode.addContentNode(photoNode);
                            }
                        }
                    }

                    yearNode.addContentNode(monthNode);
                }
            }

            yearsNode.addContentNode(yearNode);
        }
    }

    /**
     * @return The FileItemNode for the given picture, or null if the file is unusable
     */
    private FileItemNode createPhotoFileItem(Photo photo) {
        // Only nodes that were built are cached, so a rejected file is checked again each time it
        // is listed.
        if (cache != null && cache.get(photo.id) != null) {
            return cache.get(photo.id);
        }
        File file = new File(photo.path);
        // Zero-length files and directories are skipped even though the media store lists them.
        if (!file.exists() || file.length() == 0 || file.isDirectory()) {
            return null;
        }
        Format format = getContentDirectory().getFormat(file, MEDIA_CLASS);
        if (format == null) {
            return null;
        }

        FileItemNode photoNode = new FileItemNode();
        photoNode.setFile(file);
        photoNode.setFormat(format);
        photoNode.setDbId(photo.id);
        // The ID is the MD5 of the absolute path, so it stays the same across rebuilds while the
        // file stays in place.
        photoNode.setID(StringUtil.md5(file.getAbsolutePath()));
        photoNode.setTitle(photo.title);
        photoNode.setDate(photo.year + "-" + photo.month + "-" + photo.day);
        photoNode.setUPnPClass(MEDIA_CLASS);

        Vector<Attribute> attributes = new Vector<Attribute>();
        attributes.add(new Attribute("size", Long.toString(file.length())));
        // The resolution attribute is added only when the store gave both sizes; a missing column
        // leaves them at 0.
        if (photo.width > 0 && photo.height > 0) {
            attributes.add(new Attribute("resolution", photo.width + "x" + photo.height));
        }
        // Sets the res and the JPEG thumbnail res
        ItemNodeUpdater.updateProtocolInfo(photoNode, getContentDirectory(), attributes);

        if (cache != null) {
            cache.put(photo.id, photoNode);
        }
        return photoNode;
    }

    private void initialize() {
        photos = new ArrayList<Photo>();
        folders = new LinkedHashSet<String>();
        years = new TreeSet<String>();
        yearsAndMonths = new TreeSet<String>();
        cache = new HashMap<Long, FileItemNode>();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A null projection asks for all columns. Sorting newest added first sets the order of All
        // pictures and of albums.
        Cursor c = AmsApplication.getApplication().getContentResolver().query(uri, null, null, null, "date_added desc");
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                // getColumnIndex returns -1 for a column the cursor lacks; each read below is
                // guarded and leaves the field at its default.
                int idIndex = c.getColumnIndex("_id");
                int pathIndex = c.getColumnIndex("_data");
                int titleIndex = c.getColumnIndex("_display_name");
                int dateIndex = c.getColumnIndex("datetaken");
                int widthIndex = c.getColumnIndex("width");
                int heightIndex = c.getColumnIndex("height");
                do {
                    Photo photo = new Photo();
                    if (idIndex != -1) {
                        photo.id = c.getLong(idIndex);
                    }
                    if (pathIndex != -1) {
                        photo.path = c.getString(pathIndex);
                    }
                    if (titleIndex != -1) {
                        photo.title = c.getString(titleIndex);
                    }
                    // Without a display name, the title is IMAGE plus the id padded to four
                    // digits: id 7 gives "IMAGE0007", and id 12345 gives "IMAGE12345".
                    if (photo.title == null) {
                        String titleId = String.valueOf(photo.id);
                        while (titleId.length() < 4) {
                            titleId = "0" + titleId;
                        }
                        photo.title = "IMAGE" + titleId;
                    }
                    if (dateIndex != -1) {
                        photo.dateTaken = c.getLong(dateIndex);
                    }
                    if (widthIndex != -1) {
                        photo.width = c.getInt(widthIndex);
                    }
                    if (heightIndex != -1) {
                        photo.height = c.getInt(heightIndex);
                    }
                    if (photo.path != null) {
                        addPhotoInList(photo);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
    }

    /**
     * Keeps existing files with a parent folder, and files them by folder and by the date
     * taken (else the file's date).
     */
    private void addPhotoInList(Photo photo) {
        File file = new File(photo.path);
        // A picture whose file is gone, is not a regular file or has no parent is left out of
        // every container and adds no album or date key.
        if (!file.exists() || !file.isFile() || file.getParentFile() == null) {
            return;
        }
        photo.folder = file.getParentFile().getName();
        folders.add(photo.folder);

        Calendar cal = Calendar.getInstance();
        // Without a taken date (0 or a missing column), the file's last modified time is used,
        // read in the default time zone.
        cal.setTimeInMillis(photo.dateTaken > 0 ? photo.dateTaken : file.lastModified());
        photo.year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is 0-based, so 1 is added and months below 10 are padded: MONTH 2 gives
        // "03" and MONTH 9 gives "10".
        photo.month = cal.get(Calendar.MONTH) < 9 ?
                "0" + (cal.get(Calendar.MONTH) + 1) :
                String.valueOf(cal.get(Calendar.MONTH) + 1);
        photo.day = cal.get(Calendar.DAY_OF_MONTH) < 10 ?
                "0" + cal.get(Calendar.DAY_OF_MONTH) :
                String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        // Keys are added only for kept pictures. An album or date container can still end up empty
        // if createPhotoFileItem() rejects all of its pictures.
        years.add(photo.year);
        yearsAndMonths.add(photo.year + "|" + photo.month);

        photos.add(photo);
    }

    /**
     * A picture of the media store, as far as the tree needs it.
     */
    private static class Photo {
        /**
         * id is the store's _id and the cache key; folder, year, month and day are filled by
         * addPhotoInList().
         */
        long id;
        String path;
        String title;
        long dateTaken;
        int width;
        int height;
        String folder;
        String year;
        String month;
        String day;
    }
}
