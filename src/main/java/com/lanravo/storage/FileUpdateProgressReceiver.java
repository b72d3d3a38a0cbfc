/*
 * Wraps a callback so the download thread can report progress, completion and errors. Each report
 * is posted to the main looper, so the callback runs on the UI thread in the order the reports
 * were made.
 */
package com.lanravo.storage;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a download's progress, completion and errors to its callback on the main thread.
 */
public class FileUpdateProgressReceiver {
    private final Callback mCallback;
    /**
     * Bound to the main looper whichever thread builds the receiver, so callbacks never run on the
     * download thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onProgress(int progress);

        void onCompleted(boolean success);

        void onError(Exception exception);
    }

    public FileUpdateProgressReceiver(Callback callback) {
        mCallback = callback;
    }

    public void progress(final int percent) {
        // The percent is captured by value, so each posted call shows the figure from when it was
        // reported.
        mHandler.post(() -> mCallback.onProgress(percent));
    }

    public void completed(final boolean success) {
        mHandler.post(() -> mCallback.onCompleted(success));
    }

    public void error(final Exception exception) {
        mHandler.post(() -> mCallback.onError(exception));
    }
}
