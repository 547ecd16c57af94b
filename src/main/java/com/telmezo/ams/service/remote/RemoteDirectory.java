package com.telmezo.ams.service.remote;

import android.util.Log;

import com.google.gson.Gson;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.service.ItemNodeUpdater;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.upnp.av.server.Directory;
import com.telmezo.ams.upnp.av.server.object.ContainerNode;
import com.telmezo.ams.upnp.av.server.object.ContentNode;
import com.telmezo.ams.upnp.av.server.object.item.RemoteItemNode;
import com.telmezo.ams.upnp.format.Format;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.FlippsHttpResponse;
import com.telmezo.ams.util.ParamCrypt;
import com.telmezo.ams.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Directory of a remote channel: the channel's programs (containers) and items, fetched page
 * by page from the gateway ("browse remote service").
 *
 * The gateway answers {@code <enc>.browse} with {@code a=R}, the channel code (c), sub channel
 * (S), the program's id (i, absent for the channel's top level), the 1-based start index (z)
 * and, for a search, the query (q) and the channel's search filter (d). The reply is JSON:
 * {@code {"total": <all items of the container>, "items": [<feed item>, ...]}}, where a feed item
 * with {@code "container": true} is a program.
 */
public class RemoteDirectory extends Directory {

    private static final String TAG = "RemoteDirectory";

    private final Channel channel;
    private boolean updated = false;

    public RemoteDirectory(Channel channel) {
        super(channel.getTitle());
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean update() {
        return true;
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * Loads the first page of the channel's top level.
     */
    public boolean updateDir() {
        try {
            updateVideoDir(getID(), 1, null);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "error loading channel " + channel.getCode(), e);
            return false;
        }
    }

    /**
     * Fetches one page of the container with that ID (this directory or one of its programs)
     * from the gateway, starting at startIndex (1 starts afresh), and adds it to the container.
     *
     * @return the number of items the container has in all, as the gateway reports it
     */
    public synchronized int updateVideoDir(String id, int startIndex, String query) throws Exception {
        ContentNode node = findContentNodeByID(id);
        if (node == null) {
            return 0;
        }
        if (startIndex <= 1) {
            node.removeAllContentNodes();
        }

        AmsProperties p = AmsProperties.getDefaultInstance();
        p.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.BROWSE_REMOTE_SERVICE);
        p.setProperty(RemoteGateway.Parameter.CHANNEL, channel.getCode());
        if (channel.getSubChannel() != null) {
            p.setProperty(RemoteGateway.Parameter.SUB_CHANNEL, channel.getSubChannel());
        }
        if (node instanceof ContainerNode && ((ContainerNode) node).getItem() != null) {
            p.setProperty(RemoteGateway.Parameter.EXTRA_DATA, ((ContainerNode) node).getItem().getId());
        }
        p.setProperty(RemoteGateway.Parameter.START_INDEX, String.valueOf(Math.max(startIndex, 1)));
        if (query != null) {
            p.setProperty(RemoteGateway.Parameter.QUERY, query);
            p.setProperty(RemoteGateway.Parameter.FILTER_ID, String.valueOf(channel.getSearchFilterId()));
        }

        JSONObject response = request(p);
        int total = response.optInt("total", 0);
        JSONArray items = response.optJSONArray("items");
        Gson gson = new Gson();
        int index = node.getNNodes();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                FeedItem item = gson.fromJson(json.toString(), FeedItem.class);
                if (json.optBoolean("container", false)) {
                    node.addContentNode(createProgramNode(item));
                } else {
                    RemoteItemNode itemNode = createItemNode(item, index);
                    if (itemNode != null) {
                        node.addContentNode(itemNode);
                    }
                }
                index++;
            }
        }
        if (node == this && startIndex <= 1 && channel.isSupportsSearch()) {
            addContentNode(createSearchResultsNode());
        }
        total = Math.max(total, node.getNNodes());
        node.setTag("TOTAL_" + total);
        if (node == this) {
            updated = true;
        }
        return total;
    }

    /**
     * Drops everything loaded; the next browse loads the channel again.
     */
    public synchronized void clear() {
        removeAllContentNodes();
        setTag(null);
        updated = false;
    }

    private ContainerNode createProgramNode(FeedItem item) {
        ContainerNode program = new ContainerNode();
        // a Facebook friend's folder keeps the "FR_" of its id, which the Facebook screen reads
        program.setID((item.getId().startsWith("FR_") ? "FR_" : "") + StringUtil.md5(channel.getCode() + "/" + item.getId()));
        program.setTitle(item.getTitle());
        program.setUPnPClass(channel.isPhotoStorage() ? "object.container.album.photoAlbum" : "object.container.storageFolder");
        program.setItem(item);
        return program;
    }

    /**
     * The channel's search results: a container of the top level that no program backs, so a
     * search of it asks the gateway with q and d only.
     */
    private ContainerNode createSearchResultsNode() {
        ContainerNode results = new ContainerNode();
        results.setID(StringUtil.md5(channel.getCode() + "/search"));
        results.setTitle(StringUtil.getString(R.string.lstr_search_results_title));
        results.setUPnPClass("object.container.storageFolder");
        results.setSearchResultsContainer(true);
        return results;
    }

    private RemoteItemNode createItemNode(FeedItem item, int index) {
        if (item.getUrl() == null) {
            return null;
        }
        Format format = getContentDirectory().getFormat(item.getContentType());
        if (format == null) {
            format = getContentDirectory().getFormat(channel.isPhotoStorage() ? "image/jpeg" : "video/mp4");
        }
        if (format == null) {
            return null;
        }
        RemoteItemNode node = new RemoteItemNode(item, channel);
        node.setFormat(format);
        node.setDirectoryIndex(index);
        node.setDisplayPrefix(channel.getTitle());
        node.setUseDisplayName(item.getTitle() != null && item.getTitle().length() > 0);
        ItemNodeUpdater.update(node);
        return node;
    }

    private static JSONObject request(AmsProperties p) throws Exception {
        FlippsHttpResponse response = RemoteGateway.doGetRequest(
                "http://" + RemoteGateway.CONTENT_SERVER + "/" + RemoteGateway.CONTEXT_PATH + "/", ".browse", p, -1);
        if (response.getHttpCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("Invalid response code: " + response.getHttpCode());
        }
        return new JSONObject(new String(ParamCrypt.getInstance().decompress(response.getBody()), "UTF-8"));
    }
}
