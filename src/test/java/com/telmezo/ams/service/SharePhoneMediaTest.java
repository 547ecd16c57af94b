/*
 * Tests the app's media server from outside, the way a TV on the network would see it. setUp
 * writes a photo and a video to the SD card and inserts three media store rows, one of them for a
 * file that is never written. Each test starts sharing and then finds the server with a
 * Cybergarage control point. browse fills in a ContentDirectory Browse action, children posts it
 * and parses the DIDL-Lite Result, and open, items and assertChildCounts walk containers by their
 * localized titles from that parsed list. Files are fetched straight from the res URLs over HTTP.
 */
package com.telmezo.ams.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.stubs.MediaStoreStandIn;
import com.telmezo.ams.ui.UserGuideActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Job: share the phone's media. The app starts sharing, and a UPnP control point on the network
 * finds its media server, browses the ContentDirectory and downloads the phone's files.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePhoneMediaTest {

    /**
     * The service type whose Browse action every helper here posts.
     */
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * Set only by findServer, so it stays null in a test that never searches; tearDown checks for
     * that before stopping it.
     */
    private ControlPoint controlPoint;

    /**
     * Starts with the bytes 0xFF 0xD8, the JPEG mark; the first test compares its bytes with the
     * download.
     */
    private File photo;

    /**
     * Written with no leading mark bytes, so all of its content is random.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // Comes before the addRow calls, which insert through the application's content resolver.
        MediaStoreStandIn.register();
        photo = PhoneMedia.file("DCIM/Camera/beach.jpg", 0xFF, 0xD8);
        video = PhoneMedia.file("Movies/party.mp4");
        PhoneMedia.addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        // Points at gone.jpg in the same folder, a file that is never written; the first test
        // expects the image listing to leave it out.
        PhoneMedia.addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(photo.getParentFile(), "gone.jpg"));
        PhoneMedia.addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
    }

    @After
    public void tearDown() {
        if (controlPoint != null) {
            // The control point is stopped before sharing is stopped.
            controlPoint.stop();
        }
        if (SharingService.getInstance() != null) {
            SharingService.getInstance().stopSharing();
        }
    }

    /**
     * Walks root "0" to images, then phone images, then all pictures, exactly as the titles read,
     * then takes the same kind of path for videos. The items found there are downloaded and
     * compared byte for byte with the files written in setUp.
     */
    @Test
    public void aControlPointFindsTheServerBrowsesAndDownloadsThePhotoAndTheVideo() throws Exception {
        // MainActivity goes on to the guide when it hears onSharingStarted
        assertEquals(UserGuideActivity.class.getName(), PhoneMedia.startSharing().getComponent().getClassName());
        assertTrue(SharingService.getInstance().isSharing());
        Device server = findServer();

        Map<String, String> photos = items(server, open(server, "0", R.string.lstr_feed_title_images,
                R.string.lstr_feed_title_phone_images, R.string.lstr_feed_photo_dir_all_picutres_title));
        // items keeps browse order in a LinkedHashMap, and "[beach.jpg]" as a key set means
        // exactly one item was listed.
        assertEquals("[beach.jpg]", photos.keySet().toString()); // a row whose file is gone is left out
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(photos.get("beach.jpg")));

        Map<String, String> videos = items(server, open(server, "0", R.string.lstr_feed_videos,
                R.string.lstr_feed_title_phone_videos, R.string.lstr_feed_video_dir_all_videos_title));
        // Only the presence and bytes of party.mp4 are checked here; other entries in the video
        // list are not.
        assertArrayEquals(Files.readAllBytes(video.toPath()), download(videos.get("party.mp4")));
    }

    @Test
    public void unknownObjectsAreRefused() throws Exception {
        assertTrue(PhoneMedia.startSharing() != null);
        Device server = findServer();

        Action browse = browse(server, "no-such-id");
        // postControlAction returns false on a UPnP error, and 701 is the ContentDirectory code
        // for "no such object".
        assertFalse(browse.postControlAction());
        assertEquals(701, browse.getControlStatus().getCode());

        // Resolving the absolute path against the description URL keeps the host and port of the
        // server's HTTP side. An export path whose name matches no known object must get 404.
        HttpURLConnection conn = (HttpURLConnection) new URL(new URL(server.getLocation()), "/ExportContent/0000.jpg").openConnection();
        assertEquals(404, conn.getResponseCode());
    }

    @Test
    public void theFoldersAnnounceAsManyChildrenAsABrowseOfThemLists() throws Exception {
        assertTrue(PhoneMedia.startSharing() != null);
        // With depth 2, the root's containers are checked, and then each of their containers, but
        // nothing deeper.
        assertChildCounts(findServer(), "0", 2);
    }

    // ---- the control point ----------------------------------------------------------------

    /** Searches (SSDP M-SEARCH) until the app's media server of this run answers. */
    private Device findServer() throws Exception {
        // The UDN of this run's own server, so the loop below waits for that device and not for
        // another media server that answers.
        String udn = SharingService.getInstance().getMediaController().getServer().getUDN();
        int ssdpPort;
        // Binding to port 0 and closing again yields a free local port number, which is then
        // passed to the control point. The same is done for HTTP below.
        try (DatagramSocket s = new DatagramSocket(0)) {
            ssdpPort = s.getLocalPort();
        }
        int httpPort;
        try (ServerSocket s = new ServerSocket(0)) {
            httpPort = s.getLocalPort();
        }
        controlPoint = new ControlPoint(ssdpPort, httpPort);
        assertTrue(controlPoint.start()); // searches for root devices
        // Up to 50 rounds of 200 ms, about 10 s. On every tenth round (i = 9, 19, 29, ...) a new
        // M-SEARCH goes out in case the first answer was missed.
        for (int i = 0; i < 50 && controlPoint.getDevice(udn) == null; i++) {
            if (i % 10 == 9) {
                controlPoint.search();
            }
            Thread.sleep(200);
        }
        Device server = controlPoint.getDevice(udn);
        assertNotNull("the app's media server answers the search", server);
        return server;
    }

    /**
     * Returned without being posted, so callers either assert success (children) or check the
     * error status (unknownObjectsAreRefused). RequestedCount 0 asks for every child from index 0,
     * and Filter "*" asks for all properties.
     */
    private static Action browse(Device server, String objectId) {
        Action browse = server.getService(CONTENT_DIRECTORY).getAction("Browse");
        browse.setArgumentValue("ObjectID", objectId);
        browse.setArgumentValue("BrowseFlag", "BrowseDirectChildren");
        browse.setArgumentValue("Filter", "*");
        browse.setArgumentValue("StartingIndex", 0);
        browse.setArgumentValue("RequestedCount", 0);
        browse.setArgumentValue("SortCriteria", "");
        return browse;
    }

    /** The objects (DIDL-Lite elements) in the container. */
    private static NodeList children(Device server, String containerId) throws Exception {
        Action browse = browse(server, containerId);
        assertTrue("Browse " + containerId, browse.postControlAction());
        // Result holds the DIDL-Lite document as a string. It is parsed namespace-aware so that
        // getLocalName and getElementsByTagNameNS work for the callers.
        InputStream didl = new ByteArrayInputStream(browse.getArgumentValue("Result").getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // These are all the child nodes of the DIDL-Lite root, so callers keep only those whose
        // local name is "container" or "item".
        return factory.newDocumentBuilder().parse(didl).getDocumentElement().getChildNodes();
    }

    private static String title(Node object) {
        // The first dc:title element, in the Dublin Core namespace, gives the object's display
        // title.
        return ((Element) object).getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", "title").item(0).getTextContent();
    }

    /** Opens the containers by their titles, as a user of a TV does; the last one's ID. */
    private static String open(Device server, String id, int... titles) throws Exception {
        // Each title is looked up among the children of the container the previous step found,
        // starting at the given id. For example, "0" and images yields the images container's id,
        // which the next title then browses.
        for (int title : titles) {
            String wanted = RuntimeEnvironment.getApplication().getString(title);
            NodeList objects = children(server, id);
            // Reset on each step so that a missing title leaves it null and fails the assert
            // below; if two containers share a title, the later one wins.
            id = null;
            for (int i = 0; i < objects.getLength(); i++) {
                if ("container".equals(objects.item(i).getLocalName()) && wanted.equals(title(objects.item(i)))) {
                    id = ((Element) objects.item(i)).getAttribute("id");
                }
            }
            assertNotNull("container " + wanted, id);
        }
        return id;
    }

    /** Each container in the one given, to that depth, has the childCount of what a Browse of it lists. */
    private static void assertChildCounts(Device server, String containerId, int depth) throws Exception {
        NodeList objects = children(server, containerId);
        for (int i = 0; i < objects.getLength(); i++) {
            if ("container".equals(objects.item(i).getLocalName())) {
                Element folder = (Element) objects.item(i);
                // The container's childCount attribute must equal the number of nodes a Browse of
                // that container returns. The title is the failure message.
                assertEquals(title(folder), String.valueOf(children(server, folder.getAttribute("id")).getLength()), folder.getAttribute("childCount"));
                // The depth counts down by one per level, so depth 1 checks one level and stops.
                if (depth > 1) {
                    assertChildCounts(server, folder.getAttribute("id"), depth - 1);
                }
            }
        }
    }

    /** Title to res URL of the items in the container. */
    private static Map<String, String> items(Device server, String containerId) throws Exception {
        Map<String, String> items = new LinkedHashMap<>();
        NodeList objects = children(server, containerId);
        for (int i = 0; i < objects.getLength(); i++) {
            if ("item".equals(objects.item(i).getLocalName())) {
                Element item = (Element) objects.item(i);
                // res is matched in any namespace; the first one's text is the download URL. An
                // item with the same title as an earlier one replaces it in the map.
                items.put(title(item), item.getElementsByTagNameNS("*", "res").item(0).getTextContent());
            }
        }
        return items;
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
