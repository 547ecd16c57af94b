// Stand-in for Volley's com.android.volley.RequestQueue: only add(Request), which the app calls, plus a constructor for toolbox.Volley.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs requests on a few background threads, higher {@link Request.Priority} first and in arrival
 * order within one priority, and hands the results to the main looper.
 */
public class RequestQueue {

    private final PriorityBlockingQueue<Request<?>> mQueue = new PriorityBlockingQueue<Request<?>>(16,
            new Comparator<Request<?>>() {
                @Override
                public int compare(Request<?> a, Request<?> b) {
                    int byPriority = b.getPriority().ordinal() - a.getPriority().ordinal();
                    return byPriority != 0 ? byPriority : Long.compare(a.mSequence, b.mSequence);
                }
            });
    private final AtomicLong mSequence = new AtomicLong();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final int mThreadCount;
    private boolean mStarted;

    public RequestQueue(int threadCount) {
        mThreadCount = Math.max(1, threadCount);
    }

    public <T> Request<T> add(Request<T> request) {
        request.mSequence = mSequence.incrementAndGet();
        // In this stub the worker threads start on the first add. Volley's RequestQueue runs
        // nothing until start() is called.
        startWorkers();
        mQueue.add(request);
        return request;
    }

    private synchronized void startWorkers() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        for (int i = 0; i < mThreadCount; i++) {
            Thread worker = new Thread("Volley-" + i) {
                @Override
                public void run() {
                    while (true) {
                        Request<?> next;
                        try {
                            next = mQueue.take();
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (!next.isCanceled()) {
                            execute(next);
                        }
                    }
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    private <T> void execute(final Request<T> request) {
        try {
            final T result = request.perform();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!request.isCanceled()) {
                        request.deliverResponse(result);
                    }
                }
            });
        } catch (final VolleyError error) {
            postError(request, error);
        } catch (RuntimeException e) {
            postError(request, new VolleyError(String.valueOf(e.getMessage()), e));
        }
    }

    private <T> void postError(final Request<T> request, final VolleyError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.isCanceled()) {
                    request.deliverError(error);
                }
            }
        });
    }
}
