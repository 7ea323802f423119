package org.Lanrenix.AbdulrhmanMosad;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the interstitial ad helpers: each subclass loads, shows, hides and destroys an
 * interstitial for one ad network.
 */
public abstract class InterstitialHelperBase {

    /**
     * When the runnable that follows an interstitial is run.
     */
    protected enum RunnableTiming {
        /**
         * The subclass runs it itself.
         */
        HANDLED_BY_SUBCLASS
    }

    /**
     * Starts loading an interstitial for the activity.
     *
     * @return true when loading was started
     */
    protected abstract boolean initializeInterstitial(Activity activity);

    /**
     * @return when the runnable following an interstitial is run
     */
    protected abstract RunnableTiming getRunnableTiming();

    /**
     * @return true when ads may be shown at all
     */
    protected abstract boolean shouldShowAds();

    /**
     * @return true when a loaded interstitial can be shown now
     */
    protected abstract boolean isReadyToShowInterstitial(Context context);

    /**
     * Shows the loaded interstitial over the activity.
     *
     * @return true when it was shown
     */
    protected abstract boolean showInterstitial(Activity activity);

    /**
     * Hides an interstitial that is showing.
     */
    protected abstract void hideInterstitial();

    /**
     * Releases the interstitial.
     */
    protected abstract void destroyInterstitial();
}
