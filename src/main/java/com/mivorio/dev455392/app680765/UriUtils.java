/*
 * Both methods return the very Uri they are given. convert first checks that it has a scheme, and
 * transform ignores its code.
 */
package com.mivorio.dev455392.app680765;

import android.net.Uri;

/** Prepares addresses for the apps they are handed to. */
public final class UriUtils {

    private UriUtils() {
    }

    /** The address as the app for its kind takes it; the code names that kind and is not read here. */
    public static Uri transform(Uri uri, int code) {
        return uri;
    }

    /** The address an outside app can open; throws IllegalArgumentException without a scheme. */
    public static Uri convert(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme in " + uri);
        }
        return uri;
    }
}
