package com.mivorio.dev455392.app680765;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens' calls run and no ad is
 * loaded or shown, so the ad layouts stay empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }

    /** Reloads the ads after the screen comes back; there are none. */
    public static void restart() {
    }

    /** An interstitial ended; there are none to count. */
    public static void onInterstitialDone() {
    }
}
