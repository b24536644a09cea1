package com.mivorio.dev455392.app680765;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The shortest audio playlist screen, the base of Audio226338 and Audio239885. It loads its
 * playlist through its own manager, which expands and saves it from the track arrays when no
 * saved file loads; lists the tracks; plays a tapped one through AudioService; and shows a
 * track's info from its context menu through the helper classes each screen names.
 */
abstract class AudioListScreen extends MivorioActivity implements PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener {
    static final String P = "com.mivorio.dev455392.app680765.";
    private static final String M = P + "PlaylistManager.extra.";
    private static final int[] SECTIONS = {R.id.artist_heading, R.id.artist_line, R.id.artist_text,
            R.id.album_heading, R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
            R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            R.id.description_heading, R.id.description_line, R.id.description_text};
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** The live stream whose status page failed, so it is not looked up again. */
    String lastBadHtml;

    final Handler handler = new Handler();
    private Playlist playlist;
    private AudioService audioService;
    private MetadataTask metadataTask;
    private View trackInfoView;
    private PlaylistAdapter adapter;
    private boolean serviceBound;

    /** The screen's name, which its manager's actions, arrays and files carry. */
    abstract String screenId();

    abstract int titleResId();

    abstract int rowLayoutResId();

    /** The track arrays: files, titles, descriptions and types. */
    abstract int[] trackArrays();

    abstract Class<? extends Service> managerClass();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract boolean isManagerBusy();

    /** The screen's helpers: the live stream's status, an asset's tags, no info, and a failure. */
    abstract ShoutcastInfoTask.ResultListener statusListener(AudioItem item);

    abstract TrackInfoListener tagListener(AudioItem item);

    abstract Runnable noTrackInfo(AudioItem item);

    abstract Runnable trackInfoError();

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A playlist that did not load is expanded from the track arrays and saved.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                playlist = getManagerPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId());
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleResId());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutResId());
        recyclerView.setAdapter(adapter);

        String broadcast = P + screenId() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        // While an earlier instance's load runs, its result is awaited instead.
        if (!isManagerBusy()) {
            startService(managerIntent("LOAD").putExtra(M + "FILENAME", screenId() + "_playlist.json")
                    .putExtra(M + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            bindService(new Intent(P + "audio.action.START", null, this, AudioService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        return new Intent(P + screenId() + ".PlaylistManager.action." + action, null, this, managerClass());
    }

    private void expandPlaylist() {
        // The manager fills an empty playlist of this screen's id from the arrays named below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = screenId() + "/playlist_680765_455392_" + screenId().substring(5);
        expander.id = getClass().getName();
        setManagerPlaylist(expander.build());
        int[] arrays = trackArrays();
        startService(managerIntent("EXPAND").putExtra(M + "FILES_RES_ID", arrays[0])
                .putExtra(M + "TITLES_RES_ID", arrays[1]).putExtra(M + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(M + "TRACK_TYPES_RES_ID", arrays[3]).putExtra(M + "FILENAME", screenId() + "_playlist.json")
                .putExtra(M + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onItemClick(int position) {
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            playlist.setCurrentIndex(position);
            adapter.notifyDataSetChanged();
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(P + "extra.TRACK_INDEX", position));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() != 6 || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        showDialog(3);
        lookUpTrackInfo(item);
        return true;
    }

    /** Live streams read their server's status page, assets their tags; other tracks have no info. */
    private void lookUpTrackInfo(AudioItem item) {
        if (item.trackType.isLiveStream() && !item.uri.equals(lastBadHtml)) {
            final ShoutcastInfoTask.ResultListener listener = statusListener(item);
            metadataTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
                @Override
                public void onResult(ShoutcastInfo info) {
                    listener.onResult(info);
                }

                @Override
                public void onError(String html, int code) {
                    listener.onError(html, code);
                    handler.post(trackInfoError());
                }
            });
            metadataTask.execute(new String[] {item.uri});
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                String fileName = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                metadataTask = new AssetInfoTask(tagListener(item));
                metadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
            } catch (IOException e) {
                metadataTask = null;
                handler.post(trackInfoError());
            }
        } else {
            handler.post(noTrackInfo(item));
        }
    }

    /** Shows a live stream's status under its title. */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        removeDialog(3);
        forgetLookup();
        String sep = System.getProperty("line.separator");
        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                + sep + getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        fillTrackInfoView();
        showingTrackInfo = true;
        showDialog(2);
    }

    /** The lookup is over: nothing is left to cancel. */
    void forgetLookup() {
        metadataTask = null;
    }

    void ensureTrackInfoView() {
        if (trackInfoView == null) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
    }

    /** Puts the trackInfo fields into the info dialog's view, hiding the sections without text. */
    void fillTrackInfoView() {
        ensureTrackInfoView();
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackInfoTitle)
                ? getString(R.string.track_has_no_title) : trackInfoTitle);
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < SECTIONS.length; i++) {
            String text = texts[i / 3];
            trackInfoView.findViewById(SECTIONS[i]).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            if (i % 3 == 2) {
                ((TextView) trackInfoView.findViewById(SECTIONS[i])).setText(text);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            ensureTrackInfoView();
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, close)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                    }
                    removeDialog(3);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
