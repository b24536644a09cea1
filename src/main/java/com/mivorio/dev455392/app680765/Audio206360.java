/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of player controls. Playback
 * runs in AudioService and download state lives in AudioCacheService; the activity binds to both
 * in onStart, unbinds in onStop, and sends commands as startService intents. The playlist is
 * either built straight from resource arrays in onCreate or loaded, expanded and saved by
 * Audio206360_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver, which swaps
 * in the new playlist, syncs it to the service and redraws the list. AudioServiceReceiver keeps
 * the controls in step with playback broadcasts. The row context menu sets ringtones through a
 * settings-then-storage permission chain, shares text, and shows a track info dialog fed by
 * metadata tasks.
 */
package com.mivorio.dev455392.app680765;

import android.Manifest;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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

import com.mivorio.dev455392.app680765.AudioService.PlaybackState;
import com.mivorio.dev455392.app680765.CacheItem.CacheState;
import com.mivorio.dev455392.app680765.Playlist.PlaylistExpander;
import com.mivorio.dev455392.app680765.Playlist.PlaylistMode;
import com.mivorio.dev455392.app680765.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context
 * listener for rows; refreshList passes this object to PlaylistAdapter for all three roles.
 */
@SuppressWarnings("ALL")
public class Audio206360 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener {

    /**
     * These three codes do double duty: they are the request codes given to requestPermissions,
     * and setRingtoneWithPermission and onRequestPermissionsResult map them to RingtoneManager
     * types (1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM). The context menu
     * handler picks one from the menu group the user tapped.
     */
    final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches only this code
     * before going on to the storage permission step.
     */
    final static int REQUEST_CODE_ANDROID_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private AudioService audioService;
    /**
     * Set to true only in onServiceConnected and cleared in onServiceDisconnected and onStop;
     * unbinding in onStop depends on it or on serviceBindRequested.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart does
     * not issue a second bind while one is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Becomes true only when the cache connection arrives, so onStart binds again if it runs
     * before that callback.
     */
    private boolean cacheBound;
    /**
     * These four menu flags and shareButtonEnabled each start true; each gates the matching
     * context menu entry, and the context handler checks them again before it acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Started each time the cache service connects and cancelled in onStop; it checks cache
     * records against files on disk.
     */
    private PlaylistCacheTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped on every blink tick, so successive runs alternate the current time label between
     * hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the main thread, so task callbacks use it to post dialog and
     * UI work back to that thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    private CacheConnectionHandle cacheHandle;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ringtone request code that waits for a user answer; -1 means nothing is pending. It is
     * cleared after every permission result and whenever a dialog is refused or cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist row chosen from the context menu; it is passed on
     * as the position argument of setRingtone. -1 means none.
     */
    private int pendingRingtoneType = -1;

    private Playlist playlist;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared in onCreate; when true, refreshList and onServiceConnected start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Row to start once both the playlist and the service are ready, read from the launch intent's
     * AutoPlayTrack extra; -1 means none. It is reset to -1 after it is used, so it fires once.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;

    /**
     * Uri of the last live stream whose metadata lookup came back null; isMetadataChanged returns
     * false for that uri, so the lookup is skipped next time. Being volatile, a write made from a
     * task callback is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The metadata lookup now running for dialog 3; a cancel in the progress dialog cancels it,
     * and showTrackInfo or onCancelled clears it.
     */
    MetadataTask metadataTask;
    /**
     * Item whose info is being fetched; it is saved in the instance state so that onCreate can
     * tell a fetch was in flight.
     */
    AudioItem pendingItem;
    /**
     * Tint colours for the control bar; applyToolbarTheme replaces both from the toolbar theme or
     * from the swatch colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The trackInfo fields hold the contents of the track info dialog: showTrackInfo fills them,
     * onPrepareDialog puts them on screen, and the instance state carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource arrays call for a playlist that Audio206360_PlaylistManager expands
     * and stores; onStop then saves, and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show refresh progress that came before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    boolean showingTrackInfo;
    /**
     * Null until the menu is created, or when the refresh action is removed; showRefreshProgress
     * only sets a flag while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Last text put in the title bar by setTrackTitle. It is kept even when the view is missing,
     * so it can be saved and restored.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set just before the platform retains the instance for a configuration change and cleared in
     * onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it; used for the fallback share text.
     */
    int appNameResId = -1;

