package org.Lanrenix.AbdulrhmanMosad;

import android.os.Binder;

/**
 * Binder handed to clients in the same process. It gives them the service object itself, so
 * they can call its public methods directly.
 *
 * @param <T> the type of the service
 */
public class LocalBinder<T> extends Binder {
    /**
     * The service this binder was created by.
     */
    private final T mService;

    /**
     * @param service the service returned by {@link #getService()}
     */
    public LocalBinder(T service) {
        mService = service;
    }

    /**
     * @return the service this binder belongs to
     */
    public T getService() {
        return mService;
    }
}
