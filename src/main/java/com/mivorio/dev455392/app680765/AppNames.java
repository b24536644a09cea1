package com.mivorio.dev455392.app680765;

import android.content.Context;

/** The app's name as the screens show and share it. */
public final class AppNames {

    private AppNames() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }

    /** The ad unit of the app; the ad stand-in has none, so 0. */
    public static int resolveAdId(Context context) {
        return 0;
    }
}
