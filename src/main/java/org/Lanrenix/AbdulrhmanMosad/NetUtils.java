package org.Lanrenix.AbdulrhmanMosad;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network helpers.
 */
public final class NetUtils {
    private NetUtils() {
    }

    /**
     * Whether the active network is metered (e.g. mobile data), so that data use should be kept
     * low.
     *
     * @return true on a metered network; false on an unmetered one or when it cannot be told
     */
    public static boolean isNetworkConstrained(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            return cm.isActiveNetworkMetered();
        } catch (SecurityException e) {
            return false;
        }
    }
}
