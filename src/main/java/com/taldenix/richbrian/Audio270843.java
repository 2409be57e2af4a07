package com.taldenix.richbrian;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.Resources;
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

import com.taldenix.richbrian.AudioService.PlaybackState;
import com.taldenix.richbrian.CacheItem.Status;
import com.taldenix.richbrian.Playlist.AdvanceReason;
import com.taldenix.richbrian.Playlist.LoadMode;
import com.taldenix.richbrian.Playlist.RepeatMode;
import com.taldenix.richbrian.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Audio270843 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one lookup is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static ActivityLookup activityLookup = new ActivityLookup();

    /**
     * Holds the last real swatch colour from onToolbarSwatchReady, which also paints it behind the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Null until built in onCreate or delivered by the playlist manager. onServiceConnected can
     * swap it for the service's own instance, after which both sides share current index and
     * shuffle order.
     */
    private Playlist playlist;
    private PlaylistController playlistController;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy. Clicks and broadcasts can arrive
     * before binding completes, so every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The download, store and delete menu actions call it
     * directly when set and fall back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Index of this class name in the activity_000_classes array, found once in onCreate; stays -1
     * if the name is absent. ActivityTitles uses it for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Both are -1 when no ringtone request is pending. The code field holds the menu group (1
     * ringtone, 2 notification, 3 alarm) and doubles as the permission request code. The index
     * field holds the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made elsewhere is picked up
     * when the screen comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is created lazily and reused, so showToast replaces the text of the same toast
     * rather than creating a new one for each mode change.
     */
    private Toast toast = null;
    private View trackInfoView;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A fresh task is created each time the cache service connects and is cancelled in onStop.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Both tints start at this default and are recomputed by applyThemeColors; indicators use
     * inactiveTintColor when their mode is off and tintColor when it is on.
     */
    private int tintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set right after bindService, before the connection arrives, so onStop unbinds even if the
     * cache connection never reported in.
     */
    private boolean cacheBound;
    /**
     * Marks a bind call whose connection has not arrived yet; with serviceBound it keeps onStart
     * from binding twice and tells onStop an unbind is owed.
     */
    private boolean bindRequested = false;
    /**
     * True when Playlist.isExpandable says the list comes from the playlist manager; then the list
     * is loaded or expanded by service intents and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Reset in onCreate; when true, refreshPlaylistView or the player connection starts track 0
     * and clears it.
     */
    private boolean pendingRefresh;

    /**
     * Each of these flags gates both the context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the toolbar share action is always shown; when false it is removed from the
     * options menu.
     */
    private boolean shareInMenu = true;
    /**
     * Set while a non-configuration instance is being retained and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh action; startRefreshAnimation needs
     * it to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu honours
     * it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Phase of the paused-time blink; flipped on each blinker run.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posts run on its thread; task listener callbacks use it for
     * dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the label survives
     * recreation, and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Whether track-info dialog 2 is up; cleared by the dialog's OK and cancel handlers and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text, read from the live view when state is saved and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is loading while progress dialog 3 is up; saved as a Parcelable so a
     * recreated activity restarts the load.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoadTask trackInfoTask;
    /**
     * Written from a loader failure callback, hence volatile. A live stream whose uri equals this
     * value skips the network fetch and shows empty metadata.
     */
    volatile String lastBadHtml;

    // toggles the current time label while playback is paused
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTime; until then a blink run changes
            // nothing, blinkOn included.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each change alternates hidden and shown on successive runs.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reconciles the cache service's records with the disk and the player off the main thread:
     * clears downloaded flags for missing files, starts queued auto-downloads and sets the
     * playing, streaming or paused status of the current track. The activity field must be
     * assigned before execute, as the cache connection does.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Reads and writes the activity's fields from the background thread; the adapter refresh
         * itself happens in onPostExecute on the main thread.
         */
        Audio270843 activity;

        @Override
        protected void onPostExecute(Boolean changed) {
            // Cancellation from onStop suppresses the refresh, so no adapter is notified after the
            // screen stops.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns true when any cache record was changed, which onPostExecute turns into one
         * adapter refresh. Without both a playlist and a cache service it returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts as available, since the task only checks whether
                // cached files exist.
                boolean externalAvailable = (
                        Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                // Read once per run, so toggling auto download takes effect on the next sync.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem serviceItem = null;
                    // When the service plays a different playlist no item here is treated as
                    // current, so every PLAYING or STREAMING record is reset to STOPPED below.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so a cancel from onStop ends a
                    // long scan early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = false;
                            // Both URIs go through normalizeUri and an ignore-case compare, so two
                            // spellings differing only in letter case still match the service's
                            // track.
                            if (serviceItem != null && item.uri != null && serviceItem.uri != null) {
                                String itemUri = AudioItem.normalizeUri(item.uri);
                                String serviceUri = AudioItem.normalizeUri(serviceItem.uri);
                                currentItem = itemUri.equalsIgnoreCase(serviceUri);
                            }

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is cleared when storage is not
                                // mounted or the cached file is gone, so the list stops offering a
                                // local copy.
                                if (cacheItem.downloaded && !(externalAvailable && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Only queued, downloadable, non-live items are started, with the
                                // same arguments as the store-in-cache menu action; starting one
                                // does not mark the list changed.
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING ||
                                        cacheStatus == CacheItem.Status.STREAMING)
                                {
                                    // Clears a playing or streaming status left on a track the
                                    // service is no longer playing from this playlist.
                                    if (!samePlaylist || !currentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service; a stopped service
                            // leaves it as is. Any playing or paused state marks the list changed,
                            // so the adapter redraws on every sync while this playlist is active.
                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // audioService is null
                    // Without a player only the downloaded flags are reconciled; no status is
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(externalAvailable && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop go to the service; prev and next
     * do too when the service plays this playlist. Shuffle toggles between two modes and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                playIntent();
            } else if (id == R.id.pause) {
                pauseIntent();
            } else if (id == R.id.stop) {
                stopIntent();
            } else if (id == R.id.prev) {
                // With the service playing another playlist or unbound, prev and next only move
                // this playlist's cursor and redraw the list; nothing starts playing.
                if (isPlayingPlaylist()) {
                    prevIntent();
                } else  {
                    // recyclerView is found in onCreate and is used here without a null check.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    nextIntent();
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so it flips what was last saved rather than
                // only the in-memory playlist value.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index, which onContextItemSelected reads back. Nothing is
     * added for an invalid index.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a telephony device; notification and alarm entries do not.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. Groups 11 through
     * 19 carry cache and playback actions; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        int index = menuItem.getItemId();
        // An item id of -1 means the item did not come from a track row, so the superclass handles
        // it.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs write-settings access, which on Android 6
                        // and later is granted on a system screen. With it, the flow goes straight
                        // to the storage permission; without it, the write-settings dialog runs
                        // first and resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.itemAt(index);
                            if (item != null) {
                                // An empty label, for an item with neither title nor uri, falls
                                // back to a listening-to message built from this activity's title.
                                String message = buildTrackLabel(item);
                                if (message.length() == 0) {
                                    String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                                    message = getString(R.string.listening_to, activityTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            // Showing progress dialog 3 triggers onPrepareDialog, which starts the
                            // loader for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download file
                    if (playlist != null) {
                        final AudioItem item = playlist.itemAt(index);
                        // Live streams are never downloaded, and downloadable items only.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            // The bound service starts the download directly; otherwise an intent
                            // starts the cache service with AUTOPLAY true so the track plays once
                            // fetched.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.taldenix.richbrian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.taldenix.richbrian.extra.FROM_URI", item.uri);
                                intent.putExtra("com.taldenix.richbrian.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // store in cache
                    if (playlist != null) {
                        final AudioItem item = playlist.itemAt(index);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                                // This break leaves the switch, so the intent fallback below runs
                                // only when no cache service is bound.
                                break;
                            }
                            final Intent intent = new Intent("com.taldenix.richbrian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taldenix.richbrian.extra.FROM_URI", item.uri);
                            intent.putExtra("com.taldenix.richbrian.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.itemAt(index);
                        if (item != null) {
                            AudioCacheService service = cacheService;
                            String uri = item.uri;
                            // A null or empty uri, or a service without a cache, sends no cancel.
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                Status status = service.cache.getStatus(uri);
                                // A cancel intent goes to FileDownloader only for a track whose
                                // status is DOWNLOADING; queued items are left queued.
                                if (status != Status.QUEUED && status == Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.taldenix.richbrian.FileDownloader.action.CANCEL", null,
                                            service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.taldenix.richbrian.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14: // play
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play from cache
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop apply only to the row that is the service's current track in
                    // this same playlist; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // queueIndex is reset and start-paused cleared before each of these
                        // service actions.
                        audioService.queueIndex = 0;
                        audioService.setStartPaused(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.queueIndex = 0;
                        audioService.setStartPaused(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // rewind
                    // On the current track the player seeks to 0 and any saved cache progress is
                    // reset; on another track only the saved progress is reset, which needs the
                    // cache service. With neither, nothing changes and the list is not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.queueIndex = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        // The redraw shows the reset progress in the row.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete local file
                    if (playlist != null) {
                        final AudioItem item = playlist.itemAt(index);
                        if (item != null) {
                            // Deletes through the bound service when there is one; the break skips
                            // the intent fallback.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.taldenix.richbrian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taldenix.richbrian.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Unhandled groups return the superclass result directly, bypassing handled.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Request code 50 is the return from the system write-settings screen started by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // write settings permission
            // The result code from that screen is not used; access is re-checked, and if granted
            // the saved request moves on to the storage permission.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // permission denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons, finds this activity's index, restores saved state,
     * then obtains the playlist: waits for a manager already at work, asks the manager to load a
     * saved one, or builds one from resources. Ads, the volume stream and theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio270843_activity_title);

        // The controls are inflated from a ViewStub; if inflation returns nothing the stub is
        // hidden.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of the stub's.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Lookups are skipped when the buttons are already cached, and each listener is attached
        // only if the view exists in the layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // setup shuffle/repeat indicators
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required: it is used without a null check here and in several handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find this activity's position in the list of activity classes
        if (activityIndex == -1) {
            // Match example: with package "com.taldenix.richbrian" and an array entry
            // "Audio270843", the full name "com.taldenix.richbrian.Audio270843" equals
            // getClass().getName() and that entry's index is kept.
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, count = activityClassNames.length; i < count; ++i) {
                String classFullName = packagePrefix + activityClassNames[i];
                if (className.equals(classFullName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean needTrackInfo = false;

        // Restores track-info and menu state saved by onSaveInstanceState; the key strings must
        // match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a track-info load was running, so the saved playlist
            // must be loaded whatever its age.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title text before any service connects keeps the last status visible
            // after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No automatic play-from-start is requested at creation.
        pendingRefresh = false;

        // If the manager is already loading or expanding, no new request is made; its result
        // broadcast will deliver the playlist.
        boolean loading = Audio270843_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            // Expandable playlists are never built here; the manager loads the saved copy and
            // answers with a broadcast.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // if we're showing the track info screen, load the saved playlist
                // regardless of its age
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                }
                // A saved playlist older than maxAge is not loaded; the manager then reports
                // not-loaded and the receiver expands afresh.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel string
                // arrays and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key is used by expandPlaylist, so either path builds a playlist with
                // one identity.
                builder.key = "Audio270843/playlist_754093_681005_270843";
                builder.expandState = Playlist.Builder.ExpandState.EXPANDED;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio270843_track_files);
                String[] titles = resources.getStringArray(R.array.Audio270843_track_titles);
                String[] descriptions = resources
                        .getStringArray(R.array.Audio270843_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio270843_track_types);
                builder.setTracks(files, titles, descriptions, types);

                // Modes come from preferences so a rebuilt playlist keeps the user's last shuffle
                // and repeat choice.
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // for playlist persistence
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Creates the adapter on first call and scrolls to the saved list position.
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch while the manager works the flags are derived again; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows only for expansion; a plain load runs without it.
            if (Audio270843_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdsHelper.load(this, adLayout);

        // get the current rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs once; showDialog reuses them and onPrepareDialog fills them
     * each time. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
            {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag so a later recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: // progress
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the loader, forgets the pending track and removes the dialog
                // so the next showDialog builds it afresh; if no task is running nothing is
                // cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is captured only when the playlist can be expanded; otherwise it is removed
     * so it never shows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the item is available.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running info loader so its callbacks do not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Clearing the service reference makes later null-checked paths treat the player as gone.
        audioService = null;
    }

    /**
     * Handles scroll-to-current, refresh, repeat, shuffle, share and stop; anything not marked
     * handled also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // With no current track, currentIndex is -1 and a toast is shown instead of
                // scrolling.
                if (playlist != null && playlist.currentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns there once the expanded
                // playlist is shown.
                savePlaylistPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one the item is left to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String message = "";
                // Share text comes from the service first: its title unless it is the no_track
                // placeholder text, plus the uri for streams. Without a track in the service, this
                // playlist's current item is used, and with nothing at all the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // For a stream the uri is appended after a space, or used alone when no title
                    // qualified.
                    if (item != null && item.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    message = buildTrackLabel(playlist.currentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // The mode is applied, yet handled stays false so the superclass also sees the
                // item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                stopIntent();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index to the activity's preferences.
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the loader for
     * pendingTrackItem and closes itself when there is nothing to load.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // track info
            // Without the flag or the inflated view the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the no-title string; title is the one section
                    // that is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section follows the same rule: a non-empty value shows heading, divider and
                // text; empty or null hides all three.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text's height is
                        // known; calling it directly would clamp to 0.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // progress
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use a metadata fetch; other items read tags from an asset or a
                // stream.
                if (item.type.isLive()) {
                    // A stream whose uri matches lastBadHtml skips the fetch and shows the dialog
                    // with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoLoadTask.Listener listener = new TrackInfoLoadTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(String uri, TrackMetadata data) {
                                showTrackInfo(item, data);
                            }

                            @Override
                            public void onTrackInfoLoadFailed(String uri, final String html) {
                                // The failure stores the returned HTML in lastBadHtml and closes
                                // the progress dialog through the handler, since the callback
                                // thread is not assumed to be the UI thread.
                                lastBadHtml = html;
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoLoadTask.Listener listener = new TrackInfoLoadTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String uri, TrackMetadata data) {
                            showTrackInfo(item, data);
                        }

                        @Override
                        public void onTrackInfoLoadFailed(String uri, String html) {
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as AssetFileDescriptor on this thread and handed to
                    // AssetMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" with uri "a.mp3" gives "audio/a.mp3"; a null
                            // or empty folder uses the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened no task runs; state is cleared and
                            // the progress dialog removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Nothing to load, for instance after the pending item was cleared, so the
                // progress dialog closes itself.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu modeMenu = shuffleModeItem.getSubMenu();
            if (modeMenu != null) {
                // SEQUENTIAL maps to the off item; any other shuffle mode checks the on item.
                int resId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    // An unexpected repeat mode shows as off.
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

       return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group, and pendingTrackIndex holds the track index saved
        // before the request. A denied or empty result does nothing.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, so a later result cannot reuse a stale
        // track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * While stopped, the playlist receiver is unregistered, so manager results can be missed; on
     * restart the manager's stored status is read and the matching step repeated.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.resume();
            // EXPANDED leads to a fresh expand and SAVED to a load of the saved file; other
            // statuses do nothing.
            PlaylistManagerStatus status = Audio270843_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before delegating and is reset in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back; key names must stay identical on both sides, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is only written when present, so onCreate sees null and does not force
        // a load otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only refreshed from the view while the dialog is up; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the three broadcast receivers and refreshes
     * the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound and bindRequested together keep a second bind from being issued while one
        // is pending or active.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.taldenix.richbrian.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value playIntent sends.
            bindIntent.putExtra("com.taldenix.richbrian.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound immediately so onStop can always pair this bind with an unbind.
            cacheBound = true;
        }

        // Each receiver is created only if absent, so a repeated onStart registers nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.richbrian.broadcast.STATE_CHANGED");
            filter.addAction("com.taldenix.richbrian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taldenix.richbrian.broadcast.POSITION_CHANGED");
            filter.addAction("com.taldenix.richbrian.broadcast.TRACK_CHANGED");
            filter.addAction("com.taldenix.richbrian.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the BroadcastReceiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.richbrian.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taldenix.richbrian.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the BroadcastReceiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the BroadcastReceiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs with whatever service reference is held now; onServiceConnected calls it again once
        // the binding arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the file itself.
        if (playlistExpandable && !Audio270843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); // save playlist to disk
        }

        // Cancelling stops the scan loop and suppresses the adapter refresh.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding is needed even for a pending bind, so a connection that never arrived does not
        // leak.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; dropping the seek
        // bar also ends the progress update chain.
        trackTitleView = null;
        seekBar = null;

        // The refresh item's action view is reset; progressWhenReady is cleared too.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found and the background is left unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout top = findViewById(R.id.music_controls);
            if (top != null) {
                top.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour becomes the control tint; -1 falls back to the theme colour.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270843_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Same array onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Builds "listening to" text from title, artist, album and year. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". Streams append the uri; an item with no
     * title uses its uri alone.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                message = songTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistValid = (artist != null && artist.length() > 0);
                boolean albumValid = (album != null && album.length() > 0);
                boolean yearValid = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty; the present ones are joined by ", ".
                if (artistValid || albumValid || yearValid) {
                    message += " (";
                    if (artistValid) {
                        message += artist;
                        if (albumValid) {
                            message += ", " + album;
                        }
                        if (yearValid) {
                            message += ", " + year;
                        }
                    } else if (albumValid) {
                        message += album;
                        if (yearValid) {
                            message += ", " + year;
                        }
                    } else if (yearValid) {
                        message += year;
                    }
                    message += ")";
                }

                if (item.isStream()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // Without a title the uri alone is used, and no parenthesised details are added.
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // Returns "" rather than an empty formatted message, so callers can test length and choose
        // their own fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Hands this playlist to the service and starts playback at the playlist's current index, or 0
     * without a playlist. With no bound service nothing happens.
     */
    private void playIntent() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taldenix.richbrian.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
            intent.putExtra("com.taldenix.richbrian.extra.PLAYER_TYPE", 0);
            startService(intent);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sends the service's own pause action; with no bound service the click is dropped.
     */
    private void pauseIntent() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Sends the service's stop action; used by the stop button and the stop options item.
     */
    private void stopIntent() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Reached only when the service plays this playlist; the service moves its own cursor.
     */
    private void prevIntent() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void nextIntent() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Stores the pending group and track before anything asynchronous, because the rationale
     * dialog and the system request finish later. If storage access is already granted the sound
     * is set at once and the pair cleared.
     */
    private void requestStoragePermission(int code, int index) {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK requests the permission with pendingRequestCode as request
            // code; cancel, back or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio270843.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                // execution continues later in onRequestPermissionsResult()
            } else {
                // The group number is the request code, which onRequestPermissionsResult maps back
                // to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
                // execution continues later in onRequestPermissionsResult()
            }
        } else {
            // Group 1 maps to ringtone, 2 to notification, 3 to alarm; any other code sets
            // nothing.
            switch (code) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge; the outcome
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.taldenix.richbrian.Audio270843.PlaylistManager.action.LOAD", null, this, Audio270843_PlaylistManager.class);
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.FILENAME", "Audio270843_playlist.json");
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata; artist, album and year
     * are always emptied, so those sections stay hidden for this dialog.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The empty metadata is compared by reference, so only the shared empty instance skips the
        // stream details.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Now-playing text is appended after a blank line, for example "Radio" plus two
            // separators plus "Artist - Song".
            if (metadata.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getNowPlaying();
            } else {
                trackInfoTitle = item.title;
            }
            String onlineText = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, each from a formatted string resource.
            trackInfoShoutcast =
                    onlineText + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description is taken from the playlist item even when stream metadata is present.
        trackInfoDescription = item.description;
    }

    /**
     * Called from loader callbacks; clears the task state at once, then posts the dialog switch so
     * it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, so the two
                    // never show together.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // A new result starts at the top of the text rather than at a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id; a back press
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to this playlist and the service's playlist, updates the indicator,
     * persists the name and optionally toasts.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Switching to shuffle draws a new order for this playlist.
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list takes this playlist's order when sizes agree, so both show
                // the same sequence; otherwise it shuffles on its own.
                boolean copied = false;
                if (playlist != null) {
                    copied = copyShuffleOrder(playlist, serviceList);
                }
                if (!copied) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE in the shared "AudioActivity" preferences file;
        // getShuffleMode reads the same key.
        SharedPreferences preferences = this.getSharedPreferences("com.taldenix.richbrian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode sees the new value.
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button toasts.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off uses the inactive tint and the shuffle icon; on uses the active tint and keeps whatever
     * icon is set.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton modeButton = findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    modeButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Persisted mode wins; the playlist, the service and SEQUENTIAL are consulted only if no
     * preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.taldenix.richbrian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleValue = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = ShuffleMode.valueOf(shuffleValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Pushes the mode to the service and this playlist, then updates the icon, persists it under
     * REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = this.getSharedPreferences("com.taldenix.richbrian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.taldenix.richbrian.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatValue = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Both indicators are redrawn from persisted modes, so they match what getShuffleMode and
     * getRepeatMode return.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            // Only the three RingtoneManager types have names; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Validates storage, playlist, index and item before handing the job to SetRingtoneService;
     * each failure shows its own toast instead.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Only a writable mount qualifies here; read-only storage is rejected.
        boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    // Live streams cannot become a system sound.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone on a device without telephony is refused even if the menu
                        // offered it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and sound type travel as extras; the service
                        // reports back through the RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.taldenix.richbrian.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.taldenix.richbrian.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.taldenix.richbrian.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        String section = "Audio";
        return section.toLowerCase() + "_event";
    }

    /**
     * Computes the active and inactive tints and paints the controls; shuffle and repeat start
     * inactive and their update methods set the active tint when a mode is on.
     */
    private void applyThemeColors(int textColor) {
        // With -1 the tint comes from the toolbar theme; the default stays if the theme id
        // resolves to 0.
        if (textColor == -1) {
            int id = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
            if (id != 0) {
                tintColor = ThemeAttributes.getToolbarColor(ThemeAttributes.getTheme(this, id));
            }
        } else {
            tintColor = textColor;
        }
        // Inactive starts equal to active and is replaced by the theme's inactive variant when the
        // theme resolves.
        inactiveTintColor = tintColor;
        int id = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveTintColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getTheme(this, id), tintColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved and can be
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist; exactly one of the two buttons is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the bar up again on every call, since onStop drops it. Controls are enabled only while
     * the service plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the service's duration, and positions set below use the
                    // same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refetched only after the cached view was dropped by onStop or
                    // playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the bar and label show 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater is scheduled only while playing; paused or stopped tracks show a
                    // static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks only on user drags and only for this playlist; the label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
            } else {
                // Disabled whenever the service is missing or plays another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time label resets even if no seek bar is found.
        setCurrentTime("0:00");
    }

    /**
     * The running flag keeps a second start from posting the blink runnable twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stopping requires the time view; afterwards the time is left visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The central test for whether the screen's controls drive the service: both exist and the
     * service's playlist is the same as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without a cache service or uri; otherwise checks the file at the path the cache
     * service assigns.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Update timer on seekbar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops once the seek bar is dropped or the service is gone, which ends the chain
            // after onStop.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reposts every 1000 ms while playing; the first pause ends the chain until
                // updateSeekBar restarts it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the player, refreshes controls and reconciles playlists: adopts the service's
     * instance when it matches, or gives the service this one when it has none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder carries a reference to the service object, which is used directly instead
            // of through IPC.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service makes the elapsed time blink straight away.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }

            // keep the service playlist in sync with the one shown here
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one; a different
                // non-empty one is left untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // Adopting the service's instance means index and shuffle changes made by
                        // either side are seen by both.
                        playlist = serviceList;
                        audioService.queueIndex = 0;
                        audioService.setStartPaused(false);

                        // The adapter must point at the same instance or rows would show stale
                        // state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setStartPaused(false);
                }
                // A pending refresh plays from the first track once both a playlist and a player
                // exist.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators redraw from persisted modes after the service is attached.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file and starts a sync of the list with the
     * cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Local copy because the connection callback uses the service several times.
            AudioCacheService service = cacheService;
            if ("Audio270843_cache.dat".length() > 0) {
                // If the service has a file loaded, it either already is this screen's file or is
                // told about it through deferredLoadName.
                if (service.loadedFileName != null && service.loadedFileName.length() != 0) {
                    if (!"Audio270843_cache.dat".equals(service.loadedFileName)) {
                        // When another screen's file is loaded, this name is queued and the other
                        // file saved.
                        service.deferredLoadName = "Audio270843_cache.dat";
                        service.saveCache(service.loadedFileName);
                    } else {
                        // The right file is already loaded, so nothing is deferred.
                        service.deferredLoadName = "";
                    }
                } else {
                    // Nothing loaded yet, so this screen's file is loaded directly.
                    service.loadCache("Audio270843_cache.dat");
                }
            }
            // A new sync runs on every connection and updates the list once statuses are
            // reconciled.
            syncTask = new PlaylistSyncTask();
            syncTask.activity = Audio270843.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and playlistController are cleared; cacheService keeps its old
            // reference.
            cacheBound = false;
            playlistController = null;
        }
    };

    /**
     * Moves the cursor and asks the service to play the track, binding first when the service is
     * not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter's playlist, which after onServiceConnected is the
        // same instance as playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (adapter.playlist != null ? adapter.playlist.itemAt(index) : null);
        }

        // play it
        if (item != null && audioService != null) {
            // The service takes this playlist before the play intent, so the index is resolved
            // against the right list.
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setStartPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taldenix.richbrian.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar fetch the new track's
            // title.
            trackTitleView = null;
            // When unbound, the play intent also serves as the bind intent and bindRequested marks
            // it pending.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Attaches a newly delivered playlist to the service while keeping the service's current
     * track. If the service holds a playlist that differs from this screen's one and is not the
     * same as the new one, it returns without attaching.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistToCompare = audioService.getPlaylist();
            if (playlistToCompare != null) {
                // Playlist.validate runs before the comparison.
                Playlist.validate();
                Playlist current = playlist;
                boolean playlistItemsSame;
                // Identity or matching fields count as unchanged; then the current index is left
                // as the new playlist has it.
                if (current == playlistToCompare) {
                    playlistItemsSame = true;
                } else if (current instanceof Playlist) {
                    // compare members of playlists
                    Playlist check = current;
                    // Every field, from modes to items and shuffle order, must match for the
                    // playlists to count as the same.
                    playlistItemsSame = Equality.equal(playlistToCompare.loadMode, check.loadMode) &&
                            Equality.equal(playlistToCompare.savedShuffleMode, check.savedShuffleMode) &&
                            Equality.equal(playlistToCompare.savedRepeatMode, check.savedRepeatMode) &&
                            Equality.equal(playlistToCompare.folder, check.folder) &&
                            Equality.equal(playlistToCompare.shuffleMode, check.shuffleMode) &&
                            Equality.equal(playlistToCompare.fileName, check.fileName) &&
                            Equality.equal(playlistToCompare.repeatMode, check.repeatMode) &&
                            Equality.equal(playlistToCompare.key, check.key) &&
                            Equality.equal(playlistToCompare.items, check.items) &&
                            Equality.equal(playlistToCompare.shuffleOrder, check.shuffleOrder);
                } else {
                    playlistItemsSame = false;
                }

                if (!playlistItemsSame) {
                    // Early return: the service keeps a playlist that is not this one.
                    if (!playlistToCompare.isSameAs(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int currentIndex = playlistToCompare.currentIndex();
                    // The service's index is reused only if it still points at the service's
                    // current item; otherwise the new list is searched.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(playlistToCompare.itemAt(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int n = 0, count = newPlaylist.items.size(); n < count; ++n) {
                                    // Matches by item equality first and falls back to an
                                    // ignore-case uri match when no equal item exists.
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        currentIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int n = 0, count = newPlaylist.items.size(); n < count; ++n) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            currentIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1 or out of range leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so rows show the track as playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the comparison did not return early, including when the service had
            // no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results: loaded and expanded playlists replace the shown one,
     * a failed load starts an expansion, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: only a service with no
                // playlist or with this one gets the new list.
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // Persisted modes override whatever modes the loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio270843_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshPlaylistView so the current index is set before the list
                    // scrolls and redraws.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio270843_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // Stops the spinner whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; SAVED is ignored.
                final String status = intent.getStringExtra("com.taldenix.richbrian.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistManagerStatus constant. Only
                    // ERROR_EXPANDING needs handling, to stop the spinner.
                    PlaylistManagerStatus result = PlaylistManagerStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Mirrors player events into the controls, but only while the service plays this playlist;
     * events for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.taldenix.richbrian.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.taldenix.richbrian.extra.STATE");
                    // valueOf throws when the state extra is missing or not a PlaybackState name.
                    PlaybackState state = PlaybackState.valueOf(value);
                    switch (state) {
                        // Preparing shows the pause button and zeroes the position before any
                        // progress arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopping clears the title unless it already shows the no-track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar restarts the once-a-second progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused state shows the play button and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current track's status icon
                    // follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.taldenix.richbrian.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored while the seek bar is dropped, as between
                    // onStop and onStart.
                    if (seekBar != null) {
                        int value = intent.getIntExtra("com.taldenix.richbrian.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTime(TimeFormatter.format(value));
                    }
                } else if ("com.taldenix.richbrian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String label = intent.getStringExtra("com.taldenix.richbrian.extra.NOW_PLAYING_TEXT");
                    // Text sent while the player is stopped blanks the title, unless the no-track
                    // text is showing.
                    if (label != null && label.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            label = "";
                        }
                    } else {
                        // A missing or empty label shows the no-track string.
                        label = getString(R.string.no_track);
                    }

                    setTrackTitle(label);
                } else if (!"com.taldenix.richbrian.broadcast.TRACK_CHANGED".equals(action)
                        && "com.taldenix.richbrian.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED matches no branch; only ERROR shows its message as the title.
                    final String errorMessage = intent.getStringExtra("com.taldenix.richbrian.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.taldenix.richbrian.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.taldenix.richbrian.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and menu listener, or
     * points the existing one at the current playlist; then scrolls to the saved position.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (myAdapter != null) {
                    myAdapter.setPlaylist(playlist);
                }
            }

            // The saved scroll index comes from savePlaylistPosition; it defaults to 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 only if the player is stopped, or paused on another
            // playlist; the flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Starts a manager expansion of the resource arrays and shows the spinner; the result arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.taldenix.richbrian.Audio270843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270843_PlaylistManager.class);

        // The manager starts from an empty playlist with this screen's key, modes and owner, so
        // the result has the same identity as the one built in onCreate.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio270843/playlist_754093_681005_270843";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // for playlist persistence
        builder.ownerClassName = getClass().getName();
        Audio270843_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids are passed; the manager reads the arrays itself.
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270843_track_files);
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270843_track_titles);
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270843_track_descriptions);
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270843_track_types);
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.FILENAME", "Audio270843_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown now, or deferred through progressWhenReady if the menu is not built yet.
        startRefreshAnimation();
    }

    /**
     * Copies the shuffle order only when it fits the target. Example: an order of 5 entries fits a
     * target of 5 items or an empty one; a target of 4 returns false and the caller shuffles the
     * target instead.
     */
    private boolean copyShuffleOrder(Playlist source, Playlist target) {
        boolean copied = false;
        if (source != null && source.shuffleOrder != null) {
            List<Integer> shuffleOrder = source.shuffleOrder;
            int targetCount = target.items != null ? target.items.size() : 0;
            if (targetCount == 0 || shuffleOrder.size() == targetCount) {
                // A new list is made so later shuffles of one playlist do not reorder the other.
                target.shuffleOrder = new ArrayList<Integer>(source.shuffleOrder);
                copied = true;
            }
        }
        return copied;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.taldenix.richbrian.Audio270843.PlaylistManager.action.SAVE", null, this, Audio270843_PlaylistManager.class);
        intent.putExtra("com.taldenix.richbrian.PlaylistManager.extra.FILENAME", "Audio270843_playlist.json");
        // The playlist is handed over through the manager's static slot before the intent, so the
        // service saves this instance.
        Audio270843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Stores the playback state name and current index with the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Swaps the refresh action for a progress view; without the menu item it only records the
     * request.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Clears the deferred request too, so a later menu build does not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private boolean isNewBadHtml(String html)
    {
        // Null gives false; any other value that differs from the stored one gives true.
        boolean changed = (html != null) && !html.equals(lastBadHtml);
        return changed;
    }

    private boolean canWriteSettings() {
        boolean enabled;
        // Before Android 6 write-settings access needs no runtime grant, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        } else {
            enabled = true;
        }
        return enabled;
    }
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE hides
        // ringtone actions.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Parks the request and asks whether to open the write-settings screen; the flow resumes in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open for this app directly.
                        intent.setData(Uri.parse("package:com.taldenix.richbrian"));
                        // 50 is the request code onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or any other button clears the pending request so nothing
                        // resumes later.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

}
