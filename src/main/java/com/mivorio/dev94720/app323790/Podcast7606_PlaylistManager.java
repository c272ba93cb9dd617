package com.mivorio.dev94720.app323790;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Podcast7606_PlaylistManager extends IntentService {


    /** {@link Playlist} {@link android.content.SharedPreferences} name. */
    private static final String PLAYLIST_SHARED_PREFERENCE_NAME =
            "com.mivorio.dev94720.app323790.Podcast7606.PlaylistManager";

    /** This app's Playlist {@link Intent} Action prefix. */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev94720.app323790.Podcast7606.PlaylistManager.";

    /**
     * Action used in an intent to load a playlist from a file to a {@link Playlist}
     * instance.
     */
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action used in an intent to expand a playlist from a group, description and image to include
     * details of all tracks in the playlist.
     */
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action used in an intent to save a playlist including details of all its tracks to a
     * file.
     */
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Action used in intent to cancel any currently executing playlist operations. */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Broadcast {@link Intent} Action prefix for Playlist Manager operations. */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast {@link Intent} Action used when the playlist manager has loaded a playlist.
     * Includes the name of the file with {@link #EXTRA_FILENAME}.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast {@link Intent} Action used when the playlist manager has not loaded a playlist.
     * The {@link #EXTRA_STATUS} is included in the {@link Intent} to find out why the playlist
     * was not loaded.
     * Includes the name of the file with {@link #EXTRA_FILENAME}.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast {@link Intent} Action used when the playlist manager has expanded a playlist. The
     * ID of the playlist is included in the {@link Intent}: {@link #EXTRA_PLAYLIST_ID}.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_EXPANDED";

    /**
     * Broadcast {@link Intent} Action used when the playlist manager has saved a playlist. The
     * name of the file is included in the {@link Intent}: {@link #EXTRA_FILENAME}.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_SAVED";

    /** Broadcast {@link Intent} Action used when the playlist manager has encountered an error. */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /** Name of extra in an {@link Intent} for the name of a file. */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.FILENAME";

    /**
     * Name of extra in an {@link Intent} for the maximum age of a file in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The default maximum age for playlists in milliseconds. */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /** Name of extra in an {@link Intent} for the resource ID of a String array of filenames. */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of extra in an {@link Intent} to indicate if a playlist should be saved after expanding
     * it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of extra in an {@link Intent} for the status of a playlist operation. */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.STATUS";

    /** Name of extra in an {@link Intent} for a playlist ID. */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of extra in an {@link Intent} for the resource ID of a String array of track titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of extra in an {@link Intent} for the resource ID of a String array of track
     * descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of extra in an {@link Intent} for the resource ID of a String array of track playmode
     * names.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev94720.app323790.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The latest status of an operation on the current playlist. */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /** The current {@link Playlist} being processed. */
    private static Playlist currentPlaylist = null;

    /** The {@link LocalBroadcastManager} used for info broadcasts. */
    private LocalBroadcastManager broadcaster;

    /**
     * The {@link Playlist.PlaylistStore} used to load and save playlist information. Keeping a
     * reference to this allows the service to cancel a load or save operation when it applies.
     */
    private volatile Playlist.PlaylistStore loader;

    /**
     * The {@link Playlist.PlaylistExpander} used to expand playlist information. Keeping a reference
     * allows the service to cancel an expand or load operation when it applies.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Specifies if playlist operations have been cancelled. */
    private volatile boolean cancelled;

    /**
     * Creates an {@link IntentService}.  Invoked by your subclass's constructor.
     */
    public Podcast7606_PlaylistManager() {
        super("Podcast7606_PlaylistManager");
    }

    /**
     * Gets this app's playlist action prefix.
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an {@link Intent} to load playlist information from a {@link Playlist.PlaylistStore}
     * file. The playlist is loaded regardless of its age.
     *
     * @param context  {@link Context}
     * @param fileName The name of the {@link Playlist.PlaylistStore} file.
     *
     * @return An {@link Intent} for this operation.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast7606_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is, because any
        // value of 0 or less skips the age test. Without this extra, onHandleIntent falls back to
        // DEFAULT_MAX_AGE_MILLISECS, which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The field is static, so every instance and caller in the process shares one current
     * playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current {@link Playlist}.
     *
     * @return The {@link Playlist} or null if none has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the {@link Podcast7606_PlaylistManager} is loading a playlist.
     *
     * @param context {@link Context}
     *
     * @return true if a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        // This reads the persisted status, not the instance field. The value stays in preferences
        // after the service ends.
        LoadStatus currentStatus = readStatus(context);
        return (currentStatus == LoadStatus.LOADING || currentStatus == LoadStatus.EXPANDING);
    }

    /**
     * Checks if the {@link Podcast7606_PlaylistManager} is saving a playlist.
     *
     * @param context {@link Context}
     *
     * @return true if a playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus currentStatus = readStatus(context);
        return (currentStatus == LoadStatus.SAVING || currentStatus == LoadStatus.EXPANDING);
    }

    /**
     * Checks if the {@link Podcast7606_PlaylistManager} is expanding a playlist.
     *
     * @param context {@link Context}
     *
     * @return true if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * Handles initialization of the {@link Podcast7606_PlaylistManager} instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the termination of the {@link Podcast7606_PlaylistManager} instance.
     * <p/>
     * The loader is not cancelled while the current status is {@link LoadStatus#SAVING}.
     */
    @Override
    public void onDestroy() {

        // A READY or BUSY store is marked CANCELLED unless the status is SAVING, so destroying the
        // service leaves a save running.
        if ((status != LoadStatus.SAVING) &&
                (loader != null) &&
                (loader.state == Playlist.PlaylistStore.LoadState.READY
                        || loader.state == Playlist.PlaylistStore.LoadState.BUSY)) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        // Only a RUNNING or WAITING expander is cancelled; one that has finished is left alone.
        if ((expander != null) && (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING
                || expander.state == Playlist.PlaylistExpander.ExpandState.WAITING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles Intents passed to the {@link Podcast7606_PlaylistManager}.
     *
     * @param intent The activity routing intent for the operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set first, so isLoading reports true for the whole load, including
                // a rejected filename.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge_millisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends in ERROR_LOADING. A null name is left out of the
                // error broadcast; an empty one is included.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge_millisecs);
                    // Cancellation is checked before the result, so a cancelled load broadcasts an
                    // error with CANCELLED_LOADING even if a playlist was returned. The expander
                    // test also catches a cancel left over from an earlier expand on this
                    // instance.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist and tells receivers why nothing
                        // loaded. It is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the store stayed NEW.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expanding works on the shared static playlist, so a LOAD or setCurrentPlaylist
                // must come first. Otherwise this ends in ERROR_EXPANDING with no filename or ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistID = playlist.id;
                    boolean saveAfterExpanding = false;
                    String saveFilename;
                    // All four resource ID extras must be supplied. A missing one defaults to 0,
                    // and getStringArray throws Resources.NotFoundException for that ID.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save-after-expand is read only when the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(saveFilename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while withTracks runs on the worker thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] indexTracks = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] types = res.getStringArray(typesResID);
                                expander.sourceKey = playlist.sourceKey;
                                expander.category = playlist.category;
                                expander.group = playlist.group;
                                expander.artwork = playlist.artworkURL;
                                expandedPlaylist = expander.withTracks(indexTracks, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expansion returns here, before the current playlist is replaced.
                    // It reports the ID captured before expanding.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the current playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast7606_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread after the EXPANDED
                            // broadcast. When it succeeds, the final status is SAVED rather than
                            // EXPANDED.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                }
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the shared static playlist. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFilename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }
    }

    /**
     * Handles a command to the {@link Podcast7606_PlaylistManager}.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the base class queues the intent for the worker
        // thread. That lets a cancel reach a load, expand or save that is already running. The
        // CANCEL intent still reaches onHandleIntent later, where it does nothing.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Nothing in this class clears this flag. Any later LOAD or EXPAND handled by this
            // same instance reports a cancelled status.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy follows the stop and cancels any store or expander that is still in a
            // cancellable state.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a {@link Playlist} from a {@link Playlist.PlaylistStore} file.
     *
     * @param filename         The name of the {@link Playlist.PlaylistStore} file.
     * @param maxAge_millisecs The maximum age of the file in milliseconds, or 0 for any age.
     *
     * @return The {@link Playlist} found or null if none could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Age is the start time minus the file's last-modified time. For example, a file
                // written one hour earlier gives 3,600,000 ms, which passes the 86,400,000 ms
                // default. A negative age, from a timestamp in the future, counts as stale unless
                // the maximum is 0 or less.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A store left in NEW state yields null, and the status stays LOADING.
                if (!loader.isCancelled() && (loader.state != Playlist.PlaylistStore.LoadState.NEW)) {
                    long age = currentTime - loader.lastModified;
                    if ((maxAge_millisecs <= 0) ||
                            ((age >= 0) && (age <= maxAge_millisecs))) {
                        playlist = new Playlist(loader, this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException noFile) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException notLoaded) {
                notLoaded.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a {@link Playlist} to a named file.
     *
     * @param toSave   The {@link Playlist} to be saved.
     * @param filename The name of the file.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if ((toSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistStore(toSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException notSaved) {
                    notSaved.printStackTrace();
                }
            }
        }
        // This is reached when there is no playlist, the filename is null or empty, or the write
        // fails.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current {@link LoadStatus} for the {@link Podcast7606_PlaylistManager}.
     *
     * @param status The {@link LoadStatus}.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // The status is also persisted so the static isLoading, isSaving and isExpanding can read
        // it through any Context. commit() writes synchronously, so the value is stored before the
        // broadcast that follows.
        writeStatus("STATUS", status);
    }

    /**
     * Broadcasts that a playlist has been saved.
     *
     * @param filename The name of the file for the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes a {@link String} value for a name to the shared preference store for {@link IntentService}
     * status information.
     *
     * @param name The name.
     * @param status The status.
     */
    private void writeStatus(String name, LoadStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message to listening receivers.
     *
     * @param filename   The name of the file with the playlist.
     * @param playlistID The ID of the playlist.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is taken from the most recent setStatus, so callers set the status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the current playlist manager {@link LoadStatus} from the shared preference store for
     * {@link IntentService} status information.
     *
     * @param context {@link Context}.
     */
    private static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // A missing key gives UNKNOWN. A stored name that matches no LoadStatus constant makes
            // valueOf throw IllegalArgumentException.
            if (settings.contains("STATUS")) {
                status = LoadStatus.valueOf(
                        settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
}
