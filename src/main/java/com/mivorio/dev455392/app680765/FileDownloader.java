/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras, and downloadFile resolves the target path, holds a
 * Wi-Fi lock and passes the transfer to Downloader with a DownloadProgressListener. A CANCEL
 * action is caught in onStartCommand on the main thread. It is checked against the running job's
 * fromUri and timestamp and sets the cancel flag on both the service and the listener. Each
 * broadcast first copies the request intent's extras, so receivers can tell jobs apart by their
 * own extras.
 */
package com.mivorio.dev455392.app680765;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager localBroadcaster;
    /**
     * Written by onHandleIntent for the job now running and read by onStartCommand on the main
     * thread, which is why these fields are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Reset at the start of each job, so a cancel aimed at one download does not carry over to the
     * next queued one.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download so that onStartCommand and onDestroy can reach the listener of
     * the transfer now running.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded file, or the existing file when overwrite is false and the target
     * exists. Returns null for null arguments or after an IOException, in which case an ERROR
     * broadcast has already been sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // When toPath is a directory, the file name is taken from the URI. An
        // IllegalArgumentException thrown here is not caught by the IOException handler below.
        if (toFile.isDirectory()) {
            //noinspection ConstantConditions
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }

        // No download and no DOWNLOADING broadcast happen on this path, yet onHandleIntent still
        // sends DOWNLOADED for the file.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Keep Wi-Fi awake while the download runs
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathNonNull = toFile.getAbsolutePath();

            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.DOWNLOADING");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                localIntent.putExtras(intent.getExtras());
            }
            localIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri);
            localIntent.putExtra("com.mivorio.dev455392.app680765.extra.TO_PATH", toPathNonNull);
            localBroadcaster.sendBroadcast(localIntent);

            // Created before the transfer starts so that a cancel arriving during the download can
            // set its flag.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Checks isHeld because acquire may have thrown and left the lock unheld.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev455392.app680765.extra.ERROR_MESSAGE", message);
        localBroadcaster.sendBroadcast(localIntent);
    }


    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri);
        localBroadcaster.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI");
        // Defaults to 0 when the extra is absent, and the cancel check treats 0 as matching any
        // timestamp.
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app680765.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev455392.app680765.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so the target is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app680765.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before success, so a cancelled job never reports DOWNLOADED. If the job also
        // failed with an IOException, ERROR was already sent and CANCELLED follows it.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            String fromUriNonNull = fromUri;
            String toPathNonNull = downloadedFile.getAbsolutePath();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.DOWNLOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                localIntent.putExtras(intent.getExtras());
            }
            localIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUriNonNull);
            localIntent.putExtra("com.mivorio.dev455392.app680765.extra.TO_PATH", toPathNonNull);
            localBroadcaster.sendBroadcast(localIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, before super, so it never enters the work queue, where it would
        // wait behind the download it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev455392.app680765.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev455392.app680765.extra.TIMESTAMP", 0);
                    // Example: the running job is stamped 1000. A cancel stamped 900 is ignored,
                    // while one stamped 1000, 1500 or 0 is accepted.
                    boolean timestampOkay = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null fromUri cancels whatever is running. An empty string never matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOkay)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    }
                    // onHandleIntent broadcasts CANCELLED once the download stops; queued
                    // downloads still run.
                    return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback passed to Downloader. It keeps the total size the downloader reports and turns each
     * progress call into a PROGRESS broadcast.
     */
    private final class DownloadProgressListener implements Downloader.DownloadCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS is sent, and the cancel flag is returned to
            // Downloader on every call.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, but at least 2 MB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
    }

    /**
     * Carries the running byte count with the total last set through setTotalBytes, which stays 0
     * until Downloader sets it.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev455392.app680765.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev455392.app680765.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.mivorio.dev455392.app680765.extra.TOTAL_BYTES", totalBytes);
        localBroadcaster.sendBroadcast(localIntent);
    }
}
