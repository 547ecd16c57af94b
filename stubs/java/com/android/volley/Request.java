// Stand-in for Volley's com.android.volley.Request (the changed Volley the app was built with): only what the app and the ImageLoader stand-in use.
package com.android.volley;

/**
 * A unit of work for a {@link RequestQueue}: {@link #perform()} runs on a queue worker thread, the
 * result is handed to {@link #deliverResponse} or {@link #deliverError} on the main thread unless
 * the request was cancelled first.
 */
public abstract class Request<T> {

    /** Order in which queued requests are served: higher first, MINOR last. */
    public enum Priority {
        MINOR,
        LOW,
        NORMAL,
        IMMEDIATE
    }

    private final String mUrl;
    private final Priority mPriority;
    private volatile boolean mCanceled;
    long mSequence;

    protected Request(String url, Priority priority) {
        mUrl = url;
        mPriority = priority == null ? Priority.NORMAL : priority;
    }

    public String getUrl() {
        return mUrl;
    }

    public Priority getPriority() {
        return mPriority;
    }

    /** After this the request is skipped if still queued and its result is dropped. */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /** Does the work; called on a worker thread. */
    protected abstract T perform() throws VolleyError;

    /** Called on the main thread with the result of {@link #perform()}. */
    protected abstract void deliverResponse(T response);

    /** Called on the main thread when {@link #perform()} failed. */
    protected abstract void deliverError(VolleyError error);
}