    // Player stuff
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily by their setters, and onStop nulls titleView and
     * seekBar so the next use finds the views again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                // With blinkVisible starting false, the first tick hides the label and the second
                // shows it, giving one on-off cycle per two ticks.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent screen counts as reachable only when the theme helper reports the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio206360_activity_title);
        return title;
    }

    /**
     * Lowercases "Audio" and appends "_event", which yields "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks the submenu entry for each mode. The modes come from getShuffleMode and
     * getRepeatMode, so the menu reflects the stored preference rather than the playlist's own
     * field.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                PlaylistMode mode = getShuffleMode();
                int id;
                // Only SEQUENTIAL counts as shuffle off; any other mode checks the "on" entry.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // OFF and any mode without its own case check the "off" entry.
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the action is pinned to the toolbar with a share icon; otherwise
        // the item is taken out of the menu.
        if (shareButtonEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The reference is kept so showRefreshProgress can expand the action view; a request made
        // before the menu existed (progressPending) is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // With the reference nulled, later refresh progress requests only set progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share:
                String toShare = "";
                // When the service has a track, its title is used unless it equals the "no track"
                // placeholder, and a shareable uri is appended after a space. For title "Song A"
                // and uri "a.mp3" the text is listening_to formatted with "Song A", then " a.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, text);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += ai.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not connected to AudioService, and we have a playlist and a current track
                    toShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing could be built, the share text falls back to listening_to formatted
                // with the app name.
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(share);
                handled = true;
                break;

            // Stop goes to the service as a stop-action intent rather than as a direct method
            // call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // The repeat entries count as handled only when a playlist exists; otherwise the item
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle entries apply the mode but leave handled false, so
            // super.onOptionsItemSelected also runs and its result decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            // Scrolling needs the service to be playing this very playlist with a valid current
            // index; otherwise a toast explains that there is no current track.
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;

            // Saves the scroll position and playback state first, then asks the playlist manager
            // to rebuild the playlist from the resource arrays.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                String eventBase = Audio206360.eventName();
                String screenName = getActivityTitleForAnalytics();
                break;
        }

        // Only unhandled items reach the superclass; its result becomes the return value.
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while metadata
        // loads; other ids go to the superclass.
        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog can refill it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                Dialog dialog;
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation and onPrepareDialog stops filling
                                // it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the managed dialog, so the next
                // showDialog(3) builds a new one. With no task running, the dialog simply closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream details, description) follows one
        // rule: non-empty text shows its heading, divider line and text; empty or null text hides
        // all three with GONE, so they take no space.
        if (id == 2) {
            // Leaves the dialog as it is when it is not meant to be showing or was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or null title shows the placeholder text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutHeading != null) {
                    shoutHeading.setVisibility(View.VISIBLE);
                }
                if (shoutLine != null) {
                    shoutLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutHeading != null) {
                    shoutHeading.setVisibility(View.GONE);
                }
                if (shoutLine != null) {
                    shoutLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after layout gives the ScrollView its size;
                    // trackInfoScrollY is the restored offset, or 0 for a new dialog. It is
                    // applied only when a description is present.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the metadata lookup for pendingItem; with no item set, the
            // dialog is removed straight away.
            final AudioItem ai = pendingItem;
            if (ai != null) {
                // Live streams are looked up only if their uri differs from lastBadHtml; a stream
                // that failed before is shown with empty info.
                if (ai.trackType.isLiveStream()) {
                    // Streaming audio
                    if (isMetadataChanged(ai.uri)) {
                        MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A null result records the stream as bad and shows the item with
                                // empty info, so the next request for the same stream skips the
                                // network.
                                if (info == null) {
                                    lastBadHtml = ai.uri;
                                    info = ShoutcastInfo.empty();
                                }
                                showTrackInfo(ai, info);
                            }

                            @Override
                            public void onCancelled() {
                                // Dialog removal is posted to the handler so that it runs on the
                                // main thread, whatever thread delivers the cancel.
                                metadataTask = null;
                                pendingItem = null;
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        }
                                );
                            }
                        };

                        // The item is stored again next to the task so that it is saved in
                        // onSaveInstanceState while the fetch runs.
                        pendingItem = ai;
                        metadataTask = new ShoutcastInfoTask(listener);
                        metadataTask.execute(new String[]{ai.uri});

                    } else {
                        // this stream's metadata failed before, so show the track without it
                        showTrackInfo(ai, ShoutcastInfo.empty());
                    }
                } else {
                    // Local assets and non-live uris go through a listener that shows whatever
                    // info the task returns.
                    pendingItem = ai;
                    MetadataTask.ResultListener resultListener = new MetadataTask.ResultListener() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(ai, info);
                        }

                        @Override
                        public void onCancelled() {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        }
                                );
                            }
                        }
                    };

                    // Assets use AssetInfoTask with Audio206360TrackInfoListener instead of the
                    // listener built above.
                    if (ai.isAsset()) {
                        metadataTask = new AssetInfoTask(new Audio206360TrackInfoListener(this, ai));
                        try {
                            // A non-empty playlist folder becomes a path prefix: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3".
                            String fileName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor afd = assets.openFd(fileName);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio206360ErrorToastRunnable(this));
                            }
                        }
                    } else {
                        // Other tracks are read from their uri by StreamInfoTask.
                        metadataTask = new StreamInfoTask(resultListener);
                        metadataTask.execute(new String[]{ai.uri});
                    }
                }
            } else {
                // Removal is posted rather than done at once so that it runs after showDialog has
                // finished preparing this dialog.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state on each pause, so refreshList
        // can scroll back later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written out on stop, unless the manager reports that a save is
        // already running.
        if (playlistExpandable) {
            // IMPORTANT: need to save current playlist
            if (!Audio206360_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache check task is cancelled so it stops touching the activity while it is not
        // visible.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so onStart binds again. serviceBindRequested alone would block the
        // rebind. A bind still pending is ended too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is released separately; its flag is set only once the connection
        // arrives.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The blink starts again when the service connects after a restart.
        stopBlink();

        // Each receiver is unregistered and its field nulled; the null field is what makes onStart
        // register it again, keeping the pair balanced.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes refreshPlayerUi and setTrackTitle look the views up again, and a
        // null titleView lets refreshPlayerUi take the title from the service.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressPending.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a lookup is in flight; its presence in onCreate marks that
        // track info must be restored.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The keys written here are the same keys onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored field is kept as it is.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate, which reads the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only expandable playlists go through the restart path.
            AdManager.restart();
            // The manager's stored status decides the reload: EXPANDED expands again, SAVED loads
            // the file if it is at most 24*60*60*1000 = 86,400,000 ms old, and any other status
            // does nothing.
            PlaylistStatus status = Audio206360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor waiting; the start intent carries the START action and
        // player type 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app680765.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding creates the cache service if needed; its connection callback sets up the cache
        // files and starts the check task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered through the local broadcast manager, which onCreate
        // set up, and they stay registered only until onStop.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app680765.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so the controls show the idle state until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues into the
        // storage permission step with the saved request; a refusal drops the pending request.
        if (requestCode == REQUEST_CODE_ANDROID_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted storage code maps to its ringtone type, and the saved row is passed as the
        // position. Example: alarm chosen on row 4 gives pendingRingtoneType 4 and code 3, so
        // setRingtone(4, TYPE_ALARM).
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not, including codes handled by
        // the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the displayed playlist to the service, resets its resume position and sends a
        // play intent for the current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                String eventBase = Audio206360.eventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the local
            // index moves and the list is redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            PlaylistMode mode = getShuffleMode();
            // The shuffle button toggles between the two modes and shows a toast with the new
            // state.
            if (mode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a missing adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventBase = Audio206360.eventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action in the group id and the row in the item id, and
        // onContextItemSelected decodes both. An invalid row leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; it is offered only when the row has an item, whose
                // title also heads the menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries are offered only where hasTelephony reports a phone radio, or when
            // no telephony manager exists.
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
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 marks entries not built by this activity.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set ringtone, notification or alarm sounds; 4 shares; 6 shows info; 11
        // downloads and plays; 12 downloads; 13 cancels a download; 14 and 15 play; 16 pauses; 17
        // stops; 18 restarts from zero; 19 deletes a cached copy.
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    return true;
                }
                // On API 23 and later the app needs the write-settings permission before the
                // storage permission; below that, canWriteSettings returns true and the chain
                // starts at storage.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                            position);
                } else {
                    requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                            position);
                }
                return true;

            case 2:
                if (!notificationMenuEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                            position);
                } else {
                    requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                            position);
                }
                return true;

            case 3:
                if (!alarmMenuEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                            position);
                } else {
                    requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                            position);
                }
                return true;

            case 4:
                if (!shareMenuEnabled) {
                    return true;
                }
                // The share text comes from the chosen row, not from the track now playing;
                // failures show a toast and still consume the click.
                Intent shareIntent = null;
                String toShare = "";
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        toShare = buildNowPlayingText(item2);
                        if (toShare.length() == 0) {
                            toShare = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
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
                return true;

            case 6:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        boolean streaming = item3.trackType.isLiveStream();
                        // Storing the item before showDialog(3) is what lets onPrepareDialog start
                        // the lookup for it.
                        pendingItem = item3;
                        showDialog(3);
                        return true;
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                        // The play intent asks the service to start this row of this playlist once
                        // the download finishes; a playlist load intent for the manager's file is
                        // attached as a PendingIntent.
                        int requestCode = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String itemTitle = item2.title;
                        Intent intent = new Intent("com.mivorio.dev455392.app680765.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio206360_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev455392.app680765.extra.TITLE", itemTitle);
                        }
                        Intent managerIntent = Audio206360_PlaylistManager.createLoadIntent(this, "Audio206360_playlist.json");
                        PendingIntent plPending = PendingIntent.getService(this, IdGenerator.nextId(), managerIntent, 0);
                        intent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_LOAD_INTENT", plPending);
                        // Request codes come from IdGenerator.nextId. The platform treats
                        // PendingIntents whose intents match, ignoring extras, and whose request
                        // codes are equal as one, so the request code is what keeps calls for
                        // different rows apart.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pending != null) {
                            // The bound cache service is used directly when present; otherwise a
                            // DOWNLOAD intent with autoplay on carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            // Success breaks to the shared tail at the end of the method; falling
                            // through reaches the error toast.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped silently.
                    if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling works only through the bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                // Both groups break to the shared tail after starting the row.
                playTrack(position);
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; restoring the saved position is switched off first.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18: {
                // The flag marks that something was reset so that the list is redrawn.
                boolean streaming = false;
                if (audioService != null && playlist != null) {
                    // For the playing row the service seeks to 0 and the stored progress is
                    // cleared too; for any other row only the stored progress is cleared, and only
                    // while the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        streaming = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        streaming = true;
                    }
                    if (streaming) {
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound service, or through a DELETE intent when
                            // it is not bound.
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by break from groups 11, 14 and 15.
        String eventBase = Audio206360.eventName();
        String screenName = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers and onStop unregisters receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio206360_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps the id from its own layout rather than taking one
            // from the stub; onToolbarSwatchReady later finds the controls by that id.
            musicStub.setInflatedId(-1);
            View musicContainer = musicStub.inflate();
            if (musicContainer == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need the listener.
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView gets a linear layout manager, which savePlaylistState and refreshList
        // use for scroll positions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.getAppNameResId(this);
        }
        boolean needRestoredTrackInfo = false;

        // Restores dialog state, the title text and the menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running, which changes the maximum playlist
            // age used below.
            if (pendingItem != null) {
                needRestoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back to the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Playlist setup starts only if the manager is not already loading; otherwise the running
        // load reports through PlaylistManagerReceiver.
        if (!Audio206360_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio206360_track_types,
                    R.array.Audio206360_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean noCurrentInfo = !showingTrackInfo && !needRestoredTrackInfo;
                // The saved playlist is accepted if at most DateUtils.DAY_IN_MILLIS (86,400,000
                // ms) old, but while track info is showing or being restored the maximum age
                // passed is 0.
                loadPlaylist(noCurrentInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable playlists are built here from the four resource arrays, with
                // modes from preferences, and attached at once by refreshList.
                PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio206360/playlist_680765_455392_206360";
                expander = expander.addTracks(this,
                        R.array.Audio206360_track_files,
                        R.array.Audio206360_track_titles,
                        R.array.Audio206360_track_descriptions,
                        R.array.Audio206360_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, which expandPlaylist sets the same
                // way.
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start the expansion flags are computed here, since they were not restored
            // from a bundle.
            if (savedInstanceState == null) {
                boolean res = Playlist.isExpandable(this,
                        R.array.Audio206360_track_types,
                        R.array.Audio206360_track_files);

                needRefreshAction = res;
                playlistExpandable = res;
            }
            // Shows progress when the manager is expanding, or records the request until the menu
            // exists.
            if (Audio206360_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, rootView);

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 asks for colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    private void requestWriteSettingsPermission(int which, int ringtoneType) {
        // The request is saved first so that onActivityResult can resume it after the settings
        // screen returns.
        pendingRequestCode = which;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here which is the dialog button, hiding the method parameter of the same
                        // name.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Opens the write-settings page for this package; the answer
                                    // comes back in onActivityResult.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + "com.mivorio.dev455392.app680765"));
                                    startActivityForResult(intent, REQUEST_CODE_ANDROID_WRITE_SETTINGS_PERMISSION);
                                }
                                return;

                            default:
                                // Negative button and cancel both drop the pending request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private void applyToolbarTheme(int color) {
        // -1 means derive the primary colour from the toolbar theme; if that attribute is missing,
        // primaryColor keeps its earlier value.
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary colour equals the primary colour unless the theme supplies its own
        // secondary text colour derived from it.
        secondaryColor = primaryColor;

        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeRes),
                    primaryColor);
        }

        // Play, pause, previous, next, title and time labels use the primary colour; the shuffle
        // and repeat indicators use the secondary one until the indicator updaters recolour them
        // by mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // -1 means no swatch colour, so the control bar background is left alone.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour is passed on, and -1 falls back to the theme.
        applyToolbarTheme(textColor);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button constant.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //**************************************************************************
    // Private Methods
    //**************************************************************************

    /**
     * Updates the player controls to reflect the current service state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this playlist the controls reset: zeroed bar, 0:00 times,
            // "no track" title, no blink.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // The bar stays enabled even without a track, but sits at 0.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // The bar's maximum is the track duration in the service's position units, so
                    // progress values map straight to positions.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not yet cached, no text is set,
                    // or the placeholder is shown, so error and now-playing text survive a
                    // refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    String pos = null;
                    // -1 means the position is unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        pos = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTime(pos);
                    int duration = audioService.getDuration();
                    pos = null;
                    if (duration != -1) {
                        pos = TimeFormatter.format(duration);
                    } else {
                        pos = "0:00";
                    }
                    setTotalTime(pos);
                    // Starts the one-second polling chain; progressUpdater posts itself again
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // A new listener is set on each refresh; user drags seek the service only when it
                // plays this playlist, while the time label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible; playing counts only when the service plays
        // this playlist.
        boolean actuallyPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void stopBlink() {
        // Does nothing until the time label has been looked up; otherwise it leaves the label
        // visible.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or the playlist is missing.
        return (audioService == null || playlist == null
                ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void loadPlaylist(long allowableAgeMillis) {
        // Asks the manager to load the stored playlist file if it is no older than the given age;
        // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent plIntent = new Intent("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.action.LOAD", null,
                this, Audio206360_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME", "Audio206360_playlist.json");
        plIntent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.MAX_AGE_MILLISECS", allowableAgeMillis);
        startService(plIntent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                break;

            default:
                // Only the three RingtoneManager types are valid; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local current index moves before the service is told, so the list can mark the
            // row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; without both an item and a service the call does
        // nothing more.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);
            Intent plIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            plIntent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", position);
            startService(plIntent);
            // Nulling titleView lets refreshPlayerUi take the new track's title from the service.
            titleView = null;
            // If not yet bound, the play intent itself is used to bind and onServiceConnected
            // refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(plIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            // The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name
            // that is not a RepeatMode constant.
            String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeStr);
        }
        // mode is null only when the preferences could not be opened; then the playlist, the
        // service and OFF are tried in that order.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            // The mode goes to the service and to the local playlist, then to the indicator and
            // preferences.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode reads the new value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        PlaylistMode mode = null;
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setShuffleMode(PlaylistMode mode, String toastMsg) {
        // Turning shuffle on reshuffles the local playlist; turning it off only changes the mode
        // field here.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is reshuffled only if it differs from our order, so a shared
        // order is not scrambled twice.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has our order
                if ((playlist != null
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Activity-private preferences hold scroll and state, apart from the mode file that
            // getPrefs opens.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named file shared by the repeat and shuffle modes.
        return getSharedPreferences("com.mivorio.dev455392.app680765.AudioActivity", MODE_PRIVATE);
    }

    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click, item and context listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio206360));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistState, or to 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // A start is needed when the service is stopped, or paused on a different playlist.
            // Example: the service is paused on this same playlist, so nothing restarts and the
            // pause is kept.
            if (autoPlayTrack >= 0) {
                boolean pendingIdenticalToServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needStart = audioService.isStopped();
                needStart |= audioService.isPaused() && !pendingIdenticalToServicePlaylist;
                if (needStart) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean pendingIdenticalToServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needStart = audioService.isStopped();
                needStart |= audioService.isPaused() && !pendingIdenticalToServicePlaylist;
                if (needStart) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void expandPlaylist() {
        // A template playlist carrying only keys and modes is handed to the manager through a
        // static before the intent starts it; the intent names the four resource arrays to expand.
        Intent intent = new Intent("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio206360_PlaylistManager.class);
        PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio206360/playlist_680765_455392_206360";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio206360_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206360_track_files);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206360_track_titles);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206360_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206360_track_types);
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME",
                "Audio206360_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED branch of the receiver
        // does not save again.
        intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    void showRefreshProgress() {
        // Expands the action view when the menu item exists; otherwise records the request for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.action.SAVE", null,
                this, Audio206360_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME",
                "Audio206360_playlist.json");
        // The playlist to save travels through the manager's static field and not through the
        // intent.
        Audio206360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service, taking over the service's
     * current track when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist is not equal to the one displayed, the new playlist
                // is handed over only if it is the same playlist as the service's; otherwise the
                // method returns and the service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Takes the service's index, but if it is -1 or points at a different item
                    // than the one playing, searches the new list by item and then by uri.
                    // Example: the service plays "b.mp3" while its index points at another row, so
                    // the index comes from the new list.
                    int trackNumber = servicePlaylist.getCurrentIndex();
                    if (trackNumber == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackNumber = newPlaylist.indexOf(item);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // Playback state is copied whenever the service has a playlist, including the
                // equal case.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist goes to the service even when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean hasCachedFile(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the cache path
        // exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Checks the runtime storage permission; a rationale dialog or a direct request ends in
        // onRequestPermissionsResult with the same code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used here because the dialog
                                        // outlives the call that set it.
                                        ActivityCompat.requestPermissions(Audio206360.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // With the permission already granted, the request code maps straight to a
                // ringtone type.
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The direct path clears the pending request itself, since no permission result will
            // follow.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Returns "" when nothing can be said, so callers pick their own fallback.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in brackets, joined by ", " and skipping empty ones: title "Song",
                // artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title;
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                            if (hasYear) {
                                text += ", ";
                                text += year;
                            }
                        } else if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // A shareable uri is appended after a space.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, the uri alone is used if non-empty.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text leaves the choice of a fallback to the caller.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setRingtone(int position, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {

            AudioItem item = null;
            if (playlist != null) {

                // An invalid position leaves item null, which leads to the "could not get item"
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // Live streams cannot become ringtones, and a phone ringtone needs telephony.
                boolean streaming = item.trackType.isLiveStream();
                if (streaming) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService gets the item, the playlist folder and the type; its
                    // result is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Before API 23 writing settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color;
            // Shuffle on keeps the current drawable in the primary colour; sequential and other
            // modes use the shuffle icon in the secondary colour.
            switch (playlistMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // One-track and all-tracks repeat end tinted with the primary colour through the final
            // SRC_IN filter; OFF uses the plain repeat icon in the secondary colour.
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    view.setColorFilter(colorAccent);
                    color = primaryColor;
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Task fields are cleared at once, even off the main thread, so a later cancel finds
        // nothing to stop.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The rest is posted because task listeners may not run on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // skips the stream details.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String sep = System.getProperty("line.separator");
                        String detail = info.getSongTitle();
                        // Song detail goes below the item title after two line separators.
                        if (detail.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + detail;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream details text is built line by line: online status, current
                        // and unique listeners, peak, maximum and bitrate.
                        if (info.streamStatus != 0) {
                            shoutcast += getString(R.string.metadata_status_online);
                        } else {
                            shoutcast += getString(R.string.metadata_status_offline);
                        }
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += sep;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so their sections hide; the description
                    // comes from the item.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isMetadataChanged(item.uri);
                }
            });
        }
    }

    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            // One Toast object is reused, so rapid toggles replace the text rather than queueing
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    private boolean isMetadataChanged(String source) {
        // False for null and for the uri recorded as bad.
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Handles broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playback broadcasts registered in onStart.
            String action = intent.getAction();

            // Ignore changes from the service while it plays another playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev455392.app680765.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already shows the pause button and zeroes the bar for the new
                        // track.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts blinking the time; Playing and Stopped stop it.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped clears the title unless it shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so rows reflect the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app680765.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and label only when the bar is on screen.
                    int seekPos = intent.getIntExtra("com.mivorio.dev455392.app680765.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev455392.app680765.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; while stopped, new text blanks a title that
                // is not the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev455392.app680765.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app680765.broadcast.ERROR".equals(action)) {
                // Error messages replace the title.
                String error = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives results from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app680765.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap and against the old playlist: true when the service has
                // no playlist or holds the same one as before.
                boolean applyToService = audioService == null ? false :
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                // Modes from preferences override whatever the loaded playlist stored.
                RepeatMode repeat = getRepeatMode();
                PlaylistMode shuffle = getShuffleMode();
                // The loaded playlist is fetched from the manager's static field; null leaves
                // everything as it was.
                Playlist newPlaylist = Audio206360_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    // The service is synced before the list redraw so the current index carried
                    // over shows at once.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away.
                    savePlaylist();

                    // A service that had the old playlist or none is switched to the new one.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no stored playlist could be loaded, it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean applyToService = audioService == null ? false :
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                RepeatMode repeat = getRepeatMode();
                PlaylistMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio206360_PlaylistManager.getCurrentPlaylist();
                // The same swap as on load, except that the manager already saved after expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even if no playlist came back.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev455392.app680765.Audio206360.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED is ignored.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev455392.app680765.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for unknown status names; only ERROR_EXPANDING changes the
                    // UI, by hiding progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read from the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, then blinking resumes if the service is paused on
            // this playlist.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the displayed playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The AudioService playlist is the playlist displayed
                    playlist = servicePlaylist;
                    // Adopting the service's own instance means both share one index and state;
                    // the adapter is switched to it.
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
                    if (ad != null) {
                        ad.setPlaylist(playlist);
                    }
                }

                // A pending autoplay starts now that the service exists, and is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBindRequested stays set, so onStart does not
            // bind again until onStop clears both flags.
            serviceBound = false;
        }
    };

    // Polls the player position while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs every 1000 ms while the service plays; the chain ends when playback stops or
            // when onStop nulls seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String pos = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        pos = TimeFormatter.format(position);
                    } else {
                        // An unknown position of -1 is passed to the bar, and the label shows
                        // 0:00.
                        seekBar.setProgress(position);
                        pos = "0:00";
                    }
                    setCurrentTime(pos);
                    // The runnable posts itself again only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Read from the binder's serviceRef, like the audio service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Sets the shared cache file, merges this activity's own cache file into it, then
            // starts the consistency check.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeCache("Audio206360_cache.dat");
            // The activity is assigned before execute because doInBackground reads it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio206360.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Back reference used for every field read in the background pass.
         */
        Audio206360 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            // Runs off the main thread and reads activity fields directly.
            Playlist pl = activity.playlist;
            boolean changesNeeded = false;
            if (pl != null && activity.audioCacheService != null) {
                // With caching off, hasFile is false, so cached flags are cleared and downloaded
                // entries reset.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    // isPlaying means the service plays this playlist; otherwise the current item
                    // is AudioItem.empty().
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String uri = ai.uri;
                        boolean sameSong = ai.isSameAs(current);
                        // A cached flag whose file is gone is cleared; a DOWNLOADED entry is
                        // flagged if its file exists, else reset to NONE.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.cached) {
                                boolean hasFile = useCache && activity.hasCachedFile(uri);
                                if (!hasFile) {
                                    // The cached file is gone, so clear the flag
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changesNeeded = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                // Either result counts as a change, so the list is redrawn.
                                boolean hasFile = useCache && activity.hasCachedFile(uri);
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                changesNeeded = true;
                            }
                            // Queued items are pushed to download when queueing is enabled;
                            // entries marked playing or streaming that are not the current item
                            // become STOPPED.
                            if (useQueue && ci.state == CacheState.QUEUED) {
                                // It's queued, so let's make sure it's downloading
                                if (ai.isDownloadable() && !ai.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(ai.uri);
                                }
                            } else if ((ci.state == CacheState.PLAYING || ci.state == CacheState.STREAMING)
                                    && (!isPlaying || !sameSong)) {
                                // It's marked as playing, but isn't the current item
                                activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                changesNeeded = true;
                            }
                        }
                        // Mirror the service's playing or paused state for the current item
                        if (isPlaying && sameSong) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                }
                                changesNeeded = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                changesNeeded = true;
                            }
                        }
                    }
                } else {
                    // Not connected to the player, so only check that cached files still exist
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String uri = ai.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.cached) {
                                boolean hasFile = useCache && activity.hasCachedFile(uri);
                                if (!hasFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changesNeeded = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                boolean hasFile = useCache && activity.hasCachedFile(uri);
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                changesNeeded = true;
                            }
                        }
                    }
                }
            }

            // The boxed flag tells onPostExecute whether any record changed.
            return new Boolean(changesNeeded);
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean changesNeeded = ((Boolean) o).booleanValue();
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changesNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
