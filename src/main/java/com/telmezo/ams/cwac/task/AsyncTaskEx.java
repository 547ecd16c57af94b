package com.telmezo.ams.cwac.task;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a pool of background threads shared by all tasks of this kind, in the
 * order the tasks were executed (up to the pool size at once). Unlike android.os.AsyncTask it has
 * no UI-thread steps: whatever the result is for, doInBackground delivers it itself.
 *
 * @param <Params>
 *            Type of the arguments given to execute
 * @param <Progress>
 *            Type of progress units (not reported by this class)
 * @param <Result>
 *            Type of the result of doInBackground
 */
public abstract class AsyncTaskEx<Params, Progress, Result>
{
    private static final String TAG = "AsyncTaskEx";

    private static final int POOL_SIZE = 3;
    private static final int KEEP_ALIVE_SECONDS = 10;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory()
    {
        private final AtomicInteger count = new AtomicInteger(1);

        public Thread newThread(final Runnable _r)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    // Below the UI thread, so that loading thumbnails does not slow scrolling.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    _r.run();
                }
            }, "AsyncTaskEx #" + count.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    };

    private static final ThreadPoolExecutor EXECUTOR;

    static {
        EXECUTOR = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY);
        // Idle threads end after the keep-alive time, so an unused pool holds no threads.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Does the work on a background thread, with the arguments given to execute.
     */
    protected abstract Result doInBackground(Params... _params);

    /**
     * Queues the task and returns at once. A runtime exception thrown by doInBackground is logged
     * and ends only this task.
     */
    @SafeVarargs
    public final AsyncTaskEx<Params, Progress, Result> execute(final Params... _params)
    {
        EXECUTOR.execute(new Runnable()
        {
            public void run()
            {
                try {
                    doInBackground(_params);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Task " + AsyncTaskEx.this.getClass().getName() + " failed", e);
                }
            }
        });
        return this;
    }
}
