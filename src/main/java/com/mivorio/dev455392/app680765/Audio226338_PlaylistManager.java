/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Results go out as in-process local broadcasts, and a PlaylistStatus is persisted in
 * SharedPreferences. The current playlist sits in a static field shared across requests: a load
 * fills it from a file, an expand builds a new playlist from it plus string-array resources and
 * replaces it, and a save writes it to a file. Static helpers read the persisted status, so other
 * components can see what is in progress without a reference to the service. A cancel request
 * arrives through onStartCommand on the main thread; it sets a volatile flag and marks the loader
 * and expander, and the worker checks these between steps.
 */
package com.mivorio.dev455392.app680765;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio226338_PlaylistManager extends IntentService  {


    /**
     * Request actions that onHandleIntent and onStartCommand dispatch on; each starts with the
     * string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; they start with the same getActionPrefix string as the request actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents (filename, max age, four resource ids, auto-save flag)
     * and result broadcasts (filename, status name, playlist id).
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app680765.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file and key holding the status enum's name, which lets readStatus and the isXxx
     * helpers work from any ContextWrapper rather than the service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Assigned in onCreate; every result broadcast is sent through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so that it outlives a single service instance and can be set from outside through
     * setCurrentPlaylist; expand and save read it, and successful loads and expands replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker. broadcastError copies this value into EXTRA_STATUS, so the specific
     * status must be set before the error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel in onStartCommand and never cleared, so every later load or expand
     * handled by this instance ends as cancelled; save does not check it.
     */
    private volatile boolean cancelled;

    public Audio226338_PlaylistManager() {
        super("Audio226338_PlaylistManager");
    }

    /**
     * Builds an explicit load request with a max age of 0, which loadPlaylist takes as accepting a
     * saved playlist of any age; without this extra, onHandleIntent would use 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio226338_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Stores a fresh loader in the field so a cancel can reach it, loads the file, then checks how
     * old the saved copy is. It returns the playlist only when it is fresh enough. It returns null
     * on a cancel, failure, stale copy, missing file or IOException, and it sets a status for each
     * case except a plain cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist res = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                // Age runs from the loader's timestamp to the moment loading began. Example: start
                // 10000, timestamp 4000, max age 5000 gives an age of 6000, so the status is STALE
                // and null is returned. A negative age counts as stale unless the max age is zero
                // or less.
                long age = start - loader.timestamp;
                // a max age of zero or less accepts a saved playlist of any age
                if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                    res = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent makes this the current
                    // playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(res);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; NOT_FOUND separates a
                // missing file from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return res;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper service) {
        SharedPreferences preferences;
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        if ((preferences = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null) {
            if (preferences.contains(PREFS_STATUS))
                res = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    /**
     * Common prefix of every action and broadcast string declared above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app680765.Audio226338.PlaylistManager.";
    }

    /**
     * Installs the playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input sets ERROR_SAVING and returns without creating a loader. Otherwise it
     * replaces the loader field with one wrapping the playlist, saves it, and broadcasts SAVED
     * with the filename, or ERROR_SAVING through broadcastError.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // With the status at SAVING, onDestroy leaves this loader running, and isSavingOrExpanding
        // reports the save.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously. Every
     * call comes from the worker thread through onHandleIntent, so the write does not block the
     * main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name; the filename and playlist id are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field. An in-progress value
     * written by an instance that never reached a final status therefore still reads as in
     * progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless the status is SAVING, so a save
        // is not abandoned; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true even while the
                // filename is still being checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked after the load returns, through the flag, the loader or
                // an expander left from an earlier expand. Any of them makes the result
                // CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the playlist becomes current before its id is broadcast. A null
                // result broadcasts NOT_LOADED with whatever status loadPlaylist left, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand needs a current playlist; without one it reports ERROR_EXPANDING with
                // neither filename nor playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = orig.id;
                final Playlist playlist;

                // Each id defaults to 0 when its extra is absent, and 0 is not a valid resource
                // id, so callers must supply all four.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Auto-save needs the flag and a filename that is not empty. A null filename
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean autoSave = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // An earlier cancel on this instance stops here, before any resources are read,
                // and reports the original id.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    return;
                } else if (orig != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes orig's id and title through its constructor and
                        // copies the other metadata fields. It is kept in the field so a cancel
                        // can reach it while tracks are added.
                        expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptions = res.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            expander.author = orig.author;
                            expander.description = orig.description;
                            expander.imageUrl = orig.imageUrl;
                            expander.link = orig.link;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                } else
                    playlist = null;

                // The expander's cancel state is tested before the result, so a playlist built
                // despite a cancel is neither made current nor broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // On success AudioService is told first, then the playlist replaces the
                    // current one and EXPANDED is broadcast. Only after that does the optional
                    // save run, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (autoSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel marks the running loader
     * and expander without waiting behind the request in progress. stopSelf then asks for the
     * service to be stopped, and the intent is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
