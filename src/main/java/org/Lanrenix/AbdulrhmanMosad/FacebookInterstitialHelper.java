/*
 * Provides an interstitial helper that never loads or shows an ad: each static initializer and
 * override either returns false or does nothing, so every readiness or show check made through
 * these methods fails.
 */
package org.Lanrenix.AbdulrhmanMosad;

import android.app.Activity;
import android.content.Context;

public class FacebookInterstitialHelper extends InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBaseBlank";
    protected static final boolean AUDIO_INCLUDED = true;

    /**
     * The placement id is accepted but not stored.
     */
    public FacebookInterstitialHelper(String placementId) {
    }

    public static boolean initializeSDK(Context context) {
        return false;
    }

    public static boolean initializeSDK(Context context, String placementID) {
        return false;
    }

    /**
     * Both arguments are ignored and no consent state is kept.
     */
    public static void setPersonalizedAdsConsent(Context context, boolean personalizedAdsAllowed) {
    }

    @Override
    protected boolean initializeInterstitial(final Activity activity) {
        return false;
    }

    @Override
    protected RunnableTiming getRunnableTiming() {
        // This is the only override whose result is not false or empty.
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected boolean isReadyToShowInterstitial(final Context context) {
        return false;
    }

    @Override
    protected boolean showInterstitial(final Activity activity) {
        return false;
    }

    @Override
    protected void hideInterstitial() {
    }

    @Override
    protected void destroyInterstitial() {
    }
}
