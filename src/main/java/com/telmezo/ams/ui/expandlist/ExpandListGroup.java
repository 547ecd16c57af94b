package com.telmezo.ams.ui.expandlist;

import java.util.ArrayList;

/**
 * A named group of channels, kept in the order they were added. The channel type is open
 * because the two channel lists use different Channel classes.
 */
public class ExpandListGroup<T> {

	private final String name;
	private final ArrayList<T> channels = new ArrayList<T>();

	public ExpandListGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(T channel) {
		channels.add(channel);
	}

	/**
	 * The group's own list, not a copy.
	 */
	public ArrayList<T> getChannels() {
		return channels;
	}
}
