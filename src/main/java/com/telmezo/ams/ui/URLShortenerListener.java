package com.telmezo.ams.ui;

/**
 * Receives the short form of a link once it has been made.
 */
public interface URLShortenerListener {

	void setShortURL(String url);
}
