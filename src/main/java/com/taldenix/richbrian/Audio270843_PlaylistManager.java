package com.taldenix.richbrian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270843_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.taldenix.richbrian.Audio270843.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.taldenix.richbrian.Audio270843.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.taldenix.richbrian.Audio270843.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.taldenix.richbrian.Audio270843.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.taldenix.richbrian.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.taldenix.richbrian.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.taldenix.richbrian.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.taldenix.richbrian.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.taldenix.richbrian.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.taldenix.richbrian.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.taldenix.richbrian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.taldenix.richbrian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.taldenix.richbrian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.taldenix.richbrian.Audio270843.PlaylistManager.broadcast.ERROR";

    /**
     * This is static, so it is shared by every instance of the service and outlives a stopped
     * service within the same process.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    /**
     * The volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander playlistExpander;

    public Audio270843_PlaylistManager() {
        super("Audio270843_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // The file is not marked cancelled while a save is in progress, so stopping the service
        // does not flag an unfinished write as cancelled.
        if (status != PlaylistManagerStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.READING
                        || playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // A queued or running expansion is stopped so that it does not keep building a playlist
        // after the service has gone.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.State.QUEUED
                        || playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }


        super.onDestroy();
    }

    /**
     * @param intent the intent containing an action (LOAD, EXPAND, or SAVE) and any parameters needed for that action
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // The intent is to load a saved playlist from an internal file
            if (ACTION_LOAD.equals(action)) {

                // Record that loading has started
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A day, used when the sender gives no max age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);


                if (filename != null && !"".equals(filename)) {
                    // A CANCEL can arrive while the file is being read, so after loading the code
                    // checks the flag, the file and the expander for cancellation.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check in case the LOAD action was cancelled while the playlist was being loaded
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // When the target file has been loaded, broadcast a message that the process is finished

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the loaded playlist.
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);

                    } else { // If something prevented the target file from being loaded, broadcast an error message:

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // EXTRA_STATUS tells receivers why the load produced no playlist, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_EXPAND.equals(action)) {

                // Record that expanding has started
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlist = null;

                // identify the current playlist to use as the template
                final Playlist currentPlaylist = getCurrentPlaylist();
                String templateId = null;
                if (currentPlaylist != null) {

                    // The template ID is kept here so that the cancel and error broadcasts after
                    // expansion can still name it.
                    templateId = currentPlaylist.id;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // Check in case the EXPAND action was cancelled while the intent was waiting in the message queue
                    if (cancelled) {

                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {

                                // The four arrays are passed together, one entry per track, so the
                                // resource IDs given in the intent must refer to arrays of
                                // matching layout.
                                String[] filenames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                final Playlist.Expander expander = playlistExpander;
                                // The expanded playlist takes its infrastructure, sensors and
                                // statistics from the template rather than from the resource
                                // arrays.
                                expander.infrastructure = currentPlaylist.infrastructure;
                                expander.motionSensor = currentPlaylist.motionSensor;
                                expander.positionSensor = currentPlaylist.positionSensor;
                                expander.statistics = currentPlaylist.statistics;

                                playlist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }

                    }


                    // Check in case the EXPAND action was cancelled while the playlist was being expanded
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);

                    } else if (playlist != null) {
                        // When the playlist has been expanded, broadcast a message that the process is finished
                        setStatus(PlaylistManagerStatus.EXPANDED);


                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(broadcastIntent);

                        }

                        // The expansion wasn't cancelled, so proceed with saving if that was requested
                        if (save) {
                            // Saving happens only after the EXPANDED broadcast and the change of
                            // current playlist. savePlaylist then sets the status to SAVING.
                            savePlaylist(playlist, filename);
                        }


                    } else { // If something prevented the playlist from being expanded, broadcast an error message:

                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Record that saving has started
                setStatus(PlaylistManagerStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This is the static current playlist. If none has been loaded or expanded,
                // savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);


            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();


            /* If somebody wants to cancel a LOAD or an EXPAND then set the "cancelled" flag straight away,
             * before the intent reaches the queue of onHandleIntent
             */
            if (ACTION_CANCEL.equals(action)) {

                // This runs on the main thread as soon as the intent is delivered, so the flag is
                // set before any queued LOAD or EXPAND reaches onHandleIntent. The flag is only
                // ever set to true, so every later LOAD or EXPAND handled by this instance reports
                // itself as cancelled.
                cancelled = true;

                // Mark any file operation as cancelled and stop any running expansion
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // then the service will terminate itself
                stopSelf();


            }

        }

        // The CANCEL intent is still passed to super and gets queued, so onHandleIntent must keep
        // treating ACTION_CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the selected playlist from internal storage
     * @param filename the filename to load
     * @param maxAgeMillisecs the maximum age (in milliseconds) allowed before the playlist will be classified as stale and not loaded
     *                        (measured from when it was last saved to when this method was triggered - i.e. not from the current time)
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            try {

                // The start time is taken before the read so that the age check measures up to
                // when loading began, not when it finished.
                final long startTime = System.currentTimeMillis();

                playlistFile.read(this, filename);

                // Only build a playlist if the load was neither cancelled nor failed
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    // Age is measured from startTime, taken before the read, so a slow read does
                    // not push a playlist over the limit. For example, with a save at 1,000,000
                    // and startTime 1,050,000, the age is 50,000 ms, well inside the default of
                    // 86,400,000.
                    final long age = startTime - playlistFile.lastModified;

                    // A maxAgeMillisecs of zero or less turns off the age check. A negative age,
                    // where lastModified is later than startTime, is treated as stale.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);

                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }

            } catch( FileNotFoundException fnfe) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Saves a playlist to internal storage
     * @param playlist the playlist to save
     * @param filename the filename to save it to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistManagerStatus.SAVING);
            // The status is set to SAVING before the file object is replaced, so an onDestroy
            // during the write leaves the file state alone.
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                if (playlistFile != null) {

                    playlistFile.state = Playlist.PlaylistFile.State.WRITING;

                    DataOutputStream dos = null;

                    try {
                        // MODE_PRIVATE replaces any existing file with the same name.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                        playlistFile.write(dos);

                        playlistFile.state = Playlist.PlaylistFile.State.DONE;

                    } catch(IOException ioe) {
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw ioe;

                    } finally {
                        if (dos != null) {
                            try {
                                dos.flush();
                            } catch (IOException ioe) {
                                throw(ioe);
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    // This is reached only if the write, flush and close all succeed. Any
                    // IOException skips the SAVED broadcast and ends in ERROR_SAVING below.
                    setStatus(PlaylistManagerStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }

                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed write or close.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an error message
     * @param filename the filename of the playlist file involved when the error occurred (or null if not applicable)
     * @param templateId the ID of the playlist that was being expanded when the error occurred (or null if not applicable)
     */
    private void broadcastError(final String filename, final String templateId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always included. Filename and playlist ID are added only when known, so
        // receivers must allow for either being absent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (templateId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, templateId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current status
     * @param contextWrapper the context whose shared preferences hold the status
     * @return the current status
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.taldenix.richbrian.Audio270843.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // PlaylistManagerStatus constant, so renaming or removing a constant can break this
            // read for a status saved earlier.
            result = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Determines whether the PlaylistManager service is currently expanding a playlist
     * @param contextWrapper the context whose shared preferences hold the status
     * @return true for "expanding" or false if not expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Determines whether the PlaylistManager service is currently loading or expanding a playlist
     * @param contextWrapper the context whose shared preferences hold the status
     * @return true for "loading" or "expanding" or false if not doing either
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistManagerStatus currentStatus = readStatus(contextWrapper);

        return (currentStatus == PlaylistManagerStatus.LOADING || currentStatus == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Determines whether the PlaylistManager service is currently saving or expanding a playlist
     * @param contextWrapper the context whose shared preferences hold the status
     * @return true for "saving" or "expanding" or false if not doing either
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistManagerStatus currentStatus = readStatus(contextWrapper);

        return (currentStatus == PlaylistManagerStatus.SAVING || currentStatus == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Sets the current status and stores it in the shared preferences
     * @param newStatus the new status to set
     */
    private void setStatus(final PlaylistManagerStatus newStatus) {

        // The status is also kept in shared preferences so that other components can read it
        // through readStatus. It survives the service, and the process, stopping mid-task. A
        // status left at LOADING, EXPANDING or SAVING stays that way until the next setStatus.
        status = newStatus;

        // This preferences name and the "STATUS" key must match the ones used in readStatus.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.taldenix.richbrian.Audio270843.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());

                // commit writes synchronously, so the new status is stored before the next
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Gets the playlist currently being used, if any.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets a new playlist as the current one.
     * @param playlist the playlist to use as the current one
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
