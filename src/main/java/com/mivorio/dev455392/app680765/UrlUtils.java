/*
 * Static checks on a Uri's scheme plus display helpers. Scheme matches are exact, case-sensitive
 * string compares, and a null scheme matches nothing.
 */
package com.mivorio.dev455392.app680765;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells addresses apart and formats them for display. */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** An address of this app's own scheme. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** An address the page's WebView loads itself. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    public static String formatForDisplay(String url) {
        // Decodes percent escapes so the address reads as typed.
        return Uri.decode(url);
    }

    /** The tel: address with the separators taken out of its number. */
    public static Uri normalizePhone(Uri uri) {
        // Only the part after tel: is cleaned. PhoneNumberUtils drops separators such as spaces,
        // dashes and parentheses.
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }
}
