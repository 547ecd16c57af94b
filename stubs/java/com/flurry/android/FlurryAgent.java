// Stand-in for Flurry's com.flurry.android.FlurryAgent (records nothing outside the process: sessions, page views and events stay in memory); only the members the app calls.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A session runs while at least one context has started it and not ended it. Page views and
 * events are counted against it and kept in memory (the newest MAX_EVENTS); nothing is sent.
 */
public final class FlurryAgent {

	private static final int MAX_EVENTS = 1000;

	private static final class Event {
		final String name;
		final Map<String, String> parameters;
		final boolean timed;
		final long start = System.currentTimeMillis();
		long duration = -1;

		Event(String name, Map<String, String> parameters, boolean timed) {
			this.name = name;
			this.parameters = parameters;
			this.timed = timed;
		}
	}

	private static final Map<Context, Integer> sessionContexts = new IdentityHashMap<Context, Integer>();
	private static final List<Event> events = new ArrayList<Event>();
	private static boolean reportLocation = true;
	private static String apiKey;
	private static int sessionCount;
	private static int pageViews;

	private FlurryAgent() {
	}

	public static synchronized void setReportLocation(boolean report) {
		reportLocation = report;
	}

	public static synchronized void onStartSession(Context context, String key) {
		if (sessionContexts.isEmpty()) {
			sessionCount++;
			pageViews = 0;
			apiKey = key;
		}
		Integer starts = sessionContexts.get(context);
		sessionContexts.put(context, starts == null ? 1 : starts + 1);
	}

	public static synchronized void onEndSession(Context context) {
		Integer starts = sessionContexts.get(context);
		if (starts == null) {
			return;
		}
		if (starts > 1) {
			sessionContexts.put(context, starts - 1);
		} else {
			sessionContexts.remove(context);
		}
		if (sessionContexts.isEmpty()) {
			// Timed events still open end with the session.
			for (Event event : events) {
				if (event.timed && event.duration < 0) {
					event.duration = System.currentTimeMillis() - event.start;
				}
			}
		}
	}

	public static synchronized void onPageView() {
		pageViews++;
	}

	public static void logEvent(String eventId) {
		record(new Event(eventId, Collections.<String, String>emptyMap(), false));
	}

	public static void logEvent(String eventId, boolean timed) {
		record(new Event(eventId, Collections.<String, String>emptyMap(), timed));
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		record(new Event(eventId, parameters != null
				? new HashMap<String, String>(parameters) : Collections.<String, String>emptyMap(), false));
	}

	/** Ends the latest open timed event of that name. */
	public static synchronized void endTimedEvent(String eventId) {
		for (int i = events.size() - 1; i >= 0; i--) {
			Event event = events.get(i);
			if (event.timed && event.duration < 0 && event.name.equals(eventId)) {
				event.duration = System.currentTimeMillis() - event.start;
				return;
			}
		}
	}

	private static synchronized void record(Event event) {
		if (events.size() >= MAX_EVENTS) {
			events.remove(0);
		}
		events.add(event);
	}
}
