/*
 * Builds and fires intents that pass an address to whichever app handles it.
 */
package com.mivorio.dev455392.app680765;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand addresses to other apps. */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** Opens the address in the app that views it; throws ActivityNotFoundException if none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** A message address (sms, smsto) is sent to; any other is viewed. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme is compared exactly, so "SMS" or a null scheme gives a view intent.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Returns false instead of throwing when no app can open the address.
     */
    public static boolean openUri(Context context, Uri uri) {
        try {
            openUrl(context, uri.toString());
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
