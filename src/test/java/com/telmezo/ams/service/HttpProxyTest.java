/*
 * Checks the HttpProxy that sharing starts: direct YouTube paths for channel 1 and proxy paths
 * fetched from a stream server. setUp starts sharing, and tearDown turns direct streaming off and
 * stops sharing, so each test begins with a fresh proxy. The YouTube tests build an item with
 * youtubeItem and take the address a TV would be given from DIDLUtil. download reads a whole
 * response body, and the results are compared with files under stubs/gateway/static.
 */
package com.telmezo.ams.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.device.DIDLUtil;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.ParamCrypt;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream proxy that sharing starts: YouTube videos of channel 1 streamed directly
 * ({@code /direct/<id>.mp4}, the address the gateway's formulas give), and media of the stream
 * server ({@code /proxy/...}).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // startSharing must return non-null; the proxy port used below comes from that sharing
        // start.
        assertTrue(PhoneMedia.startSharing() != null);
    }

    @After
    public void tearDown() throws Exception {
        // Guarded because the service instance may be absent if sharing never started.
        if (SharingService.getInstance() != null) {
            SharingService.getInstance().setYoutubeDS(false);
            SharingService.getInstance().stopSharing();
        }
    }

    @Test
    public void aTvGetsTheYoutubeVideoFromTheAddressTheAppGivesIt() throws Exception {
        // the gateway's session turned direct streaming on
        SharingService.getInstance().setYoutubeDS(true);
        // With direct streaming on, the transport URI for the item is expected to end in the
        // direct path for its id.
        String url = DIDLUtil.getAVTransportURI(youtubeItem("ytClip01"), null, null, false);

        assertTrue(url, url.endsWith("/direct/ytClip01.mp4"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/gateway/static/ytClip01.mp4").toPath()), download(url));
    }

    @Test
    public void aVideoTheGatewayHasNoAddressForIsABadRequest() throws Exception {
        SharingService.getInstance().setYoutubeDS(true);
        String url = DIDLUtil.getAVTransportURI(youtubeItem("noSuchClip"), null, null, false);

        // Only the status code is read, so a 400 answer fails no body read.
        assertEquals(400, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void proxyPathsAreFetchedFromTheStreamServer() throws Exception {
        // The "G" properties carry the upstream URL in "u" and are encrypted into the proxy path
        // with a .png suffix.
        AmsProperties p = AmsProperties.getInstance("G");
        p.setProperty("u", "http://127.0.0.1:" + AppHost.gateway().getPort() + "/static/icon.png");

        byte[] icon = download("http://127.0.0.1:" + HttpProxy.getPort() + "/proxy/" + ParamCrypt.encrypt(p) + ".png");
        assertArrayEquals(Files.readAllBytes(new File("stubs/gateway/static/icon.png").toPath()), icon);

        // what the stream server hasn't got is missing through the proxy too
        p.setProperty("u", "http://127.0.0.1:" + AppHost.gateway().getPort() + "/static/none.png");
        URL missing = new URL("http://127.0.0.1:" + HttpProxy.getPort() + "/proxy/" + ParamCrypt.encrypt(p) + ".png");
        // A missing upstream file comes back through the proxy as 404.
        assertEquals(404, ((HttpURLConnection) missing.openConnection()).getResponseCode());
    }

    private static FeedItem youtubeItem(String id) {
        // Gson fills a FeedItem from JSON with the id, channel 1, an mp4 content type and the
        // watch-page URL for that id.
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"channelId\":1,\"contentType\":\"video/mp4\","
                + "\"url\":\"http://www.youtube.com/watch?v=" + id + "\"}", FeedItem.class);
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // readAllBytes reads the whole body, and try-with-resources closes the stream.
            return in.readAllBytes();
        }
    }
}
