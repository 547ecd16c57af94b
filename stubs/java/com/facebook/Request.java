// Stand-in for the Facebook SDK 3.x Request (local sign-in service): graph calls answered by LocalGraph from data files; only the members the app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.LocalGraph;

import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final boolean post;
	private final JSONObject graphObject;
	private final GraphUserCallback userCallback;
	private final Callback callback;

	private Request(Session session, String graphPath, boolean post, JSONObject graphObject,
			GraphUserCallback userCallback, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.post = post;
		this.graphObject = graphObject;
		this.userCallback = userCallback;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, "me", false, null, callback, null);
	}

	public static Request newPostRequest(Session session, String graphPath, JSONObject graphObject, Callback callback) {
		return new Request(session, graphPath, true, graphObject, null, callback);
	}

	/** Runs the requests in order on a background thread; callbacks run on the main thread. */
	public static void executeBatchAsync(final Request... requests) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (final Request request : requests) {
					final Response response = request.execute();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							request.deliver(response);
						}
					});
				}
			}
		}, "FacebookRequest").start();
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, "Session is not open");
		}
		try {
			JSONObject answer = post
					? LocalGraph.post(session.getAccessToken(), graphPath, graphObject)
					: LocalGraph.get(session.getAccessToken(), graphPath);
			return new Response(answer, null);
		} catch (FacebookException e) {
			return new Response(null, e.getMessage());
		}
	}

	private void deliver(Response response) {
		if (userCallback != null) {
			userCallback.onCompleted(response.graphObject != null ? new GraphUser(response.graphObject) : null, response);
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
