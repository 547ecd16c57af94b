package com.telmezo.ams.upnp.av.server.object.item;

import com.telmezo.ams.data.Channel;
import com.telmezo.ams.service.remote.FeedItem;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An item of a remote channel: a feed item whose content stays on the web and is played from
 * its URL.
 */
public class RemoteItemNode extends FormatNode {

	/**
	 * Date formats a feed item's published date may come in.
	 */
	private static final String[] DATE_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd"
	};

	private final FeedItem item;
	private final Channel channel;
	private int directoryIndex;
	private String displayPrefix = "";
	private boolean useDisplayName = true;

	public RemoteItemNode(FeedItem item, Channel channel) {
		this.item = item;
		this.channel = channel;
	}

	public FeedItem getItem() {
		return item;
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * Position of the item in its directory, from 0.
	 */
	public int getDirectoryIndex() {
		return directoryIndex;
	}

	public void setDirectoryIndex(int directoryIndex) {
		this.directoryIndex = directoryIndex;
	}

	/**
	 * Title prefix used instead of the item's own title (e.g. for photos without titles).
	 */
	public String getDisplayPrefix() {
		return displayPrefix;
	}

	public void setDisplayPrefix(String displayPrefix) {
		this.displayPrefix = displayPrefix;
	}

	public boolean isUseDisplayName() {
		return useDisplayName;
	}

	public void setUseDisplayName(boolean useDisplayName) {
		this.useDisplayName = useDisplayName;
	}

	public String getDisplayName() {
		return item.getTitle();
	}

	public String getUrl() {
		return item.getUrl();
	}

	public String getThumbnailUrl() {
		return item.getThumbnailUrl();
	}

	/**
	 * Length in seconds, as a string.
	 */
	public String getDuration() {
		return String.valueOf(item.getDuration());
	}

	public long getSize() {
		return item.getSize();
	}

	/**
	 * Time the item was published (milliseconds since the epoch), 0 if not known.
	 */
	public long getLastModified() {
		String date = item.getPublished();
		if (date == null || date.trim().length() == 0) {
			date = item.getUpdated();
		}
		if (date == null || date.trim().length() == 0) {
			return 0;
		}
		date = date.trim();
		try {
			return Long.parseLong(date);
		} catch (NumberFormatException e) {
			// not a plain number
		}
		for (String pattern : DATE_PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return 0;
	}

	@Override
	public long getContentLength() {
		return getSize();
	}

	@Override
	public InputStream getContentInputStream() {
		try {
			return new URL(getUrl()).openStream();
		} catch (Exception e) {
			return null;
		}
	}
}
