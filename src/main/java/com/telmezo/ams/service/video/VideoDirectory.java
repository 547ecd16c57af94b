/*
 * Builds a UPnP content tree of the device's videos from the platform media store, and adds a "Now
 * playing" container to the parent node. updateDir rebuilds the tree only while the updated flag
 * is false. initVideos queries the media store and, through addVideoInList, fills the video list
 * and the folder, year and year|month sets; the three create methods then read those collections
 * to build the All videos, Albums and By date containers. createVideoFileItem turns one Video into
 * an item node and, during a rebuild, caches it by database id so the same node is reused in every
 * tree. After the build, the working collections are set back to null.
 */
package com.telmezo.ams.service.video;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ItemNodeUpdater;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.upnp.av.server.Directory;
import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.item.FileItemNode;
import com.telmezo.ams.upnp.av.server.service.ContentDirectory;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.StringUtil;
import org.cybergarage.xml.Attribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Directory containing all videos on device.
 *
 */
public class VideoDirectory extends Directory {
    
    /**
     * Filled by initVideos and read by the three tree builders; null outside updateDir.
     */
    private List<Video> videos = null;
    private Set<String> folders = null;
    /**
     * TreeSet, so years come out in ascending string order.
     */
    private Set<String> years = null;
    /**
     * Holds entries such as "2021|03"; with four-digit years and two-digit months, string order is
     * also date order, so months appear chronologically under each year.
     */
    private Set<String> yearsAndMonths = null;

    /**
     * Maps media-store id to a built item node; it exists only during updateDir, so outside it
     * createVideoFileItem builds a fresh node on every call.
     */
    private Map<Long, FileItemNode> cache;
    /**
     * Once true, updateDir does nothing until setUpdated(false) is called.
     */
    private boolean updated = false;
    
    public VideoDirectory(String name) {
        super(name);
    }
    
    public boolean isPhotoDirectory() {
        return false;
    }
    
    /**
     * Adds a new "Now playing" container to the parent node on each call and always reports
     * success.
     */
    public boolean update() {
        createNowPlayingDir();
        return true;
    }
    
    public boolean isUpdated() {
        return updated;
    }
    
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
    
    /**
     * Synchronized so two rebuilds cannot interleave on the shared collections. Order matters:
     * initialize must fill the collections and create the cache before the create methods read
     * them, and they are nulled only after all three trees are built.
     */
    public synchronized boolean updateDir() {
        if (!updated) {
            // Drops the previous tree so a rebuild does not duplicate containers.
            removeAllContentNodes();
            initialize();
            createAllVideosDir();
            createAlbumsDir();
            createByDateDir();
            
            // Releases the lists, sets and cache; the built nodes stay reachable through the tree.
            cache = null;
            videos = null;
            folders = null;
            years = null;
            yearsAndMonths = null;
            System.gc();
            
            updated = true;
        }
        return true;
    }
    
    /**
     * Create "Now playing" directory node in the parent node.
     */
    private void createNowPlayingDir() {
        ContainerNode nowPlayingNode = new ContainerNode();
        nowPlayingNode.setTitle(StringUtil.getString(R.string.lstr_now_playing_title));
        // A fixed ID, unlike the hashed IDs of year, month and album containers.
        nowPlayingNode.setID("36");
        nowPlayingNode.setUPnPClass("object.container.storageFolder");
        ((ContainerNode)getParentNode()).addContentNode(nowPlayingNode);
    }
    
    /**
     * Create "All videos" directory node 
     */
    private void createAllVideosDir() {
        ContainerNode videosNode = new ContainerNode();
        
        videosNode.setTitle(StringUtil.getString(R.string.lstr_feed_video_dir_all_videos_title));
        videosNode.setID("33");
        videosNode.setUPnPClass("object.container.storageFolder");
        addContentNode(videosNode);
        
        // Videos whose file is unusable get a null node and are left out, so this container can
        // hold fewer items than the video list.
        for (Video video : videos) { 
            FileItemNode videoNode = createVideoFileItem(video);
            if (videoNode != null) {
                videosNode.addContentNode(videoNode);
            }
        }
    }
    
