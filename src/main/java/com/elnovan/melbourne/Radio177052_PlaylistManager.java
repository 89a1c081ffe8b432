package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovan.melbourne.Playlist.PlaylistBuilder;
import com.elnovan.melbourne.Playlist.PlaylistLoader;
import com.elnovan.melbourne.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving audio playlists.
 *
 */

public class Radio177052_PlaylistManager extends IntentService {


    /**
     * Intent actions this service handles in onHandleIntent. ACTION_CANCEL is acted on in
     * onStartCommand instead, because that runs on the main thread while a queued load or expand
     * is still in progress.
     */
    private static final String ACTION_LOAD   = "com.elnovan.melbourne.Radio177052.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.elnovan.melbourne.Radio177052.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE   = "com.elnovan.melbourne.Radio177052.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.elnovan.melbourne.Radio177052.PlaylistManager.action.EXPAND";

    /**
     * Actions of the local broadcasts sent back to listeners. Receivers must match these strings
     * exactly.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = "com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions, so a receiver must read them with these
     * exact strings.
     */
    private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLISTID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    // The default maximum age allowed for loaded playlists, in milliseconds (one day).
    private static final long MAX_AGE_MILLISECS = 24 * 3600000;

    // A flag set by onStartCommand when it receives an intent with the action
    // ACTION_CANCEL. This will cause the service to stop itself and cancel the
    // loading or saving of any playlist.
    private volatile boolean cancelled;

    // The current status of the playlist manager service.
    // Set using the setStatus method.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The object responsible for loading and saving a playlist.
    private volatile PlaylistLoader loader;

    /**
     * The builder for the current expansion. It is kept in a field so onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile PlaylistBuilder expander;

    // The most recently loaded or expanded Playlist object.
    private static Playlist currentPlaylist;

    // The LocalBroadcastManager is used to send broadcasts.
    private LocalBroadcastManager
            localBroadcastManager;

    /**
     * IntentService handles intents one at a time on a single worker thread named here, so load,
     * expand and save never overlap.
     */
    public Radio177052_PlaylistManager() {
        super("Radio177052_PlaylistManager");
    }

    /**
     * Returns an intent that can be used to load a playlist file.
     *
     * The maximum age extra is set to 0, so the playlist is loaded regardless of its age.
     *
     * @param filename the name of the playlist file to load.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes sure the intent reaches this service only.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177052_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the named file.
     *
     * Sets the status to STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the file is found and is
     * successfully loaded, the new playlist is passed to the AudioService.
     *
     * @param filename the name of the file to read from.
     * @param maxAge the maximum age allowed, in milliseconds, or 0 for no limit.
     * @return the Playlist object read, or null.
     */

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // The loader is stored in a field before prepare so that a cancel arriving on the main
        // thread can set its state mid-load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before prepare, so a slow prepare does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or already finished loader returns null without changing the status,
                // so the caller's cancellation check decides the outcome.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // For example, a file modified 25 hours ago gives an age of 90,000,000 ms,
                    // which is more than the default 86,400,000 ms, so the status becomes STALE. A
                    // negative age, meaning a modification time in the future, also counts as
                    // stale.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.toPlaylist(this);

                    // FRESH is set before AudioService is notified, so a reader of the stored
                    // status during that callback already sees FRESH.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of the playlist manager service used by the specified context.
     *
     * @param contextWrapper the context using the playlist manager service.
     * @return the status of the playlist manager service.
     */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file is shared with writeStatus and must use the same name and mode.
        // Status is kept here so other components can read it without binding to the service.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.elnovan.melbourne.Radio177052.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored string is not a current enum constant, for example
            // after a constant is renamed.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix for notifications from this class.
     *
     * @return the prefix for notifications from this class.
     */
    public static String getPrefix() {
        return "com.elnovan.melbourne.Radio177052.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Saves the playlist to the named file.
     *
     * Calls setStatus with PlaylistStatus.SAVING, PlaylistStatus.SAVED, or PlaylistStatus.ERROR_SAVING.
     * If the status is SAVED, the filename is sent to each listener in a
     * broadcast intent with the action BROADCAST_PLAYLIST_SAVED. If the status is ERROR_SAVING, a
     * broadcast intent with the action BROADCAST_ERROR is sent to each listener.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file to save to.
     *
     * @see #setStatus
     * @see #broadcastPlaylistSaved
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #broadcastError
     * @see #BROADCAST_ERROR
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty or null filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On success the method returns early. Only an IOException falls through to the
                // error path below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here. broadcastError then leaves out the filename extra.
        broadcastError(filename, null);
    }

