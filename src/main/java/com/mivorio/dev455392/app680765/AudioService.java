/*
 * Runs the playlist player. Control intents arrive in onStartCommand, which starts, pauses,
 * resumes, stops or moves between tracks. Bound screens reach the same state through the binder.
 * Each play builds a fresh MediaPlayer, sets its data source, broadcasts the new track and
 * prepares it asynchronously. onPrepared then starts it, and onCompletion moves on to the next
 * track. A PLAY intent for a playlist the service does not hold parks its id and track index,
 * fires the playlist's load intent, and finishes only when a manager hands the playlist back
 * through takePlaylist. State changes, the position every second and errors leave as local
 * broadcasts.
 */
package com.mivorio.dev455392.app680765;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets, files and stream addresses. Controls
 * arrive as intents, state changes leave as local broadcasts, and bound screens call it through
 * its ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play sets Preparing, onPrepared moves it to Playing through resume, pause only leaves
     * Playing for Paused, and stop or any failure ends in Stopped.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix shared by the action, broadcast and extra names, so senders and receivers must build
     * the same full strings.
     */
    private static final String P = "com.mivorio.dev455392.app680765.";
    private static final String ACTION = P + "audio.action.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, to which the playlist managers hand their playlists. */
    private static AudioService instance;

    /** Where the next play starts, in milliseconds, when restorePosition is set. */
    public int resumePosition;

    /**
     * Read only in onPrepared. This code never clears it or resumePosition, so while it is set
     * every prepared track seeks to the same position.
     */
    private boolean restorePosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    /**
     * Set in onPrepared and cleared in releasePlayer. The position, duration, seek and start calls
     * check it so a player that is still preparing is never asked.
     */
    private boolean prepared;
    /**
     * Set together with pendingTrackIndex when a load intent is sent, and cleared when
     * takePlaylist accepts the playlist or the send fails.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper, so the ticker and the playlist handoff run on the same thread as
     * the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while the state is Playing, so pausing or stopping ends the loop at
     * its next run. releasePlayer also removes it at once.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                        .putExtra(P + "extra.SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /** A playlist a manager made: plays the track a PLAY intent is waiting for in it. */
    private static void takePlaylist(final Playlist playlist) {
        // Posted to the main thread, so the pending fields and the player are touched only there,
        // whichever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist a PLAY intent is waiting for, and only when the parked index
                // fits it, is taken. Any other playlist, or one arriving with no request pending,
                // is ignored.
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id) && playlist.isValidIndex(service.pendingTrackIndex)) {
                    // Cleared before play, so a second handoff of the same id, such as the
                    // expanded form after the loaded one, fails the check and does not restart the
                    // track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        // Cleared only if no newer instance has taken the slot.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, each holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the constant names below.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action) || (ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pause();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            AudioItem item = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
            // Resumes only the paused track the sender names. Another track, or any other state,
            // leaves playback as it is.
            if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, currentItem)) {
                resume();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Without a playlist, previous and next are ignored rather than stopping playback.
            if (playlist != null) {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not recreated until another intent arrives.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        // With no TRACK_INDEX extra, the current index of the held playlist is used, or 0 when
        // there is no playlist.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // A PLAYLIST_ID that differs from the held playlist, or arrives when none is held, goes to
        // the loading path. A missing id keeps the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another screen's playlist: its manager loads it and hands it over in takePlaylist.
            PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                // Parked until the manager's playlist comes back through onPlaylistLoaded or
                // onPlaylistExpanded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver, so the request is dropped.
                    pendingPlaylistId = null;
                }
            }
            // The current track keeps playing until the new playlist arrives. Without a load
            // intent the request is simply dropped.
            return;
        }
        if (index == -1 && playlist != null) {
            // No track named: the current one, else the first in play order.
            index = playlist.getCurrentIndex();
            if (index == -1) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
        }
        // A PLAY for the paused track continues from where it stopped instead of rebuilding the
        // player from the start.
        if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            play(index);
        }
    }

    /** Starts the track at index of the playlist; an invalid index stops playback. */
    void play(int index) {
        // Covers an empty playlist and the index left after the last track, both of which end
        // playback.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The index and item are set before the player is built, so the broadcasts and the
        // notification below name the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is always released first, so at most one MediaPlayer exists and a late
        // callback from the old one cannot arrive.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                // folder opens "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(P + "extra.CURRENT_ITEM", currentItem));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        // Foreground starts before the asynchronous prepare, so the service holds its notification
        // while the stream is still loading.
        startForeground(NOTIFICATION_ID, buildNotification());
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (restorePosition && resumePosition > 0) {
            player.seekTo(resumePosition);
        }
        // A prepared track always starts at once. There is no prepared-but-waiting state.
        resume();
    }

    private void resume() {
        // Called before preparation, it does nothing. onPrepared calls it again once the player is
        // ready.
        if (mediaPlayer == null || !prepared) {
            return;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // Removing the ticker first keeps one loop running even when resume is called while
        // already Playing.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        if (state == PlaybackState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // true removes the notification along with the foreground status.
        stopForeground(true);
        // Keeps repeated stops from broadcasting STATE_CHANGED more than once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist == null) {
            stop();
            return;
        }
        // Whether play continues depends on the index moveToNext leaves. An invalid one makes play
        // stop playback.
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Listeners receive STATE_CHANGED with Stopped before the ERROR message.
        stop();
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        if (currentItem != null) {
            intent.putExtra(P + "extra.CURRENT_ITEM", currentItem);
        }
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so every receiver's filter must include the
        // default category to hear these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** The notification opens the screen whose class name is the playlist's id. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build. Creating a channel that already exists is allowed and does not
            // duplicate it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the activity class name to open. If no activity has that
            // name, tapping the notification finds nothing to start.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The title of the current track, else its address; null without one. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return null;
        }
        // An empty or null title falls back to the uri.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** The track's length in milliseconds, -1 while unknown. */
    public int getDuration() {
        // MediaPlayer can only report a duration once prepared, so -1 covers the Preparing state
        // and a released player.
        return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    /** The position in milliseconds, -1 with nothing prepared. */
    public int getCurrentPosition() {
        return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(ms);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track is a live stream. */
    public boolean isStreaming() {
        // False once stopped, even if the last item was a live stream.
        return currentItem != null && currentItem.trackType.isLiveStream() && state != PlaybackState.Stopped;
    }

    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported and setRepeatMode below has nothing to store into.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
