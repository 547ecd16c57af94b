package com.peltadex.wasp;

import java.util.Observer;

/**
 * Supplies a URL and acts as a {@link java.util.Observer} so it can be
 * notified of updates.
 */
public interface UrlHolder extends Observer {
	public String getUrl();
}