    /**
     * Create "By date" directory node 
     */
    private void createByDateDir() {
        ContainerNode yearsNode = new ContainerNode();
        
        yearsNode.setTitle(StringUtil.getString(R.string.lstr_feed_video_dir_by_date_title));
        yearsNode.setID("32");
        yearsNode.setUPnPClass("object.container.storageFolder");
        addContentNode(yearsNode);
        
        // For each year, month containers are found by scanning every year|month key, and each
        // month scans the full video list, so the work grows with months times videos.
        for (String year : years) {
            ContainerNode yearNode = new ContainerNode();
            yearNode.setTitle(year);
            yearNode.setUPnPClass("object.container.storageFolder");
            // MD5 of "video" plus the year keeps this ID the same across rebuilds for the same
            // year.
            yearNode.setID(StringUtil.md5("video" + year));
            
            for (String month : yearsAndMonths) {
                // Example: year "2021" matches "2021|03"; monthStr becomes "03", which is then
                // compared with each video's month.
                if (month.startsWith(year)) {
                    String monthStr = month.substring(month.indexOf("|") + 1);
                    ContainerNode monthNode = new ContainerNode();
                    monthNode.setTitle(monthStr);
                    monthNode.setUPnPClass("object.container.storageFolder");
                    // month is the whole key here, so the hashed text is for example "video2021"
                    // followed by "2021|03", which is distinct for each month of each year.
                    monthNode.setID(StringUtil.md5("video" + year + month));
                    
                    for (Video video : videos) {
                        if (video.getYear().equals(year) && video.getMonth().equals(monthStr)) {
                            FileItemNode videoNode = createVideoFileItem(video);
                            if (videoNode != null) {
                                monthNode.addContentNode(videoNode);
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
     * Create "Albums" directory node 
     */
    private void createAlbumsDir() {
        ContainerNode albums = new ContainerNode();
        
        albums.setTitle(StringUtil.getString(R.string.lstr_feed_video_dir_albums));
        albums.setID("31");
        albums.setUPnPClass("object.container.storageFolder");
        addContentNode(albums);
        
        int i = 0;
        
        // folders is a HashSet, so albums come out in no defined order.
        for (String album : folders) {
            ContainerNode albumNode = new ContainerNode();
            albumNode.setTitle(album);
            albumNode.setUPnPClass("object.container.storageFolder");
            // The running index is part of the hashed text, so the first album, for example
            // "Camera", hashes "video/Camera/0"; the ID depends on iteration position as well as
            // name.
            albumNode.setID(StringUtil.md5("video/" + album + "/" + i++));

            for (Video video : videos) {
                if (video.getFolder().equals(album)) {
                    FileItemNode videoNode = createVideoFileItem(video);
                    if (videoNode != null) {
                        albumNode.addContentNode(videoNode);
                    }
                }
            }
            
            albums.addContentNode(albumNode);
        }
    }

    /**
     * @return The FileItemNode for the given video, or null if the file is unusable
     */
    public FileItemNode createVideoFileItem(Video video) {

        FileItemNode videoNode;
        // A cache hit returns the node already built for this id, so a video listed under All
        // videos, Albums and By date is one shared node object.
        if (cache != null && cache.get(video.getId()) != null) {
            videoNode = cache.get(video.getId());
        } else {
            videoNode = new FileItemNode();
           
            File file = new File(video.getPath());
            // Missing, empty or directory paths yield null, which every caller skips.
            if (!file.exists() || file.length() == 0 || file.isDirectory()) {
                return null;
            }
        
            // Get format
            Format format = getContentDirectory().getFormat(file, "object.item.videoItem");
            // Null when the content directory has no format for this file, so unsupported files
            // are also left out.
            if (format == null) {
                return null;
            }
            videoNode.setFile(file);
            videoNode.setFormat(format);
                
            videoNode.setDbId(video.getId());
            // The ID is the MD5 of the absolute path, so the same file gets the same ID across
            // rebuilds.
            videoNode.setID(StringUtil.md5(file.getAbsolutePath()));
            videoNode.setTitle(video.getTitle());
            if (video.getYear() != null && video.getMonth() != null && video.getDay() != null) {
                // The day is zero-padded, e.g. "2021" + "03" + "05" gives "2021-03-05".
                videoNode.setDate(video.getYear() + "-" + video.getMonth() + "-" + video.getDay());
            }
            videoNode.setUPnPClass("object.item.videoItem");
            
            // Set item attributes
            Vector<Attribute> attributes = new Vector<Attribute>();
            // Size comes from the file system, not from the size column read from the cursor.
            long fsize = file.length();
            Attribute sizeStr = new Attribute("size", Long.toString(fsize));
            attributes.add(sizeStr);
            if (video.getDuration() > 0) {
                // The cast applies before the division, so a duration of 125000 ms is passed to
                // Duration.format as 125 seconds.
                String durationStr = Duration.format((int)video.getDuration()/1000);
                Attribute duration = new Attribute("duration", durationStr);
                attributes.add(duration);
            }
            if (video.getResolution() != null) {
                Attribute resolution = new Attribute("resolution", video.getResolution());
                attributes.add(resolution);
            }
            
            // Set protocolInfo property
            ItemNodeUpdater.updateProtocolInfo(videoNode, getContentDirectory(), attributes);
    
            // Set album art property
            ContentDirectory cd = getContentDirectory();
            getDefaultAudioAlbumArtURI(cd);
            getDefaultAudioIconProfileId();
            
            String iconProfileId = "JPEG_TN";
            String albumArtURI = "http://" + cd.getInterfaceAddress() + ":" + cd.getHTTPPort() + "/ExportContent/tn/" +
                    videoNode.getID() + ".jpg";
    
            videoNode.setProperty("upnp:albumArtURI", albumArtURI); //$NON-NLS-1$
            videoNode.setPropertyAttribute("upnp:albumArtURI", "dlna:profileID", iconProfileId); //$NON-NLS-1$ //$NON-NLS-2$
            // Keeps the source Video reachable from the node.
            videoNode.setTag(video);
            
            // Save to cache
            if (cache != null) {
                // Runs only during a rebuild, because the cache is null otherwise.
                cache.put(video.getId(), videoNode);
            }
        }
        
        return videoNode;
    }

    /**
     * Initialize this node and populate it with top level
     * directory information.
     */
    private void initialize() {
        // Videos are loaded before the cache is created, and the builders that follow read both.
        initVideos();
        
        cache = new HashMap<Long, FileItemNode>();
    }

    /**
     * Create a list of Video objects from the supplied Cursor.
     *
     * @param c Cursor with the query results.
     * @return a list of Video objects, may be empty.
     */
    public static List<Video> createVideos(Cursor c) {
        List<Video> result = new LinkedList<Video>();        
        // A null or empty cursor yields an empty list; moveToFirst also positions the cursor on
        // the first row for the do-while loop.
        if (c != null && c.moveToFirst()) {
            // Each column index is looked up once; -1 means the column is absent, and the matching
            // field is left unset.
            int idIndex = c.getColumnIndex("_id");
            int pathIndex = c.getColumnIndex("_data");
            int sizeIndex = c.getColumnIndex("_size");
            int titleIndex = c.getColumnIndex("_display_name");
            int mimeIndex = c.getColumnIndex("mime_type");
            int durationIndex = c.getColumnIndex("duration");
            int resIndex = c.getColumnIndex("resolution");

            do {
                
                Video video = new Video();
                if (idIndex != -1) {
                    video.setId(c.getLong(idIndex));
                }
                if (pathIndex != -1) {
                    video.setPath(c.getString(pathIndex));
                }
                if (sizeIndex != -1) {
                    video.setSize(c.getLong(sizeIndex));
                }
                if (titleIndex != -1) {
                    video.setTitle(c.getString(titleIndex));
                }
                // The fallback title uses the id zero-padded to four digits: id 7 gives
                // "VIDEO0007", and id 12345 gives "VIDEO12345".
                if (video.getTitle() == null) {
                    String titleId = String.valueOf(video.getId());
                    while (titleId.length() < 4) {
                        titleId = "0" + titleId;
                    }
                    video.setTitle("VIDEO" + titleId);
                }
                if (mimeIndex != -1) {
                    video.setMimeType(c.getString(mimeIndex));
                }
                if (durationIndex != -1) {
                    video.setDuration(c.getLong(durationIndex));
                }
                if (resIndex != -1) {
                    video.setResolution(c.getString(resIndex));
                }

                // Rows without a file path are dropped, because every later step opens the file by
                // its path.
                if (video.getPath() != null) {
                    result.add(video);
                }
                
            } while (c.moveToNext());
        }
        if (c != null) {
            // The cursor is closed here, so callers must not use it after this call.
            c.close();
        }

        return result;
    }
    
    /**
     * Initialize videos list for this directory.
     */
    private void initVideos() {
        videos = new ArrayList<Video>();
        folders = new HashSet<String>();
        years = new TreeSet<String>();
        yearsAndMonths = new TreeSet<String>();
       
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Queries all columns, newest date_added first; that order carries through to the All
        // videos container.
        Cursor c = AmsApplication.getApplication().getContentResolver().query(uri, null, null, null, "date_added desc");
        List<Video> list = createVideos(c);
        
        for (Video video : list) {
            addVideoInList(video);
        }
    }
    
    /**
     * Add video to the list of videos.
     * 
     * @param video The video to be added in the list of videos. 
     */
    private void addVideoInList(Video video) {
        Calendar cal = Calendar.getInstance();
        
        File videoFile = new File(video.getPath());
        // Skips paths that no longer exist, are not regular files or have no parent directory, so
        // these videos appear in no container.
        if (!videoFile.exists() || !videoFile.isFile() || videoFile.getParentFile() == null) {
            return;
        }
        
        // Add video to date list
        video.setDateCreated(videoFile.lastModified());
        // Only the parent directory's name is used, so directories with the same name in different
        // places merge into one album.
        String folder = videoFile.getParentFile().getName();
        video.setFolder(folder);
        folders.add(folder);
        cal.setTimeInMillis(video.getDateCreated());
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based: a value of 2 (March) gives "03", and a value of 9 gives
        // "10".
        String month = cal.get(Calendar.MONTH) < 9 ? 
                "0" + (cal.get(Calendar.MONTH)+1) : 
                String.valueOf(cal.get(Calendar.MONTH)+1);
        video.setYear(year);
        video.setMonth(month);
        video.setDay(cal.get(Calendar.DAY_OF_MONTH) < 10 ?
                "0" + cal.get(Calendar.DAY_OF_MONTH) :
                String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        
        years.add(year);
        yearsAndMonths.add(year + "|" + month);    // Put year and month in single string to be sorted more easily 
        
        videos.add(video);
    }


    /**
     * Matches the three containers that updateDir adds: All videos, Albums and By date.
     */
    public int getCategoriesCount() {
        return 3;
    }

    public int getPosition() {
        return 3;
    }
}
