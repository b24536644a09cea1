/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent. Load reads a file through PlaylistLoader, expand rebuilds the current playlist
 * with tracks taken from string-array resources through PlaylistExpander, and save writes the
 * current playlist back through PlaylistLoader. The playlist lives in a static field that outlasts
 * each service instance and is read or replaced through getCurrentPlaylist and setCurrentPlaylist.
 * Each stage also commits a PlaylistStatus to shared preferences, so static helpers such as
 * isLoading can check progress from another context. A CANCEL intent is caught in onStartCommand
 * on the main thread, which flags the loader or expander the worker is using.
 */
package com.mivorio.dev455392.app680765;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev455392.app680765.Playlist.PlaylistExpander;
import com.mivorio.dev455392.app680765.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239885_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app680765.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager";

	// Default maximum age of the stored playlist: one day
	private static final long MAX_AGE_MILLISECS = 86400000L;

	/**
	 * setStatus writes this on the worker thread and onDestroy reads it on the main thread, hence
	 * volatile; it mirrors the value committed to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander of the request in progress; onStartCommand and onDestroy reach them
	 * from the main thread to mark them cancelled while the worker thread is using them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by the load and expand branches; once set, it stays set
	 * for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance; load and expand replace it before
	 * broadcasting, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public Audio239885_PlaylistManager() {
 super("Audio239885_PlaylistManager");
}

	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param context the caller's context
	 * @param fileName the name of the playlist file to load
	 * @return an Intent which can be used to load the playlist file
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// The intent names this service class explicitly, so onHandleIntent receives it and its
		// action selects the load branch.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio239885_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a stored file is
		// accepted whatever its timestamp; without this extra, the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param fileName the name of the playlist file to load
	 * @param maxAgeMillis if greater than 0, the maximum age (in milliseconds)
	 * of the stored data, measured from when it was last modified
	 * @return the loaded playlist, or null if it could not be loaded or the
	 * data was too old
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading and then compared with loader.timestamp, so age
				// is measured from the start of the request.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel or failure, result stays null. A failure sets ERROR_LOADING; a cancel
				// keeps whatever the caller set.
				boolean wasCancelled = loader.isCancelled() || loader.isFailed();
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!wasCancelled) {
					long age = currentTime - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms earlier,
					// age is 90000000, which is over the limit, so status becomes STALE and null
					// is returned; a timestamp later than currentTime gives a negative age, which
					// is also STALE unless maxAgeMillis <= 0.
					if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND rather than ERROR_LOADING, so receivers of the
				// not-loaded broadcast can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Gets the current status of the playlist manager.
	 * 
	 * @param context the caller's context
	 * @return The current status of the playlist manager
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		// Reads the status last committed by setStatus and falls back to UNKNOWN when none is
		// stored; valueOf throws IllegalArgumentException if the stored text is not a
		// PlaylistStatus name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context
				.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Matches the start of the action and broadcast strings above, but not the EXTRA_ keys or
	 * SHARED_PREFS_NAME, which begin differently.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app680765.Audio239885.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Writes value to playlistFileName through a PlaylistLoader that wraps it. A null playlist, a
	 * null or empty name, or an IOException all end in ERROR_SAVING plus an error broadcast
	 * carrying the file name. Success sends PLAYLIST_SAVED and returns early, which skips that
	 * error tail.
	 */
	private void savePlaylist(Playlist value, String playlistFileName) {
		if (value != null && playlistFileName != null && !"".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Putting the save's loader in the field lets onDestroy see it, and onDestroy leaves
			// the loader alone while status is SAVING.
			loader = new PlaylistLoader(value);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFileName);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit() writes synchronously, so a receiver that calls loadStatus after the following
	 * broadcast reads this value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		// Persist the status so that loadStatus() can read it...
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers call setStatus first; the file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and in isSaving as well, so while an expansion runs, isExpanding,
	 * isLoading and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// onHandleIntent runs only after onCreate, so the broadcasts sent there always find this
		// set.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when status is not SAVING, so a running save is left
		// alone; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the one-day MAX_AGE_MILLISECS when the intent has no max-age
				// extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				
				// A null or empty file name fails at once with ERROR_LOADING and an error
				// broadcast, and no loader is created.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				// This check comes after loading, so a CANCEL that arrived during the load
				// overrides whatever status loadPlaylist set, such as FRESH or STALE, with
				// CANCELLED_LOADING.
				boolean playlistLoadCancelled = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
				if (playlistLoadCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver that calls getCurrentPlaylist gets this
					// playlist.
					Audio239885_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				// Expansion starts from the static currentPlaylist; when there is none, it fails
				// with ERROR_EXPANDING and an error broadcast with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio239885_PlaylistManager.currentPlaylist;
				String currentPlaylistId = null;
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					// Each extra names a string-array resource; a missing extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Allow the playlist to be saved after it's been expanded...
					boolean saveAfterExpansion = false;
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving after expansion, whatever the boolean
					// extra says.
					if (!"".equals(playlistFileName)) {
						saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A CANCEL seen before building skips the resource reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is given the current playlist's id and title, then its
							// description, image URL, author and link, and the four string arrays
							// go to addTracks.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during building wins over a built playlist and reports
					// CANCELLED_EXPANDING with the original id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified first, and currentPlaylist is replaced before
						// the expanded broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						// Notify the caller...
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio239885_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving starts only after EXPANDED is set and broadcast, so the save's
						// SAVING, SAVED or ERROR_SAVING statuses follow it.
						if (saveAfterExpansion) {
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and saves whatever currentPlaylist holds; while
				// that is still null, the save ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio239885_PlaylistManager.currentPlaylist;
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()...
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can flag work the worker
		// thread is still doing; the cancel intent is then queued anyway and does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the service to stop, and onDestroy then repeats the checks on any
			// loader or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
