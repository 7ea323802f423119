package org.Lanrenix.AbdulrhmanMosad;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes one file on a background thread and reports the result on the main thread.
 */
public class DeleteFileTask {
    /**
     * Told on the main thread once the delete has been tried.
     */
    public interface OnCompletedListener {
        /**
         * @param deleted true if the file is gone
         */
        void onCompleted(boolean deleted);
    }

    private final OnCompletedListener mListener;

    /**
     * @param listener told the result, may be null
     */
    public DeleteFileTask(OnCompletedListener listener) {
        mListener = listener;
    }

    /**
     * Starts deleting the file at the path.
     */
    public void execute(final String path) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            File file = new File(path);
            final boolean deleted = file.delete() || !file.exists();
            if (mListener != null)
                main.post(() -> mListener.onCompleted(deleted));
        }, "DeleteFileTask");
        thread.setDaemon(true);
        thread.start();
    }
}
