/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age. EXPAND rebuilds the shared current playlist from string-array resources and can then
 * save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * memory and in private SharedPreferences, which readStatus and the is* helpers poll, and results
 * go out as local broadcasts. A CANCEL intent is caught in onStartCommand and only sets flags that
 * the running job checks.
 */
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

public class Audio213353_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark the loader and
	 * expander cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it before expanding and after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the latest status, read by broadcastError and the not-loaded broadcast, so
	 * setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio213353_PlaylistManager() { super("Audio213353_PlaylistManager"); }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
	 * > 0.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio213353_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancel, loader failure, stale data or an exception. Cancel leaves the status
	 * at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore == null) {
			return null;
		}
		try {
			// The clock is read before the load, so the age counts from the request. For example,
			// a timestamp 90,000,000 ms earlier against a maxAge of 86,400,000 gives STALE.
			long currentTime = System.currentTimeMillis();

			this.playlistStore.load(this, fileName);

			if (this.playlistStore.isCancelled()) {
				return null;
			}

			if (this.playlistStore.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// A negative age, from a timestamp later than now, is also treated as stale.
			long playlistAge = currentTime - this.playlistStore.timestamp;
			if ((maxAge > 0L) && (
					(playlistAge < 0L) || (playlistAge > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = this.playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status and no stack trace; any other
			// IOException becomes ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored. valueOf
	 * can map the value back because setStatus always stores status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist that EXPAND starts from and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, fails before any write, with ERROR_SAVING
		// and an error broadcast.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore == null) {
			return;
		}
		try {
			this.playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whichever status was set last, so every caller sets its error status before
		// calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Static, so it is shared across the process. Within this file it is written by LOAD, by
	 * EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left running. Otherwise a pending or running
		// loader is marked CANCELLED. An active expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistStore != null) &&
					((this.playlistStore.isPending()) || (this.playlistStore.isRunning()))) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) &&
				((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the file name is validated, so a poller sees the job at
			// once.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra means one day (86,400,000 ms); createLoadIntent passes 0 to
			// skip the age check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);

			// Checked after loading because a CANCEL can only set flags while the load runs.
			// CANCELLED_LOADING then replaces whatever status loadPlaylist left.
			if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist == null) {
				// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);

			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getCurrentPlaylist get the new
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;

		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND starts from the shared playlist, so a LOAD or setCurrentPlaylist must come
			// first; with none it ends in ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;

			// All four resource ids must be supplied, because 0, the default, names no resource.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int artworkId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty name. A null name passes this test and is then
			// refused by savePlaylist with ERROR_SAVING.
			boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			Resources res = null;

			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if ((playlist != null) &&
					((res = getResources()) != null)) {
				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (this.expander == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				String[] files = res.getStringArray(filesId);
				String[] titles = res.getStringArray(titlesId);
				String[] descriptions = res.getStringArray(descriptionsId);
				String[] artwork = res.getStringArray(artworkId);

				// Playback state is copied onto the expander so the rebuilt playlist keeps its
				// shuffle, current index, repeat mode and position.
				this.expander.shuffle = playlist.shuffle;
				this.expander.currentIndex = playlist.currentIndex;
				this.expander.repeatMode = playlist.repeatMode;
				this.expander.currentPosition = playlist.currentPosition;
				expanded = this.expander.addTracks(files, titles, descriptions, artwork).build();
			}

			// A cancel that arrived during addTracks or build takes precedence over a built
			// result.
			if ((this.expander != null) && (this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist before the broadcast and before
			// currentPlaylist is replaced.
			AudioService.onPlaylistExpanded(expanded);
			if (expanded != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}

			// The save runs in the same job, so the status moves from EXPANDED to SAVING and then
			// to SAVED or ERROR_SAVING.
			if (save) {
				savePlaylist(expanded, fileName);
			}

			return;

		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Writes whatever playlist is shared at this moment; if there is none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the queue, so it can flag the
		// job onHandleIntent is running. stopSelf then leads to onDestroy. super still queues the
		// CANCEL intent, which onHandleIntent ignores.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * getActionPrefix exposes this prefix. The extra keys below lack the Audio213353 segment, so
	 * receivers must use these constants exactly as written.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app680765.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app680765.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app680765.PlaylistManager.extra.STATUS";
	/**
	 * Private preferences file holding the status under PREF_STATUS.
	 */
	private static final String PREFERENCE_NAME = "com.mivorio.dev455392.app680765.Audio213353.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