    /**
     * Sets the status of this playlist manager.
     *
     * The value of the status is written to a shared preference with the key "STATUS".
     *
     * @param status the new status of this playlist manager.
     *
     * @see #writeStatus
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is persisted synchronously, so the static query methods see it from
        // other components.
        writeStatus("STATUS", status);
    }

    /**
     * Broadcasts BROADCAST_PLAYLIST_SAVED.
     *
     * The action is BROADCAST_PLAYLIST_SAVED and the the EXTRA_FILENAME extra set to the filename.
     * The intent is sent using the LocalBroadcastManager.
     *
     * @param filename the value of the EXTRA_FILENAME extra in the broadcast.
     */

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the status of the playlist manager to a shared preference with the given key.
     *
     * @param key the key for the preference to be written.
     * @param status the new status of the playlist manager.
     */

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.elnovan.melbourne.Radio177052.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a BROADCAST_ERROR broadcast to all listeners.
     *
     * If the filename is not null, the EXTRA_FILENAME extra is set in the broadcast.
     *
     * If the playlistId is not null, the EXTRA_PLAYLISTID extra is set in the broadcast.
     *
     * The intent is sent using the LocalBroadcastManager.
     *
     * @param filename the value of the EXTRA_FILENAME extra in the broadcast.
     * @param playlistId the value of the EXTRA_PLAYLISTID extra in the broadcast.
     *
     * @see #BROADCAST_ERROR
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLISTID
     */

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers must call setStatus before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLISTID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the most recently loaded or expanded Playlist object.
     *
     * @return the most recently loaded or expanded Playlist.
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist manager status is EXPANDING.
     *
     * @param contextWrapper the context using the playlist manager service.
     * @return true if the playlist manager status is EXPANDING.
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager status is LOADING or EXPANDING.
     *
     * @param contextWrapper the context using the playlist manager service.
     * @return true if the playlist manager status is LOADING or EXPANDING.
     */

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager status is SAVING or EXPANDING.
     *
     * @param contextWrapper the context using the playlist manager service.
     * @return true if the playlist manager status is SAVING or EXPANDING.
     */

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside the app process. They are initialised here because the broadcast
        // methods rely on this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the service is shutting down.
     *
     * If a loader exists and isLoading() or isSaving() is true, the loader's state is set to
     * CANCELLED.
     *
     * If an expander exists and isRunning() or isFinished() is True, cancel() is called.
     *
     * The superclass's onDestroy is then called.
     */

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted on destroy. Only loads are cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when an intent is received by the service.
     *
     * The action in the intent determines what happens.
     *
     * @param intent the intent received by the service.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before validation, so even an empty filename passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the one-day default limit applies.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel can arrive during loadPlaylist, either through the service flag or
                // directly on the loader. Both cases are reported as CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced only on a successful load, which is
                        // what a later ACTION_EXPAND uses as its base.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLISTID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // or LOADING if the loader ended without reading.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the last loaded or expanded playlist. Without one it ends in
                // ERROR_EXPANDING with no IDs.
                Playlist base = currentPlaylist;
                Playlist playlist = null;
                if (base != null) {

                    // A value of 0 means the extra was missing. getStringArray then throws
                    // Resources.NotFoundException for id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(base.id, base.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The new playlist carries over the base playlist's modes, so
                                // only the entries differ.
                                expander.loadMode = base.loadMode;
                                expander.shuffleMode = base.shuffleMode;
                                expander.repeatMode = base.repeatMode;

                                playlist = expander
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, base.id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the base playlist, not the newly built one.
                        AudioService.onPlaylistExpanded(base);

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes current, so later saves and expansions
                            // use it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLISTID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {
                            // Saving happens after the EXPANDED broadcast, so listeners may see
                            // EXPANDED and then SAVED or an error.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, base.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, so a null playlist still ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called when an intent is sent to the service using the startService method.
     *
     * When a ACTION_CANCEL intent is received, the service's cancelled flag is set to true,
     * causing onHandleIntent to report a cancellation. This, in turn, causes a broadcast intent
     * with the BROADCAST_ERROR action to be sent using the LocalBroadcastManager.
     * Any running load or expansion is cancelled and the service stops itself.
     *
     * @param intent the intent received by the service.
     * @param flags flags for the command passed in the intent argument.
     * @param startId identifies the command in the intent argument.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy on the worker. The
                // volatile flag and the field writes let the worker notice the cancel.
                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf triggers onDestroy after the worker finishes its current intent, and
                // later queued intents are dropped.
                stopSelf();
            }
        }
        // The cancel intent still reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
