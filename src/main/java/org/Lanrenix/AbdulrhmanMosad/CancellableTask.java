package org.Lanrenix.AbdulrhmanMosad;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A one-shot background task in the manner of AsyncTask: {@link #execute} runs
 * {@link #doInBackground} on a worker thread and hands its result to {@link #onPostExecute} on the
 * main thread. A cancelled task delivers nothing. Tasks run side by side, so a slow stream request
 * never holds up another task.
 *
 * @param <P> the parameter given to execute
 * @param <R> the result handed to the main thread
 */
public abstract class CancellableTask<P, R> {
    /**
     * Shared pool of daemon worker threads, grown on demand.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CancellableTask");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;
    private Future<?> mFuture;
    private boolean mExecuted;

    /**
     * Starts the task. A task runs once; a second call throws IllegalStateException.
     */
    public final synchronized void execute(final P param) {
        if (mExecuted) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        mExecuted = true;
        onPreExecute(param);
        if (mCancelled) {
            return;
        }
        mFuture = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                final R result = doInBackground(param);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels the task: its result is never delivered. With mayInterruptIfRunning the worker
     * thread is interrupted and {@link #onCancelled()} may close what it is blocked on.
     *
     * @return false if the task was already cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        Future<?> future;
        synchronized (this) {
            if (mCancelled) {
                return false;
            }
            mCancelled = true;
            future = mFuture;
        }
        if (mayInterruptIfRunning) {
            onCancelled();
        }
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
        return true;
    }

    /**
     * Whether cancel has been called.
     */
    public final boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Called on the calling thread by execute, before the work is queued.
     */
    protected void onPreExecute(P param) {
    }

    /**
     * Called on the cancelling thread when the task is cancelled with interruption; releases
     * blocking resources (sockets, connections) so the worker ends promptly.
     */
    protected void onCancelled() {
    }

    /**
     * The work, run on a worker thread.
     */
    protected abstract R doInBackground(P param);

    /**
     * Receives the result on the main thread, unless the task was cancelled.
     */
    protected abstract void onPostExecute(R result);
}
