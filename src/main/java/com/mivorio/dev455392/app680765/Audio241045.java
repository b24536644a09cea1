/*
 * Runs a music-player screen that shows a playlist in a RecyclerView above a control bar with a
 * seek bar, times, title, play/pause, prev/next, shuffle and repeat. User actions go to a bound
 * AudioService as action intents started with startService. The playlist is either built here from
 * string-array resources or, when expandable, obtained from Audio241045_PlaylistManager, which
 * answers LOAD, EXPAND and SAVE requests with local broadcasts handled by PlaylistManagerReceiver.
 * Playback state comes back through AudioServiceReceiver and the one-second progressUpdater loop,
 * and PlaylistCacheTask reconciles a bound AudioCacheService with the playlist. onStart binds both
 * services and registers the receivers and onStop undoes those steps, so the service fields can be
 * null at any moment and most methods test them first.
 */
package com.mivorio.dev455392.app680765;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the listener for its own control buttons, for row taps and for row context menus;
 * refreshList passes this instance to the adapter for all three roles.
 */
public class Audio241045 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Context-menu group ids. The menu item id carries the playlist row position, and
     * onContextItemSelected dispatches on the group. Groups 1, 2 and 3 are used as literals for
     * ringtone, notification and alarm, and those same numbers double as permission request codes.
     */
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int CONTEXT_INFO_GROUP = 6;
    private static final int CONTEXT_DOWNLOAD_GROUP = 11;
    private static final int CONTEXT_DOWNLOAD_ONLY_GROUP = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_PLAY_GROUP = 14;
    private static final int CONTEXT_STREAM_GROUP = 15;
    private static final int CONTEXT_PAUSE_GROUP = 16;
    private static final int CONTEXT_STOP_GROUP = 17;
    private static final int CONTEXT_RESET_GROUP = 18;
    private static final int CONTEXT_DELETE_GROUP = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list the screen shows. It can be replaced by the playlist manager's result or by the
     * service's own playlist object in onServiceConnected, so it is not fixed for the activity's
     * lifetime.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is compared with R.string.no_track to decide whether a
     * title may be overwritten or blanked, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It chooses
     * between loading and building locally in onCreate, and it also drives the saving in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When true, the first track is played once both the service and the playlist are present.
     * onCreate sets it false, and onServiceConnected and refreshList reset it after use.
     */
    private boolean startFromBeginning;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists and restored
     * from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-spinner request made before the options menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Guards binding and unbinding of the cache service in onStart and onStop.
     */
    private boolean cacheServiceBound;
    private CacheConnectionHandle cacheSession;
    private PlaylistCacheTask cacheTask;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the one
     * toast.
     */
    private Toast toast = null;
    /**
     * ARGB tints for the bar's icons and texts. Both start equal and are recomputed from the
     * toolbar theme by applyToolbarColors.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Request code (1, 2 or 3) and row position of a ringtone action that is waiting for a
     * permission, or -1 when none is pending. They carry the user's choice across the system
     * screens to onActivityResult and onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is set;
     * serviceBinding is reset only in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed and reset
     * to -1 by onServiceConnected or refreshList, whichever first runs with both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    /**
     * Switches for the long-press menu entries and the toolbar share action;
     * onCreateItemContextMenu and onCreateOptionsMenu read them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Starts at -1 and is filled in onCreate from AppNames.getAppNameResId; it is later passed to
     * AppNames.getAppName when building fallback share text.
     */
    int accentColor = -1;

    /**
     * Runs the write-storage permission step of a ringtone action. With the permission already
     * granted it acts at once and clears the pending state. Otherwise the system request uses
     * ringtoneType as its request code so onRequestPermissionsResult can map it back, and a
     * rationale dialog comes first when the platform asks for one.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        // Stored before any dialog appears, because the listeners and result callbacks that
        // continue the action run later.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Both dialog buttons share this listener; only OK continues to the system
                        // request, and any other button drops the pending action.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio241045.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale with back or an outside touch also drops the pending
                // action.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The action has been handed on, so nothing remains pending for the result callbacks.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog in which one click listener serves both buttons, so callers tell
     * them apart by the button argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist while keeping the shuffle and repeat modes stored in preferences; LOADED
     * also saves the list and refreshes the bar, and EXPANDED ends the refresh spinner. NOT_LOADED
     * falls back to a full expansion, and an ERROR for expansion also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, since isSamePlaylist must
                // compare the service's list with the old one. It is also true when the service
                // has no playlist at all.
                boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the switch, so the adopted playlist takes
                // the user's current modes rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio241045_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // syncServicePlaylist already gives the new list to the service when it has
                    // one; the wasPlaying branch below sets it again and resets resumePosition.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted list back through the manager's SAVE action with the
                    // current modes applied.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist blinks the time, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so a full expansion starts, which ends later in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio241045_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the spinner stops after
                // any expansion broadcast.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.STATUS");
                if (key != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(key);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // A failed expansion has visible state to undo here, the spinner started
                        // by expandPlaylist; load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // the new one is handed over directly without index recovery.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list differs from the activity's current playlist field, the
                // current track position is carried into newPlaylist. When the service is on some
                // other playlist altogether, nothing is handed over and the method returns early.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept only if the item there is the track the
                    // service is playing. Otherwise the playing item is looked up in newPlaylist,
                    // first as an item and then by its uri; for example, a service index of 3
                    // pointing at a different track is replaced by newPlaylist.indexOf of the
                    // playing item.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            i = newPlaylist.indexOf(serviceItem);
                            if (i == -1) {
                                i = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // A lookup that found nothing gives -1, which fails isValidIndex and leaves
                    // newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The new list takes the service's current playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists, including when it had no playlist; the early
            // return above is the only path that skips the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app680765.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Mirrors the audio service's broadcasts into the control bar, but only while the service is
     * on this screen's playlist; any broadcast about another playlist is dropped by the first
     * test.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;

            } else if ("com.mivorio.dev455392.app680765.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is absent or is not a PlaybackState constant
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, and the bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again before
                        // use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop a real title is blanked, but the no-track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi rereads duration and position and restarts the
                        // one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current-time view blinks for as long as playback stays paused.
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row reflects the new service state.
                // recyclerView is set in onCreate before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev455392.app680765.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum set from
                    // getDuration; a missing extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev455392.app680765.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev455392.app680765.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text arriving while the
                // service is stopped becomes an empty title, unless the bar already shows the
                // no-track string or no title at all.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }
                }
                setTrackTitle(newStatus);
            } else if ("com.mivorio.dev455392.app680765.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app680765.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Cached
     * flags are checked against files on disk, queued downloads are started when queueing is on,
     * and play states are rewritten from the audio service. It returns whether any record changed,
     * and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Set by the creator before execute(); doInBackground reads the activity's fields directly
         * from the worker thread.
         */
        Audio241045 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheEnabled;
            boolean cacheQueue;
            boolean changed;
            boolean isCurrent;
            boolean samePlaylist;
            int count;
            int i;
            String id;
            AudioItem currentItem;
            AudioItem item;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;

            // Without a playlist or a cache service there is nothing to reconcile; false is
            // returned and no redraw follows.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(false);
            }

            // Both settings are read once per run, so a change made during the run takes effect on
            // the next task.
            cacheEnabled = CacheSettings.isCacheEnabled();
            cacheQueue = CacheSettings.isQueueEnabled();

            if (activity.audioService != null) {
                samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is on another playlist, AudioItem.empty() is compared instead
                // of its current item, and isCurrent is further guarded by samePlaylist below.
                currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                changed = false;

                count = activity.playlist.size();
                // isCancelled is checked on each step, so the cancel in onStop ends the loop
                // early.
                for (i = 0; i < count && !this.isCancelled(); ++i) {
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        id = item.uri;
                        isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(id)) {
                            cacheItem = activity.audioCacheService.getCacheItem(id);
                            // A record marked cached keeps its flag only when caching is enabled,
                            // it has a non-empty file path and the file at getItemPath exists;
                            // otherwise the flag is cleared. With caching disabled every cached
                            // flag in the playlist is cleared.
                            if (cacheItem.cached) {
                                File file;
                                boolean exists;
                                if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                    file = new File(activity.audioCacheService.getItemPath(id));
                                    exists = file.exists();
                                } else {
                                    exists = false;
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(id, false);
                                    changed = true;
                                }
                            } else {
                                // A DOWNLOADED record not yet flagged becomes flagged when its
                                // file exists and is reset to NONE when it does not; either way it
                                // counts as changed.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file;
                                    boolean exists;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                        file = new File(activity.audioCacheService.getItemPath(id));
                                        exists = file.exists();
                                    } else {
                                        exists = false;
                                    }
                                    if (exists) {
                                        // Have downloaded and exists - ensure flag set
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            cacheState = cacheItem.state;
                            // Queued items are sent to download only with queueing enabled, and
                            // only when they are downloadable and not live streams.
                            if (cacheQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record is set to STOPPED unless it is the
                                // audio service's current track on this playlist.
                                if (!samePlaylist || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // For the service's current track the cache state is rewritten from the
                        // service: STREAMING or PLAYING while playing, PAUSED while paused,
                        // untouched when stopped. This runs whether or not the cache already had a
                        // record for the track.
                        if (samePlaylist && isCurrent) {
                            //  Confirm current status of playing item
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                //  No audio service bound
                count = activity.playlist.size();
                changed = false;
                // Without an audio service only file flags are reconciled; queued downloads and
                // play states are left as they are.
                for (i = 0; i < count && !this.isCancelled(); ++i) {
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        id = item.uri;
                        if (activity.audioCacheService.hasItem(id)) {
                            cacheItem = activity.audioCacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                File file;
                                boolean exists;
                                if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                    file = new File(activity.audioCacheService.getItemPath(id));
                                    exists = file.exists();
                                } else {
                                    exists = false;
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(id, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file;
                                    boolean exists;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {
                                        file = new File(activity.audioCacheService.getItemPath(id));
                                        exists = file.exists();
                                    } else {
                                        exists = false;
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache skips the redraw.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, while paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        // Starts false, so the first tick hides the time and later ticks toggle it. The flag lives
        // in the runnable and is not reset by start or stop, so a restarted blink may begin in
        // either phase.
        private boolean titleBlinkVisible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Does nothing until currentTimeView has been found by setCurrentTime. The view is made
     * visible at once so the blink begins from a shown time.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The time stays shown once the blink stops.
     */
    void stopTitleBlink() {
        // Has the same precondition as startTitleBlink: without a found currentTimeView the
        // blinker keeps running.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored; one lazily created Toast is reused, so a new message
     * replaces the shown text instead of queueing another toast.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Pulls the position from the service and reschedules itself one second later on the seek bar
     * while the service is playing. It stops rescheduling on the first run that finds the service
     * not playing, or when the service or seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00 in the time text.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }
                    // The one-second delay is the update rate of both the seek bar and the
                    // current-time text.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports activity and the
     * service is on this playlist, play in every other case. Button references are looked up
     * lazily when missing.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean playing = isActive && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text from a track's tags: the title, then whichever of artist, album and year
     * are present in parentheses, comma-separated, then the uri when it is shareable. For example,
     * title Song with album Live and no artist or year gives Song (Live). The result is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        String artist;
        String album;
        String year;
        String nowPlaying;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        nowPlaying = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Only the present tags go inside the parentheses; with none of them the title
                // stands alone without empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri is used alone; the inner test only turns a null or empty
                // uri into an empty string.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
                nowPlaying = title;
            }
        }

        // Empty text leaves the choice of a fallback to the caller.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private int toolbarColor;

    /**
     * Tints the bar's controls. Play, pause, prev, next, title and both times get the active
     * color, while shuffle and repeat get the inactive one until their update methods retint them.
     * A text color of -1 means none was given, so the active color comes from the toolbar theme's
     * primary text color; the inactive color is the theme's secondary text color, with the active
     * color passed as its second argument.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        int style;

        if (toolbarTextColor == -1) {
            style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, style));
            }
        } else {
            activeIconColor = toolbarTextColor;
        }
        // Without a toolbar theme attribute both colors end up equal.
        inactiveIconColor = activeIconColor;

        style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, style), activeIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeIconColor);
        }
    }

    /**
     * On connection the service is taken from the binder and the bar refreshed, then playlists are
     * reconciled: a service with no or an empty playlist is given this one, while a service
     * already on the same playlist supplies its playlist object to the field and the adapter.
     * Pending auto-play requests run only after that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blink, which onStop stopped.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none and replaced by this screen's
                // list.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // An explicit track from the launching intent takes priority over
                // startFromBeginning, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is pointed at its data file and this activity's cache
     * file is merged in, then a new PlaylistCacheTask checks the playlist against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The data file is selected before the merge and before the task, so both work on the
            // same cache.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeCache("Audio241045_cache.dat");
            // The task's activity field must be set before execute, since doInBackground
            // dereferences it immediately.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio241045.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Writing system settings needs an explicit user grant from Android 6.0 (API 23) on; on
     * earlier versions the manifest permission suffices, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The screen's return
     * arrives in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which resumes the
     * stored ringtone action.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        permissionRequestCode = code;
        permissionTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // The package: uri makes the settings screen open on this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app680765"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false. The result hides the ringtone entry and blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * onCreate can call this before onCreateOptionsMenu has run, so without a menu item the
     * request is remembered and replayed when the menu is built.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a spinner stopped before the menu existed does not
     * start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the bar from the service. When the service is on this playlist the seek bar is
     * enabled and sized to the track duration, the times and title are filled and the progress
     * loop starts if playing; otherwise everything resets to zero with the no-track title. The
     * seek listener is installed again on each call.
     */
    private void refreshPlaybackUi() {
        // Looked up fresh on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service title overwrites the bar only when nothing meaningful is shown,
                    // so an error or status text survives a refresh. playTrack clears
                    // trackTitleView to force this overwrite after starting a new track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int newPosition = audioService.getCurrentPosition();
                    String time;
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        time = TimeFormatter.format(newPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);
                    // Only a playing service starts the progress loop; a paused one shows a still
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the loop report fromUser
                        // false and never seek. The time text follows the drag even when the
                        // service is on another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // With no service, or one on another list, the bar is disabled and reset, which
                // also stops the blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // recyclerView is assigned in onCreate before onStart, the first caller, can run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio241045_activity_title);
        return title;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable;

        isReachable = parentChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the screen: inflates the control bar from its stub, wires the buttons to this
     * activity, sets up the list, restores saved dialog and status state, then obtains the
     * playlist from the manager or builds it from resource arrays. Service binding is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio241045_activity_title);

        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button references are cached in fields so updatePlayPauseButtons and the click handling
        // can reuse them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // LIST
        boolean isShowingTrackInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance; -1 marks it as not yet looked up.
        if (accentColor == -1) {
            accentColor = AppNames.getAppNameResId(this);
        }

        // Restores the track-info dialog content and scroll offset, the status text and the
        // refresh flags saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track still waiting for info when the state was saved also selects an immediate
            // playlist load below.
            isShowingTrackInfo = (pendingTrack != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored before the branches below, which may override them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no track plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // While the manager is still expanding, no new request is sent: on a fresh start only the
        // expandable and refresh flags are computed, and the spinner resumes if the manager is
        // also loading.
        if (Audio241045_PlaylistManager.isExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio241045_track_types, R.array.Audio241045_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio241045_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }

        } else {
            // Expandable playlists come from the manager's saved file, answered later by
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio241045_track_types, R.array.Audio241045_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed
                // instead when a track-info dialog is shown or pending.
                loadPlaylist(showingTrackInfo || isShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with modes from preferences and the class name as its id, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio241045/playlist_680765_455392_241045";
                builder = builder.addTracks(this,
                        R.array.Audio241045_track_files,
                        R.array.Audio241045_track_titles,
                        R.array.Audio241045_track_descriptions,
                        R.array.Audio241045_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text color yet; onToolbarSwatchReady calls again with the real one.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with a fixed icon, or removed entirely when
        // disabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh action is needed; a spinner request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled here fall through to the superclass at the end.
        boolean isHandled = false;
        Playlist.PlaylistMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            // The shuffle choices leave isHandled false, so after switching the mode they also
            // pass to the superclass.
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            // Repeat choices are handled only when a playlist exists; otherwise they pass to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the current track only while the service is on this playlist and its
                // index is valid; otherwise a toast explains there is none.
                if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;

            case R.id.refresh:
                // The scroll and track state are saved before the manager rebuilds the playlist,
                // so the list can return to the same row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.share: {
                // Share text prefers the service's current title and shareable uri; without a
                // service track it formats the playlist's current item; failing both it names the
                // app.
                String nowPlaying = "";
                AudioItem item1;
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no-track string is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);
                isHandled = true;
                break;
                }

            default:
                break;
        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service before starting it, so play on this
                    // screen takes over a service that was on another list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    playIntent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service is on this list prev and next go to the service; otherwise
                // only the local current index moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                String message;
                switch (mode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                       message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                       message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a valid row only. Each entry stores the row position as its
     * item id so onContextItemSelected can find the track. The info entry needs an item at that
     * row, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group ids 1, 2 and 3 here match the literal cases in onContextItemSelected.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem audioItem;
        Intent shareIntent;
        int position = item.getItemId();
        String message;
        // Items with id -1 carry no row and go straight to the superclass. For the others, a
        // branch whose preconditions fail breaks out and still returns true at the end; only the
        // default case defers to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Starts a download that, once finished, fires a PendingIntent playing the track.
                // The play intent carries the index, playlist id, manager prefix, title and a
                // PendingIntent for a playlist load request.
                case CONTEXT_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                int actionId = IdGenerator.nextId();
                                Playlist actionPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev455392.app680765.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
                                if (actionPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_ID", actionPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_MANAGER_PREFIX", Audio241045_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev455392.app680765.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio241045_PlaylistManager.createLoadIntent(this, "Audio241045_playlist.json");
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so the two do not match and replace each other.
                                playIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent actionIntent = PendingIntent.getService(this, actionId, playIntent, 0);

                                if (actionIntent != null) {
                                    // With the cache service bound the call is direct; otherwise
                                    // the same request goes out as a DOWNLOAD intent that starts
                                    // the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, actionIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY_INTENT", actionIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Downloads without playing afterwards; live streams and non-downloadable items
                // are skipped.
                case CONTEXT_DOWNLOAD_ONLY_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Deletes the cached copy, through the bound service or through a DELETE intent
                // when it is not bound.
                case CONTEXT_DELETE_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                // Play and stream both go through playTrack; the group does not change how the
                // track is started.
                case CONTEXT_PLAY_GROUP:
                case CONTEXT_STREAM_GROUP:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PAUSE_GROUP:
                    // Pause and stop act only on the current track of the playlist the service is
                    // playing; any other row does nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_STOP_GROUP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                // Resets saved progress. For the service's current track it also seeks to 0; for
                // other rows only the cache record's progress is zeroed. The list redraws only
                // when something was reset and an adapter exists.
                case CONTEXT_RESET_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isAvailable = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            isAvailable = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            isAvailable = true;
                        }

                        if (isAvailable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Shares the chosen row's formatted text, falling back to the app name when the
                // row yields none.
                case CONTEXT_SHARE_GROUP:
                    if (shareMenuEnabled) {
                        shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));
                                }
                                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, message);
                                shareIntent = i;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Literal groups 1, 2 and 3 are ringtone, notification and alarm. Without the
                // write-settings grant the settings screen comes first; with it the storage
                // permission step runs.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;

                // Stores the track and opens the progress dialog; onPrepareDialog then starts the
                // matching metadata task.
                case CONTEXT_INFO_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLive = audioItem.trackType.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Request code for the system settings screen, kept apart from 1, 2 and 3, which serve as
     * permission request codes.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The result code is not used; canWriteSettings is checked again instead. On success the
     * stored action continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and acts only when the first
     * result is granted; an empty result array, as for an interrupted request, does nothing. The
     * pending state is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Hands the track to SetRingtoneService after checks: external storage must be mounted, the
     * row must hold an item, the item must not be a live stream, and type 1 needs telephony. Each
     * failed check shows its own toast.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        Intent intent;
        AudioItem item = null;

        String ExternalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(ExternalStorageState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only type 1
                        // needs it.
                        if (hasTelephony() || (ringtoneType != 1)) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have labels; any other type throws, so callers must pass one of those.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    @Override
    protected void onDestroy() {

        // The running metadata task is cancelled and forgotten before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Runs on every pause so the list position and current track are stored before the screen
        // may be destroyed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning to an expandable playlist rereads the manager's stored status: EXPANDED triggers a
     * new expansion, SAVED a load of a file up to one day old (86,400,000 ms); any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.restart();
            PlaylistStatus status = Audio241045_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Managed-dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * True while the track-info dialog is shown; cleared by its OK button or cancel and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    MetadataTask currentTask;
    /**
     * Uri of the last stream that gave no info; isNewBadHtml compares against it to avoid asking
     * that stream again.
     */
    volatile String lastBadHtml;

    /**
     * Creates the info dialog and the progress dialog; onPrepareDialog fills their content. The
     * progress dialog is discarded with removeDialog after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // track and removes the dialog; with no task running the cancel only dismisses it.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog each section (artist, album, year, stream details, description) shows
     * its heading, rule and text only when the text is non-empty. For the progress dialog it
     * starts the fetch that suits the pending track: stream metadata for live streams, asset
     * metadata for bundled files, stream info for other uris.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View titleView;
        View lineView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the no-title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    titleView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The same show-or-hide pattern repeats for each section, so an absent field
                    // leaves no empty heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout; it restores the
                                // offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO: {
                // Copied into a final local so the listeners and runnables below keep the track
                // after pendingTrack is cleared.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream that already failed, with the same uri as lastBadHtml, is
                        // shown at once with empty info instead of being queried again.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {

                                @Override
                                public final void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onCancelled() {
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {

                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onCancelled() {
                            }
                        };
                        // Bundled files are opened through the AssetManager with the playlist
                        // folder prefixed when set; for example, folder music and uri a.mp3 open
                        // music/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoLoadedListener(this, item));
                            currentTask = assetTask;
                            try {
                                String assetFilename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the uri as the asset path.
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});

                            } catch (IOException e) {
                                // openFd fails for missing assets and for compressed ones. The
                                // task and track are cleared, and the dialog removal and toast are
                                // posted to the handler, so they run after this prepare call
                                // returns.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Audio241045.this, getString(R.string.no_track_info_for_track, item.title), Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no pending track the dialog is removed and a toast shown, also through
                    // the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio241045.this, R.string.error_no_track_selected, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True for any non-null uri other than the last failed one; null is never treated as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Final step of a fetch: clears the task and pending track, then on the handler swaps the
     * progress dialog for the info dialog. Stream info adds the song title and a status block;
     * artist, album and year are set to empty strings and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String title;
                    String description;
                    // ShoutcastInfo.empty() is compared by reference with !=.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        title = item.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // The song title follows two line separators; an empty song title
                            // leaves the track title alone.
                            title = title + newline + newline + shoutcastInfo.getSongTitle();
                        }
                        // A non-zero streamStatus selects the online text, and the lines for
                        // listeners, peak, maximum and bitrate follow, one per line.
                        description = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        title = item.title;
                        description = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream that gave no info is not asked again.
                    if (shoutcastInfo == null && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button active in SHUFFLE and inactive in SEQUENTIAL; SEQUENTIAL and
     * unlisted modes also reset the drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        int color;
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
			}
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode name in preferences and shows the message when given.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;

            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order from it.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored every time, so getShuffleMode returns it on the next query.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat drawable and tint: OFF uses the plain drawable and inactive tint, ONE_TRACK
     * the repeat-one drawable and active tint, ALL_TRACKS the plain drawable and active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                // The final setColorFilter with SRC_IN sets the tint for each of the three listed
                // modes.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
     * mode name in preferences and shows the message when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service takes the mode through its setter even when it is on another playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; list position and player
     * state go to getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev455392.app680765.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences decide: the stored name, or OFF when none is stored. The playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // valueOf throws for a stored name that is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode: the stored name or SEQUENTIAL, with the playlist and service
     * fallbacks used only without a preferences object; valueOf throws for an unknown stored name.
     */
    private Playlist.PlaylistMode getShuffleMode() {

        Playlist.PlaylistMode shuffleMode = null;

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index; refreshList scrolls back to the stored row.
     */
    private void savePlaybackState() {
        String key;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        key = playlist.playbackState.name();
                        editor.putString("playerState", key);

                        firstIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", firstIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as the one shown, whatever the
     * playback state; most UI updates check this before showing service state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Registers a playlist built with the usual key, modes and id as the manager's current
     * playlist, then asks the manager to expand the resource arrays and save the result to the
     * json file. The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio241045_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio241045/playlist_680765_455392_241045";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The manager reads its current playlist from this static slot, so it is set before the
        // intent is sent.
        Audio241045_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241045_track_files);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241045_track_titles);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241045_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241045_track_types);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME", "Audio241045_playlist.json");
        // The manager is asked to save after expanding, which the PLAYLIST_EXPANDED branch relies
        // on, since unlike PLAYLIST_LOADED it does not save.
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved json file with maxTimeAgo milliseconds as the maximum
     * age; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxTimeAgo) {
        Intent intent = new Intent("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.action.LOAD", null, this, Audio241045_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME", "Audio241045_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeAgo);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this activity as context and as the click and context
     * listener, and later only swaps the playlist. It then scrolls to the saved row and runs a
     * pending auto-play when the service is stopped or paused on another playlist.
     */
    void refreshList() {

        if (recyclerView == null) {
            return;
        }
        // The adapter can receive a null playlist here when the manager has not answered yet.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio241045));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Auto-play waits for both the playlist and the service; if either is missing the request
        // stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int index = autoPlayTrack;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service playing, or paused on this same list, is not restarted. For example,
                // with autoPlayTrack 2 and the service paused on this list, nothing plays but
                // autoPlayTrack still resets to -1.
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(index);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that index and the
     * service is known, hands the playlist to the service and starts it at that index. Without a
     * bound connection the play intent is also used to bind and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes the next refreshPlaybackUi take the new track's
            // title from the service.
            trackTitleView = null;

            // Binding with the play intent avoids a second bind while one is in progress, because
            // serviceBinding is set first.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sends a SAVE request for the json file; the manager takes the list to save from its static
     * current-playlist slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.action.SAVE", null, this, Audio241045_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME", "Audio241045_playlist.json");
        // The slot is set before startService so the manager finds this list when it handles the
        // request.
        Audio241045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Saves the track-info dialog content, its scroll offset, the refresh flags and the status
     * text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Binds the audio service with a START intent and binds the cache service, registers the three
     * local receivers, each only if not already registered, then refreshes the bar. onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Either flag blocks a second bind while a connection exists or is on its way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev455392.app680765.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only when not already bound; its connection starts the cache
        // task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent, since onStop nulls them after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app680765.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app680765.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app680765.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app680765.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app680765.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, stops the blink, unregisters the receivers and drops cached view
     * references.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // A save already in progress is not duplicated.
        if (playlistExpandable && (!Audio241045_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // Cancelling makes the task's loop end early and its onPostExecute skip the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only serviceBinding is set also covers a bind whose connection has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // The blink starts again when the service connects after a restart.
        stopTitleBlink();

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared views are looked up again lazily on the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request, so a later menu rebuild does not restart it.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 leaves the bar color unchanged; the text color, -1 or not, goes to
     * applyToolbarColors, which uses the theme when given -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }
}
