/*
 * Keeps an in-memory audio cache map for one named cache file and runs background helper services
 * for it. A downloader fetches URIs into the cache directory, a saver writes named cache files, a
 * loader reads them, and an updater records downloads that finished for a cache file that is no
 * longer current. Requests arrive as start intents or as calls through the binder. Results come
 * back as local broadcasts, which four inner receivers turn into state changes on the map and into
 * this service's own outgoing broadcasts. The static registry cacheMaps passes map instances by
 * file name, and the fields savingFile, loadingFile, pendingFile, lastUpdateTime and lastSaveTime
 * keep saves and loads from overlapping and track unsaved changes.
 */
package com.mivorio.dev455392.app680765;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnectionHandle
{
    /**
     * Registry of maps by cache file name, shared by every instance of the service. putCache
     * creates it lazily as a ConcurrentHashMap, and it stays null until the first put, so getCache
     * and the merge path check for null before using it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the current map belongs to. An empty value means no file has been
     * chosen yet, and in that case setCurrent merges into the new file's map instead of saving the
     * old map first.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is running. startSaver refuses a second save of the same name
     * until the saver receiver resets this to "" on SAVED, CANCELLED or ERROR. onCreate sets it to
     * "" when it registers that receiver.
     */
    private String savingFile;
    /**
     * Time of the last status change or completed load or merge. It is compared with lastSaveTime
     * to decide whether a save is needed.
     */
    private long lastUpdateTime;
    /**
     * Set from saveStartTime when a save completes, not from the completion time, so an update
     * that happens during the save still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Captured in startSaver just before the saver service is started.
     */
    private long saveStartTime;
    /**
     * Name of the file whose load is running. loadCache ignores a request for this same name, and
     * the loader receiver resets it to "" when the matching result arrives.
     */
    private String loadingFile;
    /**
     * File to load once the running save ends. Each saver result loads it and then clears it, and
     * loadCache also clears it when it loads that same name directly.
     */
    private String pendingFile = "";
    /**
     * URIs whose downloads this service started or saw begin. The set is null whenever it is
     * empty.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of queued downloads still holding the service in the foreground. startDownload raises
     * it and onDownloadFinished lowers it, with a floor of zero.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional second receiver of status changes. statusCallback calls it after the broadcast
     * whenever it is not null.
     */
    private CacheConnectionHandle.StatusListener externalListener;

    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is attached to
     * every map that becomes current so those results reach this service.
     */
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener()
    {
        @Override
        public void onDeleteResult(String fileName, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFileName. switchCache and the merge path replace it, and onDestroy sets it to
     * null, which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * Attached to the current map. Each state change stamps lastUpdateTime, which marks the map as
     * unsaved, then broadcasts STATUS_CHANGE carrying the state's enum name and the item key.
     */
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status)
        {
            long now = System.currentTimeMillis();
            lastUpdateTime = now;
            localBroadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev455392.app680765.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev455392.app680765.extra.FILE", fileName));
            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };
    /**
     * Assigned in onCreate. The broadcast helpers and the receivers use it without a null check,
     * so they rely on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Stores "notfound_<name>" = true in the private preferences, so a later mergeCache for that
     * name is skipped. apply() writes in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String name)
    {
        if (name != null && name.length() > 0) {
            String key = "notfound_" + name;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers a map under a name. A null map removes that name instead, so putCache("a", null)
     * deletes the entry "a". An empty or null name does nothing.
     */
    public static void putCache(String name, AudioCacheMap cache)
    {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(name, cache);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String name)
    {
        AudioCacheMap cache = null;
        if (name != null && name.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(name);
        }

        return cache;
    }

    /**
     * Example: an update at time 5000 and a save that started at 4000 and finished later leave
     * lastSaveTime at 4000, so this still returns true.
     */
    private boolean hasUnsavedChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName. startSaver does nothing when that name is empty or a save of it
     * is already running.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, which gives callers access to
        // the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // Receivers, notification manager and cache directory are set up here, before any start
        // command or binder call can use them.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Sets a static directory on AudioCacheMap, so the "audio" folder under the app cache
        // directory applies to every map, including the current one and any in the registry.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        // From Android O on, notifications need a channel. This one is created under the id
        // "audio_cache" that getNotificationBuilder uses, with low importance and no lights,
        // vibration, badge or lock-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the EMPTY instance with a fresh one, so the callback
        // assignment below always targets a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // Without this callback, state changes would not stamp lastUpdateTime and would never
        // trigger a save.
        cache.statusCallback = statusCallback;

        // Each receiver is created and registered only while its field is null. All four filters
        // require CATEGORY_DEFAULT, which every broadcast sent here also carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app680765.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app680765.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" makes the equals checks in startSaver and in the saver receiver
                // work without a null check.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from "" lets loadCache compare names safely.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app680765.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app680765.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save, so the result of that save is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save of the current map while its callbacks are still attached. startSaver
        // also registers the map in the static registry under the current name.
        saveIfChanged();
        if (cache != null) {
            // Detached so a map still held in the registry no longer calls into this destroyed
            // service.
            cache.statusCallback = null;
            cache.cacheListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind, instead of onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. START and SET_ITEM only ensure the service is running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev455392.app680765.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev455392.app680765.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file, provided one is set.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last completed save started. Without it, the service always saves.
            if (!intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev455392.app680765.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev455392.app680765.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev455392.app680765.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false. AUTOPLAY_INTENT is a PendingIntent that is
            // sent after the download.
            startDownload(intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev455392.app680765.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI"));
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    /**
     * Creates the ArraySet on first use. Adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addPendingDownload(String path)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    /**
     * Drops the set once it is empty, which keeps the invariant that pendingDownloads is null or
     * non-empty.
     */
    private void removePending(String path)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(path);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String path)
    {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * The builder is created once and reused, so each progress update only changes the text and
     * progress. setOnlyAlertOnce keeps those updates silent, and setOngoing stops the user from
     * swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: two queued downloads raise the count to 2. The first result lowers it to 1 and
     * nothing else happens. The second lowers it to 0, which saves any changes and calls
     * stopForeground(true), removing the notification as well. The clamp to zero keeps extra
     * result calls from driving the count negative.
     */
    private void onDownloadFinished()
    {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Asks the updater to record a download that finished for another cache file.
    private void updateCacheItem(String cacheFileName, String key, String path, Intent source)
    {
        // All three strings must be non-empty; otherwise no request is sent. A null filename from
        // a download result therefore ends here.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev455392.app680765.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // The download result's extras are copied first, including the autoplay ones, and the
            // three explicit extras below then overwrite any values under the same names.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev455392.app680765.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.mivorio.dev455392.app680765.extra.KEY", key);
            intent.putExtra("com.mivorio.dev455392.app680765.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev455392.app680765.extra.TO_PATH", toPath));
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE. Listeners get only the fact that
     * something failed.
     */
    final void broadcastError()
    {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev455392.app680765.extra.FILE", ""));
    }

    /**
     * The FILE extra here may hold an item key rather than a cache file name, depending on the
     * caller.
     */
    final void broadcastErrorFor(String fileName, String errorMessage)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev455392.app680765.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.mivorio.dev455392.app680765.extra.FILE", fileName));
    }

    final void broadcastLoaded(String filename)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev455392.app680765.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev455392.app680765.extra.FILENAME", filename));
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev455392.app680765.extra.TO_PATH", path));
    }

    /**
     * Saves the current map under the given name. It goes through startSaver, so an empty name or
     * a save already running for that name is ignored.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * Starts a loader run with MERGE_AND_DELETE for another cache file. The loader receiver then
     * combines that file's map with the current one and deletes the file. It does not set
     * loadingFile, so a regular load of the same name is not blocked.
     */
    public final void mergeCache(String filename)
    {
        // Skip files already marked as not found
        if (filename.length() > 0) {
            boolean markedAsNotFound = false;
            if (filename.length() > 0) {
                String key = "notfound_" + filename;
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    markedAsNotFound = prefs.getBoolean(key, false);
                }
            }
            // Files marked through markNotFound and the current file are both skipped.
            if (!markedAsNotFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Ignores an empty name or a name that is already loading. loadingFile is set before the
     * loader starts, and the loader receiver clears it when the result for that name arrives.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app680765.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A direct load satisfies any waiting load of the same name, so that request is
            // dropped.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, so the map can be found in the
     * registry by that name. savingFile blocks repeat saves, and saveStartTime becomes
     * lastSaveTime on success.
     */
    private void startSaver(String filename, AudioCacheMap anycache)
    {
        if (filename != null && filename.length() > 0 && anycache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, anycache);
            intent.putExtra("com.mivorio.dev455392.app680765.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service through ContextCompat, which picks
            // startForegroundService or startService depending on the platform version.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for the name, a fresh map becomes current, is registered, and a
     * load of the file starts. When a map is found, it becomes current with this service's
     * callbacks attached. The old map is passed to its mergeFrom only when save is true and the
     * two maps differ.
     */
    private void switchCache(String filename, boolean save)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusCallback = statusCallback;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            newCache.cacheListener = cacheListener;
            newCache.statusCallback = statusCallback;
            if (save && (cache != null && newCache != cache)) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Updated in both branches. Download results compare AUDIO_CACHE_FILENAME against this
        // name.
        currentFileName = filename;
    }

    /**
     * Does nothing for an empty name or the current name. From no current file, the new map
     * absorbs the old one. Otherwise the old map is registered and saved under its own name first,
     * then the switch happens without merging.
     */
    public final void setCurrent(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null, which sends a switch without a save or merge.
            switchCache(filename, false);
        }
    }

    /**
     * Every action is handled only when the download was tagged with the current file name, or the
     * current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.AUDIO_CACHE_FILENAME");
            // False when the result carries no file name, and also whenever it belongs to another
            // cache file.
            boolean current = filename != null && filename.equals(currentFileName);
            if ("com.mivorio.dev455392.app680765.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item DOWNLOADING, records it as pending, and re-broadcasts the
                    // start together with the target path.
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        localBroadcastManager.sendBroadcast(new Intent()
                                .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri)
                                .putExtra("com.mivorio.dev455392.app680765.extra.TO_PATH", toPath));
                    }
                }
            }
            if ("com.mivorio.dev455392.app680765.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.TO_PATH");
                        // The flag is set before the DOWNLOADED state, so anything reacting to the
                        // state change already sees the flag.
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // For another cache file the updater's SAVED result autoplays and
                        // broadcasts, once.
                        if (current && intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Nothing we can do about it...?
                                }
                            }
                        }
                        // Check if in pending list
                        boolean pending = current || isPendingDownload(fromUri);
                        // The pending check on the previous line must run before this removal.
                        // Afterward isPendingDownload would return false, and the foreground count
                        // would never be lowered.
                        removePending(fromUri);
                        if (current) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        // Downloads tagged with the current file always count as finished, even
                        // when they are missing from the pending set.
                        if (pending) {
                            onDownloadFinished();
                        }
                    }
                    // For another cache file, the updater records the finished download in that
                    // file's data. This happens even when the current map also holds the URI.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.TO_PATH");
                        updateCacheItem(filename, fromUri, toPath, intent);
                    }
                }
            }
            // Updates the shared download notification with the byte progress of this item.
            if ("com.mivorio.dev455392.app680765.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app680765.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app680765.extra.TOTAL_BYTES", 0);
                        String displayName = "";
                        String path = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.TO_PATH");
                        if (path != null) {
                            // Example: "/data/cache/audio/song.mp3" gives "song.mp3". A path with
                            // only backslashes is cut after the last '\\'. A path without any
                            // separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                pos++;
                                displayName = path.substring(pos);
                            } else {
                                displayName = path;
                            }
                        }
                        // Both byte counts are cast to int for setProgress. A total of 0 from a
                        // missing extra gives a bar with maximum 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the content of the
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev455392.app680765.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        // A cancelled item is marked CANCELLED. Only a counted download lowers the
                        // foreground count.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean pending = current || isPendingDownload(fromUri);
                        if (pending) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
            if ("com.mivorio.dev455392.app680765.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.ERROR_MESSAGE");
                        // With a message, the error names the item URI in FILE. Without one, the
                        // generic error goes out.
                        if (message != null && message.length() > 0) {
                            broadcastErrorFor(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        // Check if in pending list
                        boolean pending = current || isPendingDownload(fromUri);
                        if (pending) {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the file in savingFile. Each accepted result clears savingFile and
     * then starts any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app680765.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped with the save's start, so changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev455392.app680765.extra.FILENAME", filename));
                    // Cleared before the pending load starts, so a later save of the same name is
                    // not refused.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev455392.app680765.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            // A failed save also leaves lastSaveTime unchanged, and listeners get only the generic
            // error.
            if ("com.mivorio.dev455392.app680765.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge runs and plain loads take separate paths, and merge runs never
     * touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path, only for a file other than the current one. The map registered
                    // under that name takes this service's callbacks, receives the current map
                    // through mergeFrom, becomes current, and is registered under the current
                    // name. The file is then deleted and marked not found, its registry entry is
                    // dropped, and the change is stamped as unsaved.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap anycache = AudioCacheService.getCache(filename);
                            if (anycache != null) {
                                if (anycache != null) {
                                    anycache.cacheListener = cacheListener;
                                    anycache.statusCallback = statusCallback;
                                    if (anycache != cache && cache != null) {
                                        anycache.mergeFrom(cache);
                                    }
                                    cache = anycache;
                                    putCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onResult(boolean deleted)
                                        {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marking the name means mergeCache will not start another merge
                                // run for this file.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping lastUpdateTime makes the merged entries count as
                                // unsaved, so the next saveIfChanged writes them under the current
                                // name.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Plain load for the current file. switchCache adopts the map registered
                        // under that name and passes the map in use to its mergeFrom when the two
                        // differ.
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared only after the broadcast goes out, which lets a new load of the
                        // same name start again.
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
                // A cancelled load is reported only for the name in loadingFile, and that guard is
                // then released.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
                // For a merge run, a missing file is only recorded, so mergeCache skips it next
                // time. For the file in loadingFile, a generic error is broadcast instead.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev455392.app680765.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FILENAME");
                // Errors from merge runs are dropped. For a plain load, only the name in
                // loadingFile is reported and released.
                if (!intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.MERGE_AND_DELETE", false) && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that belonged to another cache file. KEY carries the
     * item URI that updateCacheItem sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app680765.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.KEY");
                if (path != null && path.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.PATH");

                    // The AUTOPLAY extras reach here because updateCacheItem copied them from the
                    // original download result.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Nothing we can do about it...?
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. Only a URI that is still pending also
                    // lowers the foreground count.
                    if (isPendingDownload(path)) {
                        removePending(path);
                        broadcastDownloaded(path, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(path, toPath);
                    }
                }
            }
            if ("com.mivorio.dev455392.app680765.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.KEY");
                // A cancelled or failed update only releases the pending entry and the foreground
                // count. No broadcast is sent.
                if (path != null && path.length() > 0 && isPendingDownload(path)) {
                    removePending(path);
                    onDownloadFinished();
                }
            }
            if ("com.mivorio.dev455392.app680765.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.KEY");
                if (path != null && path.length() > 0 && isPendingDownload(path)) {
                    removePending(path);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * This and the following delegating methods do nothing, or return false, "" or
     * CacheItem.empty(), once onDestroy has cleared the map.
     */
    public final void setItemProgress(String path, int value)
    {
        if (cache != null) {
            cache.setProgress(path, value);
        }
    }

    public final void setItemFlag(String path, boolean flag)
    {
        if (cache != null) {
            cache.setFlag(path, flag);
        }
    }

    public final void setItemStatus(String path, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(path, status);
        }
    }

    public final boolean hasItem(String fromUri)
    {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri)
    {
        if (cache != null) {
            return cache.hasCachedFile(fromUri);
        }
        return false;
    }

    public final String getItemPath(String fromUri)
    {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued. Returns false when there is no map, the URI is empty, or network use is not allowed.
     * Example: a cached URI whose file was deleted from disk skips the early return and is
     * downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Check if file pending
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // Do we have a cache?
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Keep an existing file unless it is to be overwritten
            if (!overwrite && cache.hasCachedFile(fromUri)) {
                // When the file is gone from disk, the code falls through to a fresh download
                // under a newly built path.
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev455392.app680765.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri)
                            .putExtra("com.mivorio.dev455392.app680765.extra.TO_PATH", toPath));
                    return true;
                }
            }
            // Without network permission from CacheSettings nothing is queued and false is
            // returned.
            if (CacheSettings.isNetworkAllowed()) {
                // Show notification...
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each queued download is counted and puts the service in the foreground. Only
                // finish, cancel or error results for pending downloads lower the count.
                activeDownloads++;
                // Every queued download calls startForeground with the same id, so the service
                // keeps a single notification.
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(fromUri, CacheItem.CacheState.QUEUED); // indicate that it has been queued.
                // Download the file
                File file = new File(cache.getDirectory());
                // The result of mkdirs is ignored. Its job is to make sure the shared cache
                // directory exists before the downloader writes into it.
                file.mkdirs();
                String toPath = cache.buildPath(fromUri);
                // The path is stored in the map before the downloader gets it, so getItemPath
                // already answers while the download runs.
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev455392.app680765.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", autoplay);
                // The current file name is attached so results can be matched to the map that was
                // current when the download started, even after a switch.
                intent.putExtra("com.mivorio.dev455392.app680765.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev455392.app680765.extra.OVERWRITE", overwrite);
                // The downloader is told that text/html is unacceptable, along with an audio
                // Accept header.
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev455392.app680765.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(intent);
                // The URI is added to the pending set only after the downloader has been started.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Sends a cancel request only for items in the QUEUED or DOWNLOADING state. The outcome comes
     * back as a CANCELLED broadcast, which the downloader receiver handles.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev455392.app680765.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app680765.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev455392.app680765.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map lists a cached file for the URI, even when the path is empty.
     * Deletion also requires CacheSettings.isNetworkAllowed() to be true. An existing file is
     * deleted in the background, and a missing file just resets the item at once.
     */
    public final boolean deleteItem(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isNetworkAllowed()) {
                if (cache.hasCachedFile(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public void onResult(boolean deleted)
                                {
                                    if (deleted) {
                                        // Runs after the background delete and uses whichever map
                                        // is current at that moment. On success it clears the
                                        // flag, sets READY and broadcasts DELETED; on failure it
                                        // broadcasts the error.
                                        cache.setFlag(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            // With no file on disk, the item is cleared directly and no broadcast
                            // is sent.
                            cache.setFlag(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
