package com.mivorio.dev455392.app680765;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Processes playlist requests (load, expand, save and cancel) on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audio241045_PlaylistManager extends IntentService {

    /**
     * <p>Prefix for the intents that this service supports.</p>
     */
    public static String getActionPrefix() {
        // The returned prefix matches every action and broadcast constant below, but not the extra
        // keys, which lack the "Audio241045." segment, so extras cannot be built from this prefix.
        return "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.";
    }

    // -------- Private parameters and methods --------

    private static final String PREFERENCES_NAME = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_LOADED = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app680765.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev455392.app680765.Audio241045.PlaylistManager.broadcast.ERROR";

    /**
     * <p>The broadcast manager keeps track of locally registered intent receivers
     * and is used to broadcast events that occur during processing (such as a
     * playlist becomes loaded).</p>
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * <p>Status value reflecting the current state of processing performed by this
     * service.</p>
     */
    private volatile PlaylistStatus status;
    /**
     * <p>The loader is used to perform the heavy lifting of saving or loading playlist objects to or
     * from files (respectively).</p>
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * <p>The expander is used to perform the heavy lifting of expanding playlist content.</p>
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * <p>Indicates whether processing (such as loading or expanding a playlist)
     * has been cancelled.</p>
     */
    private volatile boolean cancelled;
    /**
     * <p>Holds the playlist that was last loaded, expanded or set.</p>
     */
    private static Playlist currentPlaylist;


    /**
     * <p>Attempts to load the named playlist from a file.</p>
     * @param filename Name of the file.
     * @param maxAgeMillis Maximum age of the playlist in milliseconds. Zero or less
     * means there is no age limit on the playlist.
     * @return Playlist object representing the loaded file or null
     * if there was a problem.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from the start of
                // the request rather than the end of a slow read.
                long beginTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() == false && this.loader.isFailed() == false) {
                    long age = beginTime - this.loader.timestamp;
                    // The age limit applies only when maxAgeMillis is positive. For example, with
                    // a one-day limit of 86400000 ms, a file stamped 90000000 ms before the load
                    // began is STALE. A timestamp after beginTime gives a negative age, which is
                    // also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // Loading was cancelled or did not complete.
                    playlist = null;
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch(FileNotFoundException e) {
                playlist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                playlist = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null,
                context, Audio241045_PlaylistManager.class);

        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist. Without this extra the one-day default in
        // onHandleIntent would apply.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return playlistIntent;
    }

    /**
     * <p>Returns the current status of the PlaylistManager service.</p>
     * @param context Context which the service might need to locate shared preferences
     * that hold status information.
     * @return Status value representing the latest status data known.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = null;
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, so stored names must stay in step with the enum.
            currentStatus = PlaylistStatus.valueOf(name);
        }

        return currentStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // This field is static, so the playlist outlives individual service instances and is
        // shared with every caller in the process.
        Audio241045_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file and broadcasts whether the save operation
     * succeeded or failed.
     * @param playlist The playlist to save.
     * @param filename File name to write playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name skips the write and falls through to
        // ERROR_SAVING. A null file name is then left out of the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * <p>Updates the status field reflecting the current state of processing
     * in the service and saves it to shared preferences so the state can be
     * read by other components.</p>
     * @param newStatus New status to store.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences prefs = null;

        this.status = newStatus;
        prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so readStatus from another
                // component sees the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * <p>Sends a broadcast reporting an error.</p>
     * @param filename File name relevant to the error or null
     * if no file name is available.
     * @param playlistId String representing a playlist ID or null
     * if no playlist is available.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the error status before calling this, because the broadcast reports
        // whatever status is current.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as a load, so a caller waiting for loading to finish also waits for an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as a save, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * <p>Creates an instance of an Audio241045_PlaylistManager.</p>
     */
    public Audio241045_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent. Requests are handled
        // one at a time in arrival order.
        super("Audio241045_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any request is handled, since every outcome of
        // onHandleIntent is broadcast through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader left over from a save is not cancelled while the status is SAVING, so a write
        // that is under way can finish. Loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            // Cancel loading but not saving in progress.
            if (this.loader.isPending() == true || this.loader.isRunning() == true) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null) {
            // Cancel expansion in progress.
            if (this.expander.isPending() == true || this.expander.isRunning() == true) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading and takes precedence over the load result.
                // The check also covers an expander left over from an earlier request.
                if (this.cancelled == true
                        || (this.loader != null && this.loader.isCancelled() == true)
                        || (this.expander != null && this.expander.isCancelled() == true)) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // No playlist loaded - broadcast a custom Intent.
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else if (loadedPlaylist != null) {
                    // Send a message from the intent service to the broadcast
                    // manager which delivers this message only to registered
                    // receivers in this application wanting to hear about
                    // successfully loaded playlists.

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful load. Failed, stale or
                    // cancelled loads leave the previous one in place.
                    Audio241045_PlaylistManager.currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio241045_PlaylistManager.currentPlaylist;
                // The id is captured before expansion so that error broadcasts name the playlist
                // the request started from.
                final String unexpandedId = (playlist != null? playlist.id : null);
                // All four resource ids must be supplied. The default of 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name disables the save after expansion. A missing (null) file name
                // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)
                        ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else if (this.cancelled == true) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            // Copy the playlist details; the tracks come from the string arrays.
                            this.expander.author = playlist.author;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.description = playlist.description;
                            this.expander.link = playlist.link;

                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if it produced a playlist.
                if (this.expander != null && this.expander.isCancelled() == true) { // Is volatile.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedId);
                } else if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedId);
                } else {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service about the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Send a message from the intent service to the broadcast
                    // manager which delivers this message only to registered
                    // receivers in this application wanting to hear about
                    // successfully expanded playlists.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers that call getCurrentPlaylist see it.
                        Audio241045_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding == true) {
                        // The save writes the expanded playlist, which is now also the shared
                        // current playlist.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save writes whatever playlist was last loaded, expanded or set. If none
                // exists, the request ends in ERROR_SAVING.
                Playlist playlist = Audio241045_PlaylistManager.currentPlaylist;
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while the worker may still be inside an earlier
                // request. Setting the volatile flag and cancelling the loader and expander here
                // is the only way to interrupt that request, because onHandleIntent would reach
                // the CANCEL intent only after the earlier work had finished.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The base call still queues this intent for onHandleIntent, so CANCEL intents reach the
        // worker too, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
