/*
 * Coordinates an interstitial ad with the app's audio playback and with a follow-up action
 * supplied by the caller. Static state, shared by every subclass, pauses AudioService around an
 * ad. startAudioService registers AudioServiceReceiver and asks the service to pause, the receiver
 * saves the item reported as Paused, and playIfPaused later asks the service to resume that item.
 * For each instance, show stores a pending action and runs it before showing, after showing, or
 * when the hosting activity pauses or stops, depending on the subclass's getState. Each of these
 * paths then reports to AdManager.onInterstitialDone.
 */
package com.mivorio.dev455392.app680765;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

@SuppressWarnings({"PublicConstructor", "UnusedDeclaration"})
public abstract class InterstitialHelperBase {

    // True from startAudioService until the first Paused broadcast. The receiver records an item
    // only while this is true.
    static boolean listeningForPause;
    private static boolean audioServiceBound;

    private static Context appContext;

    private static LocalBroadcastManager localBroadcaster;
    private static AudioServiceReceiver audioReceiver;
    static AudioItem pendingItem;

    private Runnable pendingAction;

    boolean enabled = true;

    // The receiver is registered before the pause request so it is in place when the service
    // reports Paused. startService returns null when the service cannot be found, and that case
    // undoes the setup.
    protected static void startAudioService(Context context) {
        localBroadcaster = LocalBroadcastManager.getInstance(context);
        InterstitialHelperBase.appContext = context;
        registerReceiver();
        listeningForPause = true;
        ComponentName componentName = context.startService(
                new Intent("com.mivorio.dev455392.app680765.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class));
        audioServiceBound = componentName != null;
        if (!audioServiceBound) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            InterstitialHelperBase.appContext = null;
            listeningForPause = false;
            unregisterReceiver();
        }
    }

    // Does nothing unless startAudioService succeeded since the last call. Clearing appContext at
    // the end makes repeated calls no-ops.
    protected static void playIfPaused() {
        Context context = InterstitialHelperBase.appContext;

        if (context != null && audioServiceBound) {
            unregisterReceiver();

            // A null pendingItem means no Paused report arrived, so there is nothing to resume.
            if (pendingItem != null) {
                Intent intent = new Intent("com.mivorio.dev455392.app680765.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.AUDIO_ITEM", pendingItem);
                context.startService(intent);
                pendingItem = null;
            } else {
                listeningForPause = false;
            }
        }

        appContext = null;
    }

    static void registerReceiver() {
        // Guarded by the null check so repeated starts do not register a second receiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app680765.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcaster.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver() {
        if (audioReceiver != null) {
            try {
                localBroadcaster.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("InterstitialHelperBase", "IllegalArgumentException calling unRegisterReceiver: " + e.getMessage());
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        // Cleared after running, so each action runs at most once across show and the activity
        // callbacks.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isReady();

    protected abstract boolean canLoad(Context context);

    protected abstract void load();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean showActivity(Activity activity);

    protected void onActivityResumed(Activity activity) {
        // Default does nothing
    }

    protected final void onActivityPaused() {
        if (getState() == AdState.RUN_ON_PAUSE || getState() == AdState.RUN_ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    protected final void onActivityStopped() {
        if (getState() == AdState.RUN_ON_PAUSE_OR_STOP) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    @SuppressWarnings("PublicMethod")
    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        // Example: with RUN_BEFORE_SHOW the action runs here, and the later call finds it already
        // cleared. With RUN_ON_PAUSE it waits for onActivityPaused unless the show fails.
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        boolean shown = showActivity(activity);

        // If the ad was not shown, the action runs now rather than waiting for activity callbacks.
        if (!shown || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return shown;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String state;

            if (intent == null) {
                return;
            }

            action = intent.getAction();
            if (!"com.mivorio.dev455392.app680765.broadcast.STATE_CHANGED".equals(action)) {
                return;
            }

            state = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.STATE");
            // The STATE extra must hold the name of a PlaybackState constant, since valueOf throws
            // otherwise.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    // Only the first Paused report after startAudioService is kept, so later
                    // pauses cannot overwrite the item to resume.
                    if (listeningForPause) {
                        pendingItem = intent.getParcelableExtra("com.mivorio.dev455392.app680765.extra.CURRENT_ITEM");
                        listeningForPause = false;
                    }
                    break;

                case Playing:
                case Stopped:
                case Preparing:
                    break;

                default:
                    break;
            }
        }
    }
}
