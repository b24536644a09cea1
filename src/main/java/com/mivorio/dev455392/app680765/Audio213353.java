/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView and turns taps,
 * buttons and menu choices into action intents that start a bound AudioService. onStart binds the
 * audio and cache services and registers three local broadcast receivers; onStop saves an
 * expandable playlist, unbinds both services and unregisters the receivers. The service connection
 * callbacks set audioService and run any pending autoplay. A separate playlist manager service
 * loads, expands and saves the playlist, and its broadcasts swap in the new playlist, pass it to
 * the service and refresh the adapter. Shuffle and repeat modes live in a named preferences file
 * and are reapplied to each new playlist, while the track context menu covers ringtones, sharing,
 * caching and a track info dialog.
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

public class Audio213353 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
   private static boolean enabled = true;
   /**
    * Static, so every instance of this screen shares it; isParentReachable asks it about the
    * "material" key.
    */
   private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

   /**
    * The mode keys go into the named file from getPlaylistPrefs, shared by all instances of this
    * screen. The list index, play state and current track keys go into the activity's own
    * preferences from getPreferences.
    */
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREF_LISTINDEX = "listIndex";
   private static final String PREF_PLAYSTATE = "playerState";
   private static final String PREF_CURRENT_TRACK = "currentTrack";

   /**
    * Set in onToolbarSwatchReady from the swatch key colour and painted as the background of the
    * music controls.
    */
   private int toolbarColor;

   /**
    * Holds variables for some of the UI elements
    */
   private String statusText;
   /**
    * Looked up again in each refreshPlaybackUi call and set to null in onStop. Its max is the
    * service's track duration, so progress values and seek targets use the service's position
    * units.
    */
   private SeekBar seekBar;
   /**
    * These text views are looked up lazily by the setters. trackTitleView is set to null in
    * playTrack and onStop so that the next setTrackTitle finds the view again.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * updatePlayButtons makes exactly one of these two buttons visible at a time.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Result of Playlist.isExpandable for this screen's resource arrays. When true, the playlist
    * comes from the playlist manager: onCreate loads it, onStop saves it and onRestart reloads or
    * re-expands it. When false, it is built straight from resources. The value is kept in the
    * instance state.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played as soon as both the playlist and the service are available.
    * refreshAdapter and onServiceConnected clear it after acting on it.
    */
   private boolean autoPlayPending;
   private boolean restoringInstance;

   /**
    * Created in onCreate. layoutManager is the source for savePlaylistState and the target of the
    * scroll restored in refreshAdapter.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Set in onCreateOptionsMenu only while needRefreshAction holds. Its action view is expanded
    * while an expansion runs and collapsed when it ends.
    */
   private MenuItem refreshMenuItem;
   /**
    * True when a refresh started before the menu item existed, so that onCreateOptionsMenu starts
    * the indicator late. It is kept in the instance state.
    */
   private boolean refreshAnimating;
   /**
    * Decides whether the options menu keeps the refresh item; set when the playlist is expandable.
    */
   private boolean needRefreshAction;

   /**
    * Resolved once in onCreate and used to name the app in share text when no track text can be
    * built.
    */
   int appIndex = -1;

   /**
    * Keeps track of the pending ringtone request in case permission needs to be requested
    */
   private int pendingRingtoneType = -1;
   /**
    * -1 means no request is pending. Both fields are set together when a ringtone request starts.
    * Both go back to -1 after the request runs, is declined or is cancelled, because
    * onRequestPermissionsResult and onActivityResult read them later.
    */
   private int pendingTrackIndex = -1;

   /**
    * Holds the current playlist
    */
   private Playlist playlist;

   private CacheConnectionHandle audioCacheTask;
   /**
    * Started when the cache service connects and cancelled in onStop, so a sync pass doesn't
    * outlive the binding.
    */
   private CacheSyncTask cacheSyncTask;

   private PlayerType podcastPrefsMode = PlayerType.STREAM;

   /**
    * Obtained in onCreate. onStart registers the receivers through it, so it has to exist before
    * the first onStart.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Created once and reused, so a new announcement replaces the text of the toast on screen
    * instead of queueing another toast.
    */
   private Toast toast = null;

   /**
    * Holds the control colors for later use
    */
   private int activeColor = 0xdfffffff;
   /**
    * Both colours start equal. applyToolbarColors derives them from the toolbar theme or swatch.
    * The indicators use inactiveColor for an off mode and activeColor for an on mode.
    */
   private int inactiveColor = 0xdfffffff;

   /**
    * Holds audio service variables
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set from the binder in audioConnection and cleared only in onDestroy. Binding completes
    * asynchronously after onStart, so nearly every use checks it for null first.
    */
   private AudioService audioService;
   /**
    * audioServiceBinding is set when bindService is called, which stops onStart from binding a
    * second time while a bind is still pending. onStop clears both flags after unbinding.
    */
   private boolean audioServiceBound = false;
   private boolean audioServiceBinding = false;

   /**
    * Set when cacheConnection connects. Cache actions use it directly when it is present and
    * otherwise fall back to intents that start AudioCacheService.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;

   /**
    * A null receiver means it isn't registered. onStart creates and registers each null receiver,
    * and onStop unregisters each one and sets it back to null.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Holds ringtone, alarm, and notification sound variables
    */
   private boolean ringtoneEnabled = true;
   /**
    * These flags decide which entries the track context menu offers, and onContextItemSelected
    * checks them again before acting.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Applies to the share item in the options menu, while shareEnabled applies to sharing a single
    * track from the context menu.
    */
   private boolean shareOptionEnabled = true;

   /**
    * Used for timing the blinking display
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so it posts to the thread that created the activity. Metadata
    * callbacks use it to move dialog work onto that thread.
    */
   private final Handler uiHandler = new Handler();

   private int lastRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
    * once, either in refreshAdapter or in onServiceConnected, whichever has both playlist and
    * service first.
    */
   private int pendingAutoPlayTrack = -1;

   /**
    * True while the track info dialog (id 2) is open. It is kept in the instance state so that the
    * dialog's text can be restored after the activity is recreated.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the info dialog, captured in onSaveInstanceState and applied again after the
    * description text is set.
    */
   int trackInfoScrollY;
   /**
    * Text sections of the info dialog. onTrackInfoLoaded fills them and onPrepareDialog renders
    * them. onPrepareDialog hides each null or empty section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched while the progress dialog (id 3) is shown. It is saved
    * as a parcelable so that the fetch can start again after recreation.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running metadata task. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed.
    */
   MetadataTask trackInfoTask;
   /**
    * Compared with a live stream's uri by isNewTrackInfo, and a match skips the network fetch. It
    * is volatile because it may be read and written from more than one thread, and it is kept in
    * the instance state.
    */
   volatile String lastBadHtml;
   /**
    * Inflated when dialog 2 is created. It is reused by onPrepareDialog and by
    * onSaveInstanceState, which reads the scroll offset from it.
    */
   private View trackInfoView;

   /**
    * Establishes a connection with the {@link AudioService}.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The cast to ServiceBinder and the read of serviceRef reach the service object itself
         // rather than an IPC interface, so the service must run in the same process.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         audioServiceBound = true;

         // The UI is refreshed first so the seek bar, times and buttons show the service's state
         // before the playlist is reconciled.
         refreshPlaybackUi();

         // A paused session of this playlist brings back the blinking time display that onStop
         // switched off.
         if (audioService != null && isPlayingCurrentPlaylist() == true && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();

         if (playlist != null && audioService != null)
         {
            Playlist playlistCopy = audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes this activity's playlist.
            // resumePosition 0 and setRestorePosition(false) keep the service from jumping to a
            // remembered position or starting on its own.
            if (playlistCopy == null || playlistCopy.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               /*
               Make sure autoplay from the service is off
                */
               audioService.setRestorePosition(false);
            }
            else
            {
               // When the service already holds the same playlist, the activity adopts the
               // service's instance so the current index and state on screen match what is
               // playing. A different playlist in the service is left untouched.
               if (playlist.isSamePlaylist(playlistCopy) == true)
               {
                  playlist = playlistCopy;
                  audioService.resumePosition = 0;
                  /*
                  Make sure autoplay from the service is off
                  */
                  audioService.setRestorePosition(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (playlistAdapter != null)
                     playlistAdapter.setPlaylist(playlistCopy);
               }
            }

            // A track named by the launching intent takes precedence over the generic autoplay of
            // track 0. Both markers are cleared so that autoplay happens once per launch.
            if (pendingAutoPlayTrack >= 0)
            {
               playTrack(pendingAutoPlayTrack);
               pendingAutoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending == true)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // The indicators are drawn from the stored modes, which the service's playlist may not
         // have reflected before.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         // Only the flag drops; audioService keeps pointing at the last instance until onDestroy
         // clears it.
         audioServiceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheServiceBound = true;

         // The cache service is pointed at its files before the sync task starts, so the sync pass
         // reads the entries after the merge.
         audioCacheService.setCurrent("audio_cache.dat");
         audioCacheService.mergeCache("Audio213353_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         // The task reads everything through this field, so the field must be set before execute.
         cacheSyncTask.activity = Audio213353.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         audioCacheTask = null;
      }
   };

   /**
    * Blinks the current time display while playback is paused
    */
   private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            // Each tick inverts the visibility of the previous tick, so the current time flashes
            // at the BlinkTimer's interval until stopBlinking makes it visible again.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * This is the progress update ticker.  Every second, the position is retrieved and the seek bar progress is updated.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService == null)
            return;

         if (seekBar != null)
         {
            // A position of -1 means the service has no position. The bar is given -1, which the
            // SeekBar raises to its minimum, and the label reads 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }

            // The ticker reschedules itself only while playing, so it stops by itself on pause or
            // stop. refreshPlaybackUi posts it again when playback is running.
            if (audioService.isPlaying() == true)
               seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
   };

   /**
    * Builds share text for one item. For example, title "Song", album "A", no artist and year
    * "1999" give "Song (A, 1999)"; a title alone gives "Song"; with no title the uri is used. The
    * result is wrapped in the listening_to string, or is empty when the item is null or has
    * neither a title nor a uri.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String text = "";
      if (item != null)
      {
         String track = item.title;
         // Null fields count as length 0, so missing metadata takes the same branches as empty
         // metadata.
         int trackLength = track != null ? track.length() : 0;
         String file = item.uri;
         int fileLength = file != null ? file.length() : 0;
         String album = item.album;
         String artist = item.artist;
         String year = item.year;

         if (trackLength > 0)
         {
            int albumLength = album != null ? album.length() : 0;
            int artistLength = artist != null ? artist.length() : 0;
            int yearLength = year != null ? year.length() : 0;

            // The parts that are present join in the order album, artist, year with ", " between
            // them, inside one pair of parentheses. Artist alone gives "Song (B)".
            if (albumLength > 0 || artistLength > 0 || yearLength > 0)
            {
               text = track + " (";
               if (albumLength > 0)
               {
                  text += album;
                  if (artistLength > 0)
                     text += ", " + artist;
                  if (yearLength > 0)
                     text += ", " + year;
               }
               else if (artistLength > 0)
               {
                  text += artist;
                  if (yearLength > 0)
                     text += ", " + year;
               }
               else if (yearLength > 0)
                  text += year;

               text += ")";
            }
            else
               text = track;

            // A shareable uri is added only after title-based text. The uri-only branch below
            // already consists of the uri.
            if (item.hasShareableUri() == true)
               text += " " + item.uri;
         }
         else if (fileLength > 0)
            text = item.uri;
      }

      // Empty text leaves the choice of a fallback to the caller.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Checks for the WRITE_EXTERNAL_STORAGE permission and requests it if it has not been granted.
    * When it has been granted, the ringtone of the requested type is set for the selected track.
    *
    * @param type 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound; also used as the permission request code.
    * @param trackIndex The index of the selected track.
    */
   private void requestRingtonePermission(int type, int trackIndex)
   {
      // The pending fields are stored first because the permission result arrives later in
      // onRequestPermissionsResult, which reads pendingTrackIndex to pick the track.
      pendingRingtoneType = type;
      pendingTrackIndex = trackIndex;

      // When storage permission is missing, the method asks for it and returns, and setRingtone
      // runs later from onRequestPermissionsResult. The type doubles as the request code, so codes
      // 1 to 3 there mean ringtone, notification sound and alarm sound.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // After an earlier denial, a confirmation dialog explains the request first. Cancel, any
         // other button, or dismissing the dialog resets the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingRingtoneType holds the type that was set above, so this
                           // request carries the same code as the direct request in the else
                           // branch.
                           ActivityCompat.requestPermissions(Audio213353.this,
                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRingtoneType = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         }
         else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

         return;
      }

      // With the permission already granted, the type code is turned into the matching
      // RingtoneManager type and applied at once. An unknown code does nothing except reset the
      // pending state.
      switch (type)
      {
      case 1:
         setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the {@link Audio213353_PlaylistManager} to load the saved playlist.
    *
    * @param refreshMillis The maximum age of the saved playlist.
    */
   private void loadPlaylist(long refreshMillis)
   {
      // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
      // PlaylistManagerReceiver handles; not loaded leads to an expansion. onCreate and onRestart
      // pass 86400000 ms (24 hours) as the age limit, and onCreate passes 0 when track info was
      // showing.
      Intent intent = new Intent("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.action.LOAD", null, this, Audio213353_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME", "Audio213353_playlist.json");
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
      startService(intent);
   }

   /**
    * May be called from a metadata task callback. The task bookkeeping is cleared at once, and the
    * dialog work is posted to uiHandler so it runs on the activity's thread. There the progress
    * dialog (3) is removed and the info dialog (2) is filled and shown.
    */
   void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(3);

               String title;
               String shoutcast;
               // The empty instance from ShoutcastInfo.empty() is recognised by identity. Both it
               // and null mean no stream data, so only the item's own title is shown.
               if (info == null || info == ShoutcastInfo.empty())
               {
                  title = item.title;
                  shoutcast = "";
               }
               else
               {
                  final String ln = System.getProperty("line.separator");
                  // A non-empty stream song title goes under the item title after two line breaks.
                  // For example, "Radio X" with song "Tune" becomes "Radio X", a blank line, then
                  // "Tune".
                  title = info.getSongTitle().length() > 0 ? item.title + ln + ln + info.getSongTitle() : item.title;
                  // The stream section lists one line each for online or offline (from a nonzero
                  // streamStatus), current and unique listeners, peak listeners, maximum listeners
                  // and bitrate.
                  shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                     + ln + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                     + ln + getString(R.string.metadata_peak_listeners, info.peakListeners) + ln
                     + getString(R.string.metadata_max_listeners, info.maxListeners) + ln + getString(R.string.metadata_bitrate, info.bitrate);
               }

               trackInfoTitle = title;
               trackInfoShoutcast = shoutcast;
               // Artist, album and year are cleared so that values from an earlier item don't
               // appear in this dialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // New content starts scrolled to the top; onPrepareDialog applies this offset after
               // setting the description.
               trackInfoScrollY = 0;

               // The flag must be set before showDialog, because onPrepareDialog leaves dialog 2
               // unfilled while it is false.
               showingTrackInfo = true;
               showDialog(2);
               isNewTrackInfo(item.uri);
            }
         });
      }
   }

   /**
    * SHUFFLE tints the icon with activeColor and keeps the drawable it has. SEQUENTIAL and any
    * other mode reset the shuffle drawable and use inactiveColor.
    */
   private void updateShuffleIndicator(Playlist.PlaylistMode mode)
   {
      final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         int colorFilter;

         switch (mode)
         {
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            colorFilter = inactiveColor;
            break;
         case SHUFFLE:
            colorFilter = activeColor;
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            colorFilter = inactiveColor;
            break;
         }

         // SRC_IN paints the icon's opaque pixels in the chosen colour and keeps its transparency.
         indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to both the activity's playlist and the service's playlist, which may be
    * different objects, then stores and announces it. The service's copy is shuffled only when it
    * isn't already in the same order as the activity's freshly shuffled playlist, so a shared
    * instance isn't shuffled twice.
    */
   private void setShuffleMode(Playlist.PlaylistMode mode, String announcement)
   {
      Playlist currentPlaylist = playlist;

      if (currentPlaylist != null)
      {
         currentPlaylist.playlistMode = mode;
         if (mode == Playlist.PlaylistMode.SHUFFLE)
            playlist.shuffle();
      }
      Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (audioServicePlaylist != null)
      {
         audioServicePlaylist.playlistMode = mode;
         if (mode == Playlist.PlaylistMode.SHUFFLE && (currentPlaylist == null || audioServicePlaylist.hasSameOrder(currentPlaylist) == false))
            audioServicePlaylist.shuffle();
      }
      updateShuffleIndicator(mode);

      // commit writes before returning. getShuffleMode reads this preference before anything else,
      // so the stored value is what every later read reports.
      SharedPreferences prefs = getPlaylistPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }

      if (announcement != null && announcement.length() > 0)
         showToast(announcement);
   }

   /**
    * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in activeColor. OFF
    * and any other mode show the repeat icon in inactiveColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
         int colorFilter;

         switch (mode)
         {
         case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            colorFilter = activeColor;
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            colorFilter = activeColor;
            indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            colorFilter = inactiveColor;
            break;
         }

         indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The mode goes to the service and to the playlist separately, since either one may be missing.
    * It is then stored so that getRepeatMode and later playlists pick it up.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPlaylistPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (announcement != null && announcement.length() > 0)
         showToast(announcement);
   }

   /**
    * Show a confirmation dialog
    *
    * @param question The confirmation question to ask
    * @param clickListener The method to call when a button is clicked
    * @param cancelListener The method to call when the dialog is cancelled
    */
   private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(question);
      // Both buttons share clickListener, which tells them apart by its which argument. Back or a
      // touch outside the dialog goes to cancelListener instead.
      builder.setPositiveButton(android.R.string.ok, clickListener);
      builder.setNegativeButton(android.R.string.cancel, clickListener);
      builder.setOnCancelListener(cancelListener);

      AlertDialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Pause shows only when playback is running and the service is playing this activity's
    * playlist. While another playlist plays, this screen shows the play button.
    */
   private void updatePlayButtons(boolean isPlaying)
   {
      boolean isCurrentPlayingPlaylist = isPlaying == true && isPlayingCurrentPlaylist() == true;
      // The buttons are looked up lazily, since this may run before or after the controls stub is
      // inflated.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (isCurrentPlayingPlaylist == true)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isCurrentPlayingPlaylist == true)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Checks whether a cached file exists at the path given by the cache service.
    */
   private boolean isCachedFilePresent(String path)
   {
      // The cache service maps the uri to a local path. The result is false when that service
      // isn't bound or the uri is null or empty.
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
   }

   /**
    * Determines if the given address differs from {@link #lastBadHtml}.
    *
    * @param html The address to check
    *
    * @return Returns true if the address is not null and differs from the last bad one
    */
   private boolean isNewTrackInfo(String html)
   {
      // Until lastBadHtml is recorded it is null, and equals with null gives false, so any
      // non-null uri counts as new.
      return html != null && html.equals(lastBadHtml) == false;
   }

   /**
    * Called when the WRITE_SETTINGS permission is missing.  This starts the WRITE_SETTINGS page
    * so the user can grant or not.  When that page comes back with a result, the pending request is retried.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex)
   {
      // The pending fields are kept across the trip to the system settings page, so the request
      // can continue when onActivityResult comes back.
      pendingRingtoneType = type;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Opens the system page that grants WRITE_SETTINGS to this package. The
                     // answer returns to onActivityResult under code 50, which continues with
                     // requestRingtonePermission if canWriteSettings now passes.
                     Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev455392.app680765"));
                     startActivityForResult(intent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * Hands the given playlist to the {@link AudioService}, keeping the service's current track where possible.
    */
   private void syncAudioServicePlaylist(Playlist newPlaylist)
   {
      // Both callers have already set playlist to newPlaylist, so the checks below compare the
      // service's playlist with the new one.
      if (audioService == null || newPlaylist == null)
         return;

      Playlist playlistCopy = audioService.getPlaylist();
      if (playlistCopy != null)
      {
         Playlist.sync();

         // A service playlist that differs from the new one must still be the same playlist by
         // isSamePlaylist, or the method returns and leaves the service untouched. This keeps
         // another screen's session from being replaced.
         if (playlistCopy.isEqualTo(playlist) == false)
         {
            if (playlistCopy.isSamePlaylist(newPlaylist) == false)
               return;

            // The service's own index is trusted only while it still points at the item the
            // service is playing. Otherwise that item is searched in the new playlist, first as an
            // item and then by uri, so that a refresh which reorders tracks still finds the
            // playing track.
            int currentIndex = playlistCopy.getCurrentIndex();
            if (currentIndex == -1 || AudioItem.isSameTrack(playlistCopy.getItem(currentIndex), audioService.getCurrentItem()) == false)
            {
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null)
               {
                  currentIndex = newPlaylist.indexOf(currentItem);
                  if (currentIndex == -1)
                     currentIndex = newPlaylist.indexOf(currentItem.uri);
               }
               else
                  currentIndex = -1;
            }

            // An index that is not found (-1) leaves the new playlist's current index as it was.
            if (newPlaylist.isValidIndex(currentIndex) == true)
               newPlaylist.setCurrentIndex(currentIndex);
         }

         // The service's playback state is copied so that the new playlist reports playing or
         // paused correctly. A service without a playlist skips this step, and the new playlist is
         // handed over as it is.
         newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
   }

   /**
    * Shows a short toast with the given text.
    *
    * @param text The text of the toast to display.
    */
   private void showToast(String text)
   {
      // Null or empty text is ignored, which lets callers pass an optional announcement straight
      // through.
      if (text != null && text.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Passing -1 derives the active colour from the toolbar theme's primary text colour; if there
    * is no toolbar theme, the current field value stays. The inactive colour starts as the active
    * one and, with a toolbar theme, becomes the theme's secondary text colour for it. Controls get
    * the active colour and the mode indicators the inactive one.
    */
   private void applyToolbarColors(int activeColor)
   {
      /*
      Get text and control colors right
       */
      if (activeColor == -1)
      {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            // The parameter hides the field of the same name, so the field is assigned explicitly
            // with this.
            this.activeColor = activeColor;
         }
      }
      else
         this.activeColor = activeColor;

      inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.activeColor);

      View v = findViewById(R.id.play);
      if (v != null)
         ((ImageView)v).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      v = findViewById(R.id.pause);
      if (v != null)
         ((ImageView)v).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      v = findViewById(R.id.track_title);
      if (v != null)
         ((TextView)v).setTextColor(this.activeColor);
      v = findViewById(R.id.time_current);
      if (v != null)
         ((TextView)v).setTextColor(this.activeColor);
      v = findViewById(R.id.prev);
      if (v != null)
         ((ImageView)v).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      v = findViewById(R.id.next);
      if (v != null)
         ((ImageView)v).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      v = findViewById(R.id.indicator_shuffle);
      if (v != null)
         ((ImageView)v).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      v = findViewById(R.id.indicator_repeat);
      if (v != null)
         ((ImageView)v).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      v = findViewById(R.id.time_total);
      if (v != null)
         ((TextView)v).setTextColor(this.activeColor);
   }

   /**
    * Checks in order that external storage is mounted, that there is a playlist, that the index
    * gives an item, that the item is not a live stream and, for a ringtone, that the device can
    * make calls. Each failed check shows a long toast and returns. The work then goes to
    * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
    */
   private void setRingtone(int trackIndex, int type)
   {
      String storageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(storageState) == false)
      {
         // getRingtoneTypeName throws IllegalArgumentException for any type other than the three
         // RingtoneManager constants, so type must be one of them.
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = playlist.isValidIndex(trackIndex) == true ? playlist.getItem(trackIndex) : null;
      if (item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.trackType.isLiveStream() == true)
      {
         Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      // Devices without a voice service can't take a ringtone; notification and alarm sounds pass
      // this check.
      if (hasVoiceService() == false && type == RingtoneManager.TYPE_RINGTONE)
      {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * Starts playing the specified track on {@link AudioService}.
    *
    * <p>
    *    If the service isn't bound yet, it is bound by this method.
    * </p>
    *
    * @param index The index of the track to play.
    */
   private void playTrack(int index)
   {
      // The index moves before the adapter and service checks, so the selection is kept even when
      // nothing can be started yet.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      // The item is read through the adapter, so this depends on refreshAdapter having attached
      // one with the same playlist.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);

         /*
         Set a start index of zero.  This is a reminder that the AudioService
         uses queueIndex to keep track of things like shuffle and repeat
          */
         audioService.resumePosition = 0;
         /*
         Make sure autoplay from the service is off
          */
         audioService.setRestorePosition(false);
         // The service is started with a play action and a track index instead of being called
         // directly. As a started service it keeps running after onStop unbinds it.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", index);
         startService(intent);
         // The cached title view is dropped so that the next setTrackTitle looks it up again.
         trackTitleView = null;
         // If the binding was lost but audioService still refers to the old instance, the service
         // is bound again. The UI refresh then waits for onServiceConnected.
         if (audioServiceBound == false)
         {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   /**
    * Lower-casing "Audio" and adding the suffix gives "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to the label used in error toasts and throws for any other value.
    */
   private String getRingtoneTypeName(int type)
   {
      String typeName;

      switch (type)
      {
      case RingtoneManager.TYPE_NOTIFICATION:
         typeName = getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         typeName = getString(R.string.alarm_sound);
         break;
      case RingtoneManager.TYPE_RINGTONE:
         typeName = getString(R.string.ringtone);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return typeName;
   }

   /**
    * Sets the track title and remembers it as the status text.
    *
    * @param title The title to display.
    */
   private void setTrackTitle(String title)
   {
      // statusText is kept apart from the view because refreshPlaybackUi and the Stopped handling
      // compare it with the no_track string, and onSaveInstanceState stores it.
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Asks the {@link Audio213353_PlaylistManager} to expand the playlist and shows the refresh progress.
    */
   private void expandPlaylist()
   {
      // The playlist template (storage key, modes, id) is handed over through the manager's static
      // current playlist. The resource arrays naming the track files, titles, descriptions and
      // types go as extras. The answer is PLAYLIST_EXPANDED or ERROR, and both stop the refresh
      // indicator.
      Intent intent = new Intent("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio213353_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.storageKey = "Audio213353/playlist_680765_455392_213353";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.playlistMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      // The handoff happens before startService so the template is already in place when the
      // request is handled.
      Audio213353_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213353_track_files);
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213353_track_titles);
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213353_track_descriptions);
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213353_track_types);
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME", "Audio213353_playlist.json");
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * Attaches the playlist to the list, restores the list position and starts any pending autoplay.
    */
   void refreshAdapter()
   {
      // Also runs from onCreate before any service is bound. In that case only the adapter and
      // scroll position are set, and autoplay waits for onServiceConnected.
      if (recyclerView == null)
         return;

      // The first call creates the adapter with this activity as context, click listener and
      // context-menu listener. Later calls only swap the playlist in.
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213353));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // Restores the top row saved by savePlaylistState; 0 when nothing was saved.
         int listIndex = prefs.getInt(PREF_LISTINDEX, 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      if (playlist != null && audioService != null)
      {
         // A requested track plays only when the service is stopped, or is paused on a different
         // playlist. If the service is playing, or paused on this playlist, the request is dropped
         // so that coming back to the screen doesn't restart the session. The request is cleared
         // either way.
         if (pendingAutoPlayTrack >= 0)
         {
            boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && sameService == false))
            {
               playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
         }
         else
         {
            // Without a pending request of either kind there is nothing to autoplay, and the flag
            // stays as it is.
            if (autoPlayPending == false)
               return;
            boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && sameService == false))
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * A named file rather than getPreferences, so the stored modes are shared by every instance of
    * this screen.
    */
   private SharedPreferences getPlaylistPrefs()
   {
      return getSharedPreferences("com.mivorio.dev455392.app680765.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored name is used, with OFF as the default. valueOf either returns a constant or throws
    * IllegalArgumentException for an unknown name, so the fallback below runs only when no
    * preferences object is available.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = getPlaylistPrefs();
      Playlist.RepeatMode repeatMode = null;
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle setting, with SEQUENTIAL as the default. An
    * unknown stored name throws from valueOf.
    */
   private Playlist.PlaylistMode getShuffleMode()
   {
      SharedPreferences prefs = getPlaylistPrefs();
      Playlist.PlaylistMode playlistMode = null;
      if (prefs != null)
         playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
      if (playlistMode == null)
      {
         if (playlist != null)
            playlistMode = playlist.playlistMode;
         else if (audioService != null)
            playlistMode = audioService.getPlaylistMode();
         else
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
      return playlistMode;
   }

   /**
    * Saves the current top list index and the playlist state.
    */
   private void savePlaylistState()
   {
      // Without a layout manager (before onCreate has set it) nothing is saved.
      if (layoutManager == null)
         return;

      int firstIndex;
      // -1 comes back when no row is fully visible, such as an empty list or a row taller than the
      // screen. It is stored as 0.
      firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstIndex == -1)
         firstIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt(PREF_LISTINDEX, firstIndex);
            if (playlist != null)
            {
               // The play state and current index are stored next to the list index.
               // refreshAdapter reads the list index to restore the scroll.
               editor.putString(PREF_PLAYSTATE, playlist.playbackState.name());
               editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * Determines if the {@link AudioService} is currently playing the playlist
    * in this activity.
    *
    * @return TRUE if the audio service is playing the playlist associated with
    * this activity, else FALSE.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      // This test ties the service's session to this screen. Play buttons, seeking, receiver
      // handling and prev/next routing all depend on it.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true;
   }

   /**
    * Determines if permission has been granted to modify system settings.
    * Below API level 23 this is always the case.
    *
    * @return TRUE when sufficient permission has been granted, else FALSE.
    */
   private boolean canWriteSettings()
   {
      // Settings.System.canWrite exists from API 23. Earlier versions grant WRITE_SETTINGS at
      // install, so true is returned.
      if (Build.VERSION.SDK_INT >= 23)
         return android.provider.Settings.System.canWrite(this);
      return true;
   }

   /**
    * Determines whether this device has dialing privileges.
    * @return TRUE if the device has the capability to make voice calls, otherwise FALSE.
    */
   private boolean hasVoiceService()
   {
      // A missing TelephonyManager counts as voice-capable, so the ringtone option stays available
      // when telephony can't be queried.
      TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Shows that the refresh action has a request in process.
    * If the menu item isn't there yet, it is shown once the menu is created.
    */
   void showRefreshAction()
   {
      // Expanding the refresh item's action view shows the progress state in the toolbar.
      if (refreshMenuItem != null)
         MenuItemCompat.expandActionView(refreshMenuItem);
      // Records whether the start was deferred. onCreateOptionsMenu calls back here once the item
      // exists, and that call clears the flag.
      refreshAnimating = refreshMenuItem == null;
   }

   /**
    * Replaces the progress indicator with the main refresh icon.
    */
   private void hideRefreshAction()
   {
      // The deferred flag is cleared too, so a menu created later doesn't restart the indicator.
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshAnimating = false;
   }

   /**
    * Updates the seek bar, times, title and play buttons from the {@link AudioService}.
    */
   private void refreshPlaybackUi()
   {
      // Looked up on every call because onStop sets the field to null; without a seek bar the
      // method does nothing.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar == null)
         return;

      if (audioService != null && isPlayingCurrentPlaylist() == true)
      {
         seekBar.setEnabled(true);
         if (audioService.hasTrack() == true)
         {
            // The max is set before the progress so that a position past the old max isn't
            // clamped.
            seekBar.setMax(audioService.getDuration());
            /*
            Refresh statusText if it is missing or still shows no track.
             */
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true)
               setTrackTitle(audioService.getTrackTitle());
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1)
            {
               setTotalTime(TimeFormatter.format(duration));
            }
            else
            {
               setTotalTime("0:00");
            }
            // Starts the one-second ticker while playing; it stops itself on pause.
            if (audioService.isPlaying() == true)
               seekBar.postDelayed(progressUpdater, 1000L);
         }
         else
            seekBar.setProgress(0);
         // The listener is replaced on every refresh. Only user drags are handled. The time label
         // follows the drag, but the seek is sent only while the service is still on this
         // playlist.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               if (fromUser == true && audioService != null)
               {
                  if (isPlayingCurrentPlaylist() == true)
                     audioService.seekTo(progress);
                  setCurrentTime(TimeFormatter.format(progress));
               }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
               // No op
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
               // No op
            }
         });
         updatePlayButtons(audioService.isPlaying());
      }
      else
      {
         // With no service, or with another playlist playing, the controls return to idle: the bar
         // is disabled and zeroed, the times read 0:00, the title shows no_track and the blinking
         // stops. The list is then redrawn.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlinking();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }

   /**
    * Saves the current {@link #playlist}.
    */
   private void savePlaylist()
   {
      // Hands the playlist over through the manager's static field, then starts a SAVE request.
      // The PLAYLIST_SAVED reply needs no handling here.
      Intent intent = new Intent("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.action.SAVE", null, this, Audio213353_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.FILENAME", "Audio213353_playlist.json");
      Audio213353_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking()
   {
      if (blinkHandler != null)
         blinkHandler.start();
   }

   void stopBlinking()
   {
      // Does nothing until currentTimeView has been looked up. The view is made visible because
      // the blink may have left it hidden.
      if (blinkHandler != null && currentTimeView != null)
      {
         blinkHandler.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Plays the track that was clicked in the {@link RecyclerView}.
    *
    * @param position The position of the track that was selected.
    */
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0)
         return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Fills the context menu of a track.
    *
    * @param menu The menu to add things to
    * @param position The position that was selected
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Without a playlist or a valid position, the menu is left empty.
      if (playlist == null)
         return;

      boolean validIndex = playlist.isValidIndex(position);
      if (validIndex == false)
         return;

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         // The group id carries the action and the item id carries the track position;
         // onContextItemSelected reads both back. Group 6 is track info, and groups 1 to 4 are
         // ringtone, notification, alarm and share.
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on voice-capable devices, the same rule that setRingtone
      // checks.
      if (ringtoneEnabled == true && hasVoiceService() == true)
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled == true)
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled == true)
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled == true)
         menu.add(4, position, 0, R.string.audio_context_menu_share);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio213353_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Receives the result of the WRITE_SETTINGS permission page and retries the pending ringtone request.
    *
    * @param requestCode The request code passed to {@link #startActivityForResult}
    * @param resultCode The result code of the child activity
    * @param resultData The result data of the child activity
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
   {
      // Code 50 comes from requestWriteSettingsPermission. resultCode isn't used; the permission
      // is checked again with canWriteSettings.
      switch (requestCode)
      {
      case 50:
         if (canWriteSettings())
         {
            // Continues with the storage permission step, which may ask again before setRingtone
            // runs.
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
               requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
         }
         else
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
         break;
      default:
         break;
      }

      super.onActivityResult(requestCode, resultCode, resultData);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;

      int id = view.getId();
      // Hands the whole playlist to the service and plays its current index, or index 0 without a
      // playlist. resumePosition 0 makes playback start from the beginning of the track.
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
         // While the service plays this playlist, the service moves to the previous track.
         // Otherwise only the local current index moves and the list is redrawn, without starting
         // playback.
         if (isPlayingCurrentPlaylist())
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null)
         {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
         if (isPlayingCurrentPlaylist())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }
         if (playlist != null)
         {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
         // The toggle reads the stored mode, so it agrees with the indicator even when the
         // playlist or service is missing.
         if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing the new mode.
         switch (getRepeatMode())
         {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
         default:
            break;
         }
      }
   }

   /**
    * Responds to items of a track's context menu.
    *
    * @param item The menu item that was selected
    *
    * @return TRUE if the menu event was handled, otherwise FALSE
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the track position set by onCreateItemContextMenu. -1 marks entries of
      // other menus, which go to super.
      int trackIndex = item.getItemId();
      if (trackIndex == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();
      if (groupId == 6)
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
               audioItem.trackType.isLiveStream();
               // The item is stored before showDialog(3), because onPrepareDialog reads
               // pendingTrackInfoItem to start the fetch.
               pendingTrackInfoItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }

      Intent intent = null;
      AudioItem audioItem;
      switch (groupId)
      {
      // Ringtone, notification and alarm follow the same chain: the WRITE_SETTINGS page if that
      // permission is missing, then the storage permission, and only then setRingtone.
      case 1:
         if (ringtoneEnabled == true)
         {
            if (canWriteSettings())
               requestRingtonePermission(1, trackIndex);
            else
               requestWriteSettingsPermission(1, trackIndex);
            return true;
         }
         break;
      case 2:
         if (notificationEnabled == true)
         {
            if (canWriteSettings())
               requestRingtonePermission(2, trackIndex);
            else
               requestWriteSettingsPermission(2, trackIndex);
            return true;
         }
         break;
      case 3:
         if (alarmEnabled == true)
         {
            if (canWriteSettings())
               requestRingtonePermission(3, trackIndex);
            else
               requestWriteSettingsPermission(3, trackIndex);
            return true;
         }
         break;
      case 4:
         // Shares text built by buildNowPlayingText, falling back to listening_to with the app
         // name. A missing playlist or item shows an error toast instead.
         if (shareEnabled == true)
         {
            if (playlist != null)
            {
               audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  String nowPlayingText = buildNowPlayingText(audioItem);
                  if (nowPlayingText.length() == 0)
                     nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
               }
               else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
            {
               startActivity(intent);
               return true;
            }
         }
         break;
      // Download and play: a PendingIntent is built that starts AudioService playing this track.
      // It carries the playlist id, the manager's action prefix, the title and a PendingIntent
      // that loads the saved playlist file. The PendingIntent goes with the download request.
      case 11:
         if (playlist == null)
            break;
         audioItem = playlist.getItem(trackIndex);
         if (audioItem != null && audioItem.isDownloadable() == true && audioItem.trackType.isLiveStream() == false)
         {
            // Fresh request codes keep the two PendingIntents from matching each other or earlier
            // ones. The system shares a PendingIntent when both the intent and the request code
            // are equal.
            int autoPlayIntentRequestId = IdGenerator.nextId();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent autoPlayIntent = new Intent("com.mivorio.dev455392.app680765.audio.action.PLAY", null, this, AudioService.class);
            autoPlayIntent.putExtra("com.mivorio.dev455392.app680765.extra.TRACK_INDEX", trackIndex);
            autoPlayIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
               autoPlayIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_ID", currentPlaylist.id);
            autoPlayIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_MANAGER_PREFIX", Audio213353_PlaylistManager.getActionPrefix());
            if (title != null && title.isEmpty() == false)
               autoPlayIntent.putExtra("com.mivorio.dev455392.app680765.extra.TITLE", title);

            Intent loadIntent = Audio213353_PlaylistManager.createLoadIntent(this, "Audio213353_playlist.json");
            autoPlayIntent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

            PendingIntent autoPlayIntentPending = PendingIntent.getService(this, autoPlayIntentRequestId, autoPlayIntent, 0);
            if (autoPlayIntentPending == null)
            {
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               return true;
            }

            // A bound cache service takes the request directly. Otherwise an intent starts
            // AudioCacheService with the uri, the autoplay flag and the PendingIntent as extras.
            if (audioCacheService != null)
            {
               audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntentPending);
            }
            else
            {
               Intent downloadIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", audioItem.uri);
               downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", true);
               downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY_INTENT", autoPlayIntentPending);
               startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
         }
         break;
      // Download only: no autoplay intent is built and the autoplay extra is false.
      case 12:
         if (playlist == null)
            break;
         audioItem = playlist.getItem(trackIndex);
         if (audioItem != null && audioItem.isDownloadable() == true && audioItem.trackType.isLiveStream() == false)
         {
            if (audioCacheService != null)
            {
               audioCacheService.download(audioItem.uri);
               return true;
            }
            Intent downloadIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev455392.app680765.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
         }
         break;
      // Cancelling needs the bound cache service; without it the case does nothing.
      case 13:
         if (playlist == null || audioCacheService == null)
            break;
         audioItem = playlist.getItem(trackIndex);
         if (audioItem != null)
         {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
         }
         break;
      case 14:
      case 15:
         playTrack(trackIndex);
         getEventName();
         getActivityTitleForAnalytics();
         return true;
      // Pause and stop apply only when this track is the current one in the playlist the service
      // is playing. The restore flag is cleared first so the service doesn't resume by itself.
      case 16:
         if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(trackIndex) == true)
         {
            audioService.resumePosition = 0;
            /*
            Make sure autoplay from the service is off
             */
            audioService.setRestorePosition(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
         }
         break;
      case 17:
         if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(trackIndex) == true)
         {
            audioService.resumePosition = 0;
            /*
            Make sure autoplay from the service is off
             */
            audioService.setRestorePosition(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
         }
         break;
      // Restarts a track. For the current track in the service's playlist, it seeks to 0 and
      // clears the cached progress; for any other track, only the cached progress is cleared. The
      // list is redrawn when something changed.
      case 18:
         boolean dirty = false;
         if (audioService != null && playlist != null)
         {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(trackIndex) == true)
            {
               audioService.resumePosition = 0;
               /*
               Make sure autoplay from the service is off
                */
               audioService.setRestorePosition(false);
               audioService.seekTo(0);
               if (audioCacheService != null)
                  audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
               dirty = true;
            }
            else if (audioCacheService != null)
            {
               audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
               dirty = true;
            }

            if (dirty)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }
         break;
      case 19:
         if (playlist == null)
            break;
         audioItem = playlist.getItem(trackIndex);
         if (audioItem != null)
         {
            if (audioCacheService != null)
            {
               audioCacheService.deleteItem(audioItem.uri);
               return true;
            }
            Intent deleteIntent = new Intent("com.mivorio.dev455392.app680765.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev455392.app680765.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
         }
         break;
      default:
         return super.onContextItemSelected(item);
      }

      // Cases that break arrive here, so each of these groups reports the event as handled even
      // when it did nothing.
      return true;
   }

   /**
    * Sets up the UI elements.
    *
    * @param state The saved state of a previous instance, or null
    */
   @Override
   public void onCreate(Bundle state)
   {
      super.onCreate(state);

      // Must be set before onStart, which registers the receivers through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio213353_activity_title);

      // Inflates the music controls into the stub. -1 (View.NO_ID) leaves the inflated root with
      // the id from its own layout.
      ViewStub ctrlView = (ViewStub)findViewById(R.id.music_controls);
      if (ctrlView != null)
      {
         ctrlView.setLayoutResource(R.layout.music_controls);
         ctrlView.setInflatedId(-1);
         if (ctrlView.inflate() == null)
            ctrlView.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
         shuffleIndicator.setOnClickListener(this);
      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
         repeatIndicator.setOnClickListener(this);

      // Unlike the controls, the list isn't null-checked; refreshAdapter, playTrack and the
      // receivers rely on it.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appIndex == -1)
         appIndex = AppNames.getAppNameResId(this);

      // trackInfoRequested is true when the info dialog was open or a fetch was pending before
      // recreation; it changes the age limit of the playlist load below.
      boolean trackInfoRequested;
      if (state != null)
      {
         trackInfoRequested = state.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoRequested;
         lastBadHtml = state.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
            trackInfoRequested = true;
         trackInfoTitle = state.getString("TrackInfoTitle");
         trackInfoAlbum = state.getString("TrackInfoAlbum");
         trackInfoArtist = state.getString("TrackInfoArtist");
         trackInfoYear = state.getString("TrackInfoYear");
         trackInfoShoutcast = state.getString("TrackInfoShoutcast");
         trackInfoDescription = state.getString("TrackInfoDescription");
         trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

         statusText = state.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         // These flags come back from the saved state. On a fresh start the branch below computes
         // them.
         refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = state.getBoolean("NeedRefreshAction");
         playlistExpandable = state.getBoolean("PlaylistIsExpandable");
      }
      else
         trackInfoRequested = false;

      Intent intent = getIntent();
      if (intent != null)
      {
         // A track named by whatever launched this screen is played once playlist and service are
         // ready.
         pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // When the manager isn't already loading, an expandable playlist is loaded asynchronously
      // and a fixed one is built synchronously from the resource arrays and shown at once. When a
      // load is already running, its result arrives by broadcast after onStart registers the
      // receiver.
      if (Audio213353_PlaylistManager.isLoading(this) == false)
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio213353_track_types, R.array.Audio213353_track_files);
         if (playlistExpandable == true)
         {
            needRefreshAction = true;
            // 86400000 ms is 24 hours. 0 is passed instead when the info dialog was open or being
            // fetched.
            loadPlaylist(showingTrackInfo == false && trackInfoRequested == false ? 86400000L : 0L);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.storageKey = "Audio213353/playlist_680765_455392_213353";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio213353_track_files,
               R.array.Audio213353_track_titles,
               R.array.Audio213353_track_descriptions,
               R.array.Audio213353_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.playlistMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.id = getClass().getName();
            playlist = resourceExpander.build();
            refreshAdapter();
         }
      }
      else
      {
         // After recreation the expandable flag comes from the saved state; only a fresh start
         // computes it here.
         if (state == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio213353_track_types, R.array.Audio213353_track_files);

         if (Audio213353_PlaylistManager.isExpanding(this) == true)
            showRefreshAction();
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
      // colour.
      applyToolbarColors(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 shows progress while the info is fetched. The dialogs
    * are managed, and onPrepareDialog fills them each time they are shown.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      Dialog dialog;

      switch (dialogId)
      {
      case 2:
         // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
         // read its scroll offset.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
         builder.setView(trackInfoView);
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               // Closing the dialog clears the flag so that a recreated activity doesn't reopen
               // it.
               showingTrackInfo = false;
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               showingTrackInfo = false;
            }
         });
         dialog = builder.create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling stops the fetch and removes the dialog, so the next request starts with a
         // new one.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               // Stop the metadata task
               if (trackInfoTask != null)
               {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(3);
               }
            }
         });
         dialog = progressDialog;
         break;
      default:
         dialog = super.onCreateDialog(dialogId);
         break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareOptionEnabled == true)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item stays only when a refresh can do something. A refresh that started before
      // the menu existed gets its indicator here.
      if (needRefreshAction == true)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshAnimating == true)
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // Cancels an unfinished metadata fetch so that its callback doesn't post dialog work to a
      // destroyed activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Listens for menu items on the options menu.
    *
    * @param item The item that was selected from the menu.
    * @return TRUE if the menu item is consumed, otherwise FALSE.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean consumed = false;

      switch (item.getItemId())
      {
      case R.id.goto_current_track:
         // Scrolls only while the service plays this playlist and its current index is valid;
         // otherwise a toast explains that there is no current track.
         if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
            layoutManager.scrollToPosition(playlist.getCurrentIndex());
         else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         consumed = true;
         break;
      case R.id.stop:
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         consumed = true;
         break;
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
         break;
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
         break;
      // The repeat entries count as handled only when there is a playlist to take the mode.
      case R.id.repeat_mode_off:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            consumed = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            consumed = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            consumed = true;
         }
         break;
      // The list position is saved first. refreshAdapter scrolls back to it when PLAYLIST_EXPANDED
      // swaps the new playlist in.
      case R.id.refresh:
         /*
         Update the playlist
          */
         savePlaylistState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         consumed = true;
         break;
      // Prefers the service's now-playing title, with a shareable stream uri appended. Otherwise
      // it builds text from the playlist's current item, and as a last resort uses the app name.
      case R.id.share:
         String text = "";
         if (audioService != null && audioService.hasTrack())
         {
            String track = audioService.getTrackTitle();
            if (track != null && track.length() > 0 && track.equals(getString(R.string.no_track)) == false)
               text = getString(R.string.listening_to, track);
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null && currentAudioItem.hasShareableUri() == true)
            {
               /*
               Add the url of the stream
                */
               if (text.length() > 0)
                  text += " ";
               text += currentAudioItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            text = buildNowPlayingText(playlist.getCurrentItem());
         }
         if (text.length() == 0)
            text = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, text);
         startActivity(sendIntent);
         consumed = true;
         break;
      default:
         consumed = false;
         break;
      }

      if (consumed == true)
         return consumed;

      if (super.onOptionsItemSelected(item))
         return true;

      return false;
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Stores the top row so that refreshAdapter can scroll back to it.
      savePlaylistState();

      restoringInstance = false;
   }

   /**
    * Fills the track info dialog, or starts retrieving the track info for the progress dialog.
    *
    * @param id The ID of the dialog to show
    * @param dialog The dialog to prepare
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
      case 2:
         // The info dialog is filled only while it is flagged as showing and its view exists.
         if (showingTrackInfo == false || trackInfoView == null)
            break;

         TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
         if (titleText != null)
            titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

         // Each section (artist, album, year, stream and description) is hidden entirely, heading,
         // divider line and text together, when its value is null or empty, and shown with its
         // text otherwise.
         View header = trackInfoView.findViewById(R.id.artist_heading);
         View bar = trackInfoView.findViewById(R.id.artist_line);
         TextView info = (TextView)trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist == null || trackInfoArtist.length() == 0)
         {
            if (header != null)
               header.setVisibility(View.GONE);
            if (bar != null)
               bar.setVisibility(View.GONE);
            if (info != null)
               info.setVisibility(View.GONE);
         }
         else
         {
            if (header != null)
               header.setVisibility(View.VISIBLE);
            if (bar != null)
               bar.setVisibility(View.VISIBLE);
            if (info != null)
            {
               info.setText(trackInfoArtist);
               info.setVisibility(View.VISIBLE);
            }
         }

         header = trackInfoView.findViewById(R.id.album_heading);
         bar = trackInfoView.findViewById(R.id.album_line);
         info = (TextView)trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
         {
            if (header != null)
               header.setVisibility(View.GONE);
            if (bar != null)
               bar.setVisibility(View.GONE);
            if (info != null)
               info.setVisibility(View.GONE);
         }
         else
         {
            if (header != null)
               header.setVisibility(View.VISIBLE);
            if (bar != null)
               bar.setVisibility(View.VISIBLE);
            if (info != null)
            {
               info.setText(trackInfoAlbum);
               info.setVisibility(View.VISIBLE);
            }
         }

         header = trackInfoView.findViewById(R.id.year_heading);
         bar = trackInfoView.findViewById(R.id.year_line);
         info = (TextView)trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear == null || trackInfoYear.length() == 0)
         {
            if (header != null)
               header.setVisibility(View.GONE);
            if (bar != null)
               bar.setVisibility(View.GONE);
            if (info != null)
               info.setVisibility(View.GONE);
         }
         else
         {
            if (header != null)
               header.setVisibility(View.VISIBLE);
            if (bar != null)
               bar.setVisibility(View.VISIBLE);
            if (info != null)
            {
               info.setText(trackInfoYear);
               info.setVisibility(View.VISIBLE);
            }
         }

         header = trackInfoView.findViewById(R.id.shoutcast_heading);
         bar = trackInfoView.findViewById(R.id.shoutcast_line);
         info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
         {
            if (header != null)
               header.setVisibility(View.GONE);
            if (bar != null)
               bar.setVisibility(View.GONE);
            if (info != null)
               info.setVisibility(View.GONE);
         }
         else
         {
            if (header != null)
               header.setVisibility(View.VISIBLE);
            if (bar != null)
               bar.setVisibility(View.VISIBLE);
            if (info != null)
            {
               info.setText(trackInfoShoutcast);
               info.setVisibility(View.VISIBLE);
            }
         }

         header = trackInfoView.findViewById(R.id.description_heading);
         bar = trackInfoView.findViewById(R.id.description_line);
         info = (TextView)trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription == null || trackInfoDescription.length() == 0)
         {
            if (header != null)
               header.setVisibility(View.GONE);
            if (bar != null)
               bar.setVisibility(View.GONE);
            if (info != null)
               info.setVisibility(View.GONE);
         }
         else
         {
            if (header != null)
               header.setVisibility(View.VISIBLE);
            if (bar != null)
               bar.setVisibility(View.VISIBLE);
            if (info != null)
            {
               info.setText(trackInfoDescription);
               info.setVisibility(View.VISIBLE);
               // The scroll is posted so that it runs after the new description has been laid out;
               // otherwise the content may still be too short for the offset.
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null)
               {
                  scrollView.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         break;
      case 3:
         // Without an item the progress dialog is removed. The removal is posted so that it runs
         // after the current show call finishes.
         AudioItem currentAudioItem = pendingTrackInfoItem;
         if (currentAudioItem == null)
         {
            if (uiHandler != null)
            {
               uiHandler.post(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     removeDialog(3);
                  }
               });
            }
            break;
         }
         // Live streams are queried with ShoutcastInfoTask, except when the uri matches
         // lastBadHtml; then the dialog opens at once with empty stream info.
         if (currentAudioItem.trackType.isLiveStream())
         {
            if (isNewTrackInfo(currentAudioItem.uri) == true)
            {
               pendingTrackInfoItem = currentAudioItem;
               final AudioItem audioItem = currentAudioItem;
               MetadataTask.ResultListener callback = new MetadataTask.ResultListener()
               {
                  @Override
                  public void onResult(ShoutcastInfo shoutcastInfo)
                  {
                     onTrackInfoLoaded(audioItem, shoutcastInfo);
                  }

                  @Override
                  public void onCancelled()
                  {
                  }
               };

               ShoutcastInfoTask shoutcast = new ShoutcastInfoTask(callback);
               trackInfoTask = shoutcast;
               shoutcast.execute(new String[]{audioItem.uri});
            }
            else
               onTrackInfoLoaded(currentAudioItem, ShoutcastInfo.empty());
         }
         else
         {
            // Other items never show stream data. Assets are read by AssetInfoTask through
            // Audio213353TrackInfoListener. Any other uri goes to StreamInfoTask, whose callback
            // passes ShoutcastInfo.empty() on.
            pendingTrackInfoItem = currentAudioItem;
            final AudioItem audioItem = currentAudioItem;
            MetadataTask.ResultListener callback = new MetadataTask.ResultListener()
            {
               @Override
               public void onResult(ShoutcastInfo info)
               {
                  onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
               }

               @Override
               public void onCancelled()
               {
               }
            };

            if (audioItem.isAsset())
            {
               AssetInfoTask asset = new AssetInfoTask(new Audio213353TrackInfoListener(this, audioItem));
               trackInfoTask = asset;
               try
               {
                  String file = audioItem.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // A non-empty playlist folder is prefixed. For example, folder "music" and uri
                  // "a.mp3" open the asset "music/a.mp3".
                  if (folder != null && "".equals(folder) == false)
                  {
                     file = folder + "/" + file;
                  }
                  // openFd throws IOException when the asset can't be opened, for example when it
                  // is missing.
                  asset.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
               }
               catch (IOException e)
               {
                  // On failure the state is cleared, the progress dialog removed and the failure
                  // reported; no info dialog is shown.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if (uiHandler != null)
                  {
                     uiHandler.post(new Audio213353ErrorToastRunnable(this));
                  }
               }
            }
            else
            {
               StreamInfoTask stream = new StreamInfoTask(callback);
               trackInfoTask = stream;
               stream.execute(new String[]{audioItem.uri});
            }
         }
         break;
      }
   }

   /**
    * Checks the current shuffle and repeat modes in the options menu.
    *
    * @param menu The options menu
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the submenu entries that match the stored modes, so the menu agrees with the
      // indicators.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu shuffleMenu = item.getSubMenu();
         if (shuffleMenu != null)
         {
            Playlist.PlaylistMode playlistMode = getShuffleMode();
            item = shuffleMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu repeatMenu = item.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode)
            {
            case ONE_TRACK: id = R.id.repeat_mode_single; break;
            case ALL_TRACKS: id = R.id.repeat_mode_all; break;
            default: break;
            }
            item = repeatMenu.findItem(id);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * After a WRITE_EXTERNAL_STORAGE permission request, this method is called with the request result.
    * If permission was granted, this method retries the pending ringtone request.
    *
    * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound
    * @param permissions The permissions passed via the request
    * @param grantResults The results of the request
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // The request codes 1 to 3 match the types used in requestRingtonePermission. A denied
      // request, or an empty result from an interrupted request, does nothing. The pending state
      // is reset in every case.
      switch (requestCode)
      {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // For an expandable playlist, the manager's last status decides the next step: EXPANDED
      // expands again and SAVED reloads with the 24-hour limit.
      if (playlistExpandable == true)
      {
         AdManager.restart();

         PlaylistStatus status = Audio213353_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress; onPause clears it.
      restoringInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);

      if (pendingTrackInfoItem != null)
         state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      state.putString("LastBad7Html", lastBadHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the info dialog shows; otherwise
      // the last stored value is saved.
      if (showingTrackInfo == true && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);

      state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service and registers the local broadcast receivers.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type is read again on each start, since the preference may have changed while
      // the screen was stopped.
      podcastPrefsMode = PodcastPreferences.getPlayerType(this);

      // Skips binding while a bind is still pending. The START action with player type 0 describes
      // the service's role, and BIND_AUTO_CREATE creates the service if it isn't running.
      if (audioServiceBound == false && audioServiceBinding == false)
      {
         audioServiceBinding = true;
         Intent intent = new Intent("com.mivorio.dev455392.app680765.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound whenever it isn't already. Its connection callback starts the
      // sync pass.
      if (cacheServiceBound == false)
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null)
      {
         // Service broadcasts cover state, now-playing text, position, track changes and errors;
         // AudioServiceReceiver ignores them unless this playlist is playing.
         IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev455392.app680765.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev455392.app680765.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev455392.app680765.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev455392.app680765.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev455392.app680765.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         // Playlist manager broadcasts cover loaded, not loaded, saved, expanded and error.
         IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Refreshes with whatever service reference exists now. onServiceConnected refreshes again
      // once the binding completes.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is saved unless a save is already running.
      if (playlistExpandable == true && Audio213353_PlaylistManager.isSaving(this) == false)
         savePlaylist();

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds when bound or binding; both flags reset so onStart binds again.
      if (audioServiceBound == true || audioServiceBinding == true)
      {
         unbindService(audioConnection);
         audioServiceBound = false;
         audioServiceBinding = false;
      }
      if (cacheServiceBound == true)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // The blink starts again when the service connects after a restart.
      stopBlinking();

      // The cached views are dropped and looked up again after the next start.
      trackTitleView = null;

      seekBar = null;
      hideRefreshAction();
   }

   /**
    * Applies the toolbar colors to the music controls.
    *
    * @param keyColor The background color for the controls, or -1
    * @param toolbarMenuColor The color for the control icons and texts
    */
   @Override
   protected void onToolbarSwatchReady(int keyColor, int toolbarMenuColor)
   {
      // -1 means no swatch colour, so the background is left as it is. The control colours are
      // still applied, and -1 for toolbarMenuColor derives them from the theme.
      if (keyColor != -1)
      {
         toolbarColor = keyColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(toolbarColor);
      }
      applyToolbarColors(toolbarMenuColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Listens for broadcast messages from the SetRingtoneService
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev455392.app680765.SetRingtoneService.RINGTONE_SET".equals(action) == false)
         {
            "com.mivorio.dev455392.app680765.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Listens for broadcasts from the {@link Audio213353_PlaylistManager}.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // The service is read once into a local variable, so both checks of this delivery use the
         // same instance.
         AudioService audioService = Audio213353.this.audioService;
         String action = intent.getAction();

         if ("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before the playlist is replaced: the service adopts the loaded playlist if
            // it has none or holds the same playlist as the old one.
            boolean copyAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist) == true);
            // The stored modes are applied to the loaded playlist, so the modes saved in the
            // playlist file don't override the user's choice.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode playlistMode = getShuffleMode();

            Playlist newPlaylist = Audio213353_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               syncAudioServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               savePlaylist();

               if (copyAudioServicePlaylist == true)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               refreshPlaybackUi();
               // A paused session of the loaded playlist brings back the blinking time display.
               if (Audio213353.this.audioService != null && isPlayingCurrentPlaylist() && Audio213353.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  startBlinking();
            }
         }
         else if ("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Nothing usable was saved, so the playlist is built again through expansion.
            expandPlaylist();
         }
         else if ("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same handling as a load, except that the result isn't saved from here, since the
            // expand request asked the manager to save it, and the refresh indicator stops.
            boolean copyAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist) == true);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode playlistMode = getShuffleMode();

            Playlist newPlaylist = Audio213353_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               syncAudioServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (copyAudioServicePlaylist == true)
               {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            // The indicator stops whether or not an expanded playlist was delivered.
            hideRefreshAction();
         }
         else if ("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do once the playlist is saved
         }
         else if ("com.mivorio.dev455392.app680765.Audio213353.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusStr = intent.getStringExtra("com.mivorio.dev455392.app680765.PlaylistManager.extra.STATUS");
            if (statusStr != null)
            {
               // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the refresh
               // indicator.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Listens for broadcast messages from the AudioCacheService
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Listens for broadcasts from the {@link AudioService}
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts about another playlist are ignored, so one screen's controls don't show
         // another screen's session.
         if (isPlayingCurrentPlaylist() == false)
            return;

         if ("com.mivorio.dev455392.app680765.broadcast.STATE_CHANGED".equals(action))
         {
            String stateStr = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.STATE");
            intent.getIntExtra("com.mivorio.dev455392.app680765.extra.PLAYER_TYPE", 0);
            // valueOf throws if the state extra is missing or names no PlaybackState.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

            switch (state)
            {
            // Preparing shows the new title and the pause button, stops blinking and zeroes the
            // position.
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getTrackTitle());
               updatePlayButtons(true);
               stopBlinking();
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTime("0:00");
               break;
            // On stop the seek bar is looked up if needed, and the title is blanked unless it
            // already shows no_track.
            case Stopped:
               if (seekBar == null)
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTime("0:00");
               updatePlayButtons(false);
               stopBlinking();
               if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                  setTrackTitle("");
               break;
            // refreshPlaybackUi reloads the duration and position and restarts the ticker.
            case Playing:
               refreshPlaybackUi();
               updatePlayButtons(true);
               stopBlinking();
               break;
            // Paused shows the play button and blinks the current time.
            case Paused:
               updatePlayButtons(false);
               startBlinking();
               break;
            default:
               break;
            }

            // The list is redrawn after each state change so the rows can reflect it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev455392.app680765.broadcast.POSITION_CHANGED".equals(action) == true)
         {
            if (seekBar != null)
            {
               // A missing position extra counts as 0.
               int position = intent.getIntExtra("com.mivorio.dev455392.app680765.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev455392.app680765.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
         {
            String text = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no_track placeholder.
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            {
               // A lagging stream title must not overwrite the cleared title after a stop.
               if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                  text = "";
            }
            setTrackTitle(text);
         }
         else if ("com.mivorio.dev455392.app680765.broadcast.TRACK_CHANGED".equals(action) == true)
         {
            // Nothing to do when the track changes
         }
         else if ("com.mivorio.dev455392.app680765.broadcast.ERROR".equals(action) == true)
         {
            // The service's error message replaces the title.
            String error = intent.getStringExtra("com.mivorio.dev455392.app680765.extra.ERROR_MESSAGE");
            if (error != null)
               setTrackTitle(error);
         }
      }
   }

   /**
    * Brings the cache states of the playlist's items in line with the cached files and the playback state.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Brings the cache state of each playlist item into line with the files on disk and the
       * playback state. It must be set before execute, because doInBackground and onPostExecute
       * read everything through it.
       */
      Audio213353 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            // storageReadable gates whether cached files count as present, and downloadAllowed
            // gates whether queued items start downloading.
            boolean storageReadable = CacheSettings.isCacheEnabled();
            boolean downloadAllowed = CacheSettings.isQueueEnabled();
            if (activity.audioService != null)
            {
               boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // The current item is taken only when the service plays this playlist. Otherwise a
               // placeholder from AudioItem.empty() is compared.
               AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null)
                     continue;

                  String uri = audioItem.uri;
                  boolean isCurrent = audioItem.isSameAs(currentItem);
                  if (activity.audioCacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     // An item flagged as cached loses the flag when caching is off or its file is
                     // gone.
                     if (cacheItem.cached)
                     {
                        if (!(storageReadable && activity.isCachedFilePresent(uri)))
                        {
                           activity.audioCacheService.setItemFlag(uri, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // A downloaded item not yet flagged is flagged when its file is present
                        // and reset to NONE when it is not.
                        if (storageReadable && activity.isCachedFilePresent(uri))
                           activity.audioCacheService.setItemFlag(uri, true);
                        else
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        changed = true;
                     }

                     CacheItem.CacheState state = cacheItem.state;
                     // The state was read before the updates above. Queued downloadable non-stream
                     // items start downloading, and items marked PLAYING or STREAMING that aren't
                     // the current track become STOPPED.
                     if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                     {
                        if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                           activity.audioCacheService.download(audioItem.uri);
                     }
                     else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                     {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current track's state follows the service: STREAMING or PLAYING while it
                  // plays, and PAUSED while it is paused.
                  if (playingThisPlaylist && isCurrent)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        changed = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service, only the cached flags and the DOWNLOADED states are
               // reconciled; playback states stay as they are.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null)
                     continue;

                  String uri = audioItem.uri;
                  if (activity.audioCacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     if (cacheItem.cached)
                     {
                        if (storageReadable && activity.isCachedFilePresent(uri))
                           continue;
                        activity.audioCacheService.setItemFlag(uri, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (storageReadable && activity.isCachedFilePresent(uri))
                           activity.audioCacheService.setItemFlag(uri, true);
                        else
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                     }
                     changed = true;
                  }
               }
            }
         }
         // Whether anything changed goes to onPostExecute as a Boolean.
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         // The list is redrawn only when entries changed and the task wasn't cancelled.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
