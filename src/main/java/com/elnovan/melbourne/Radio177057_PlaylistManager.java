/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, SAVE writes
 * one, EXPAND rebuilds the current playlist with tracks from string-array resources, and CANCEL
 * stops work in progress. The result of each action goes out as a local broadcast. Each status
 * change is also committed to SharedPreferences, so other components can query it through the
 * static readStatus helpers without binding. A successful LOAD or EXPAND stores its playlist in
 * the static currentPlaylist, which SAVE and EXPAND then read, so one of those two (or
 * setCurrentPlaylist) must run first. CANCEL is seen in onStartCommand on the main thread and sets
 * volatile flags that the worker checks.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio177057_PlaylistManager extends IntentService
{
    /**
     * The name passed to super names the worker thread. The status starts as UNKNOWN in memory
     * only; SharedPreferences is not written until the first setStatus.
     */
    public Radio177057_PlaylistManager()
    {
        super("Radio177057_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    /**
     * Action and broadcast names are this prefix plus a suffix, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED", and receivers must match that exactly. Extra keys do not use
     * this prefix; they start with com.elnovan.melbourne.PlaylistManager.extra.
     */
    public static String getActionPrefix()
    {
        return "com.elnovan.melbourne.Radio177057.PlaylistManager.";
    }
    /**
     * These checks read the persisted status, not the field, so they reflect the last status
     * committed by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper aContext)
    {
        return readStatus(aContext) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as true in this check and in isSavingOrExpanding, so while an expand runs a
     * caller sees it as both loading and saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContext)
    {
        PlaylistStatus aStatus = readStatus(aContext);
        return
            aStatus == PlaylistStatus.LOADING ||
            aStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper aContext)
    {
        PlaylistStatus aStatus = readStatus(aContext);
        return
            aStatus == PlaylistStatus.SAVING ||
            aStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when no status has been stored. Values are written only by putStatus using
     * name(), so valueOf gets back the same constant; a string that is not a constant name would
     * make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext)
    {
        PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences aSharedPrefs = aContext.getSharedPreferences(
            "com.elnovan.melbourne.Radio177057.PlaylistManager",
            Context.MODE_PRIVATE);
        if (aSharedPrefs != null && aSharedPrefs.contains("STATUS"))
        {
            aStatus = PlaylistStatus.valueOf(
                aSharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return aStatus;
    }
    /**
     * Creates an intent that loads the given playlist file with no maximum
     * age, so a loaded playlist is never treated as stale.
     */
    static Intent createLoadIntent(Context aContext, String aFileName)
    {
        Intent anIntent = new Intent(getActionPrefix() + "action.LOAD", null,
            aContext, Radio177057_PlaylistManager.class);
        anIntent.putExtra
        (
            "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
            aFileName
        );
        // A LOAD intent built without this extra gets DAY_IN_MILLIS instead, through the default
        // in onHandleIntent.
        anIntent.putExtra
        (
            "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS",
            (long)0
        );
        return anIntent;
    }
    /**
     * The static field outlives each service instance. It is set by a successful LOAD or EXPAND,
     * or here, and it is read by SAVE and EXPAND.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist aPlaylist)
    {
        currentPlaylist = aPlaylist;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this LocalBroadcastManager, so results reach only receivers
        // registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // A handler marked SAVING is left running, so a save in progress is not cut short. A load
        // in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null
            && (fileHandler.isPending() || fileHandler.isRunning()))
        {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent anIntent)
    {
        if (anIntent != null)
        {
            final String anAction = anIntent.getAction();
            // LOAD: the status goes to LOADING first, so readers see isLoadingOrExpanding true for
            // the whole load.
            if ((getActionPrefix() + "action.LOAD").equals(anAction)) {
                setStatus(PlaylistStatus.LOADING);
                final String aFilename = anIntent.getStringExtra
                (
                    "com.elnovan.melbourne.PlaylistManager.extra.FILENAME"
                );
                final long aMaxAge = anIntent.getLongExtra
                (
                    "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS
                );
                Playlist aPlaylist = null;
                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (aFilename == null || ("".equals(aFilename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(aFilename, null);
                }
                else
                {
                    aPlaylist = loadPlaylist(aFilename, aMaxAge);
                    // Cancellation wins over the load result, even when loadPlaylist returned a
                    // playlist. In that case currentPlaylist is not replaced and no
                    // PLAYLIST_LOADED is sent.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    // in case load was cancelled; check fileHandler and expander
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(aFilename, null);
                    }
                    else if (aPlaylist != null)
                    { // load has finished and was not cancelled
                      // AudioService has been notified of new playlist
                      // broadcaster notifies observers of loaded playlist
                        Intent aLoadedIntent = new Intent();
                        aLoadedIntent.setAction
                        (
                            getActionPrefix() + "broadcast.PLAYLIST_LOADED"
                        );
                        aLoadedIntent.addCategory
                        (
                            Intent.CATEGORY_DEFAULT
                        );
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = aPlaylist;
                        aLoadedIntent.putExtra
                        (
                            "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                            aFilename
                        );
                        aLoadedIntent.putExtra
                        (
                            "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID",
                            aPlaylist.id
                        );
                        broadcaster.sendBroadcast(aLoadedIntent);
                    }
                    else
                    { // load has completed but no playlist was loaded
                        // The STATUS extra carries whatever loadPlaylist left. That is STALE,
                        // NOT_FOUND or ERROR_LOADING; if the loader reported failure without an
                        // exception, it is still LOADING.
                        Intent aFailIntent= new Intent();
                        aFailIntent.setAction
                        (
                            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
                        );
                        aFailIntent.addCategory
                        (
                            Intent.CATEGORY_DEFAULT
                        );
                        aFailIntent.putExtra
                        (
                            "com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name()
                        );
                        aFailIntent.putExtra
                        (
                            "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                            aFilename
                        );
                        broadcaster.sendBroadcast(aFailIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(anAction)) {
                // SAVE writes the shared currentPlaylist. A null playlist or a missing or empty
                // filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist
                (
                    currentPlaylist, anIntent.getStringExtra
                    (
                        "com.elnovan.melbourne.PlaylistManager.extra.FILENAME"
                    )
                );
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(anAction)) {
                // EXPAND builds a new playlist that keeps the current playlist's id, folder and
                // load, shuffle and repeat modes and adds tracks from four string arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist aPlaylist = currentPlaylist;
                String aPlaylistId = null;
                Playlist anExpandedPlaylist = null;
                if (aPlaylist != null)
                {
                    aPlaylistId = aPlaylist.id;
                    // All four resource IDs must be supplied. A missing one defaults to 0, which
                    // is never a valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    int aFilesResId = anIntent.getIntExtra
                    (
                        "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0
                    );
                    int aTitlesResId = anIntent.getIntExtra
                    (
                        "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0
                    );
                    int aDescriptionsResId = anIntent.getIntExtra
                    (
                        "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    int aTrackTypesResId = anIntent.getIntExtra
                    (
                        "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );
                    String aFilename = anIntent.getStringExtra
                    (
                        "com.elnovan.melbourne.PlaylistManager.extra.FILENAME"
                    );
                    // A null filename passes this test. If the flag is set, savePlaylist then
                    // rejects the null name and broadcasts ERROR_SAVING.
                    boolean aSaveAfterExpanding = !"".equals(aFilename)
                        && anIntent.getBooleanExtra
                    (
                        "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );
                    // A CANCEL received before the build starts returns here, before any builder
                    // is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                        return;
                    } // in case expand was cancelled
                    else if (aPlaylist != null)
                    {
                        Resources aResources = getResources();
                        if (aResources != null)
                        {
                            // The builder is stored in the field so that onStartCommand and
                            // onDestroy can cancel it during addTracks or build.
                            expander = new Playlist.PlaylistBuilder
                                (aPlaylist.id, aPlaylist.folder);
                            if (expander != null)
                            {
                                String[] aTrackFiles = null;
                                String[] aTrackTitles = null;
                                String[] aTrackDescriptions = null;
                                String[] aTrackTypes = null;
                                aTrackFiles = aResources.getStringArray
                                    (aFilesResId);
                                aTrackTitles = aResources.getStringArray
                                    (aTitlesResId);
                                aTrackDescriptions = aResources.getStringArray
                                    (aDescriptionsResId);
                                aTrackTypes = aResources.getStringArray
                                    (aTrackTypesResId);
                                expander.loadMode = aPlaylist.loadMode;
                                expander.shuffleMode = aPlaylist.shuffleMode;
                                expander.repeatMode = aPlaylist.repeatMode;
                                anExpandedPlaylist = expander.addTracks(aTrackFiles,
                                    aTrackTitles, aTrackDescriptions,
                                    aTrackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build shows through the builder and takes
                    // priority over a playlist it may have returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylistId);
                    } // in case expand was cancelled
                    else if (anExpandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify player service with the playlist that was
                        // originally expanded
                        AudioService.onPlaylistExpanded(aPlaylist);
                        if (anExpandedPlaylist != null)
                        {
                            // broadcaster notifies observers of expanded playlist
                            Intent anExpandedIntent = new Intent();
                            anExpandedIntent.setAction
                            (
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
                            );
                            anExpandedIntent.addCategory
                            (
                                Intent.CATEGORY_DEFAULT
                            );
                            // Replacing currentPlaylist first means a later SAVE writes the
                            // expanded playlist, not the original.
                            currentPlaylist = anExpandedPlaylist;
                            anExpandedIntent.putExtra
                            (
                                "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID",
                                anExpandedPlaylist.id
                            );
                            broadcaster.sendBroadcast(anExpandedIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent. The final status then
                        // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                        if (aSaveAfterExpanding)
                        {
                            savePlaylist(anExpandedPlaylist, aFilename);
                        }
                    }
                    else
                    { // expansion has completed but failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, aPlaylistId);
                    }
                }
                else
                { // no playlist to expand
                    // EXPAND needs a prior LOAD or setCurrentPlaylist; otherwise it fails with no
                    // filename or id in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(anAction)) {
                // do nothing - see onStartCommand(Intent, int, int)
            }
        }
    }
    @Override
    public int onStartCommand(Intent anIntent, int aFlags, int aStartId)
    {
        // onStartCommand runs on the main thread when each intent arrives, before it is queued. A
        // CANCEL can therefore set flags while the worker is still inside an earlier intent. super
        // is still called, so the CANCEL is queued too.
        if (anIntent != null && (getActionPrefix() + "action.CANCEL")
            .equals(anIntent.getAction()))
        {
            cancelled = true;
            if (fileHandler != null)
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(anIntent, aFlags, aStartId);
    }
    // PRIVATE
    private
        volatile Playlist.PlaylistLoader fileHandler;
    private
        volatile Playlist.PlaylistBuilder expander;
    /**
     * An in-memory copy of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED intent
     * read it; it is never null because the constructor sets UNKNOWN.
     */
    private
        volatile PlaylistStatus status;
    private
        LocalBroadcastManager broadcaster;
    /**
     * Only CANCEL sets this flag, and this class never sets it back to false, so later LOAD or
     * EXPAND intents handled by the same instance report as cancelled.
     */
    private
        volatile boolean cancelled;
    // STATIC DATA MEMBERS
    private static
        Playlist currentPlaylist;
    // PRIVATE FUNCTIONS
    private Playlist loadPlaylist(String aFilename, long aMaxAge)
    {
        // Returns null when the file is stale or missing, on an IOException, or when the loader
        // ends cancelled or failed; the status set here says which.
        Playlist aPlaylist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null)
        {
            try
            {
                // The time is taken before the load. Age is that time minus the file's stored
                // timestamp. With aMaxAge = DAY_IN_MILLIS (86,400,000) and a file saved 90,000,000
                // ms earlier, the age exceeds the limit and the result is STALE with null. A
                // negative age, meaning a future timestamp, is also stale. aMaxAge of 0 skips the
                // check.
                long aTimestamp = System.currentTimeMillis();
                fileHandler.load
                (
                    this, aFilename
                );
                if (!fileHandler.isCancelled()
                    && !fileHandler.isFailed())
                {
                    // in case load was cancelled
                    final long anAge = aTimestamp
                        - fileHandler.timestamp;
                    if (aMaxAge > 0 && (anAge < 0 || anAge > aMaxAge))
                    {
                        // Playlist Stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Playlist Fresh.
                        aPlaylist = fileHandler.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes its cancellation check and sends the broadcast.
                        AudioService.onPlaylistLoaded(aPlaylist);
                    }
                } // end if
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return aPlaylist;
    }
    private void setStatus(PlaylistStatus aStatus)
    {
        // Every transition is persisted as well as kept in the field, so the static readStatus
        // checks track progress.
        status = aStatus;
        putStatus("STATUS", aStatus);
    }
    private void putStatus(String aKey, PlaylistStatus aStatus)
    {
        SharedPreferences aSharedPrefs = this.getSharedPreferences(
            "com.elnovan.melbourne.Radio177057.PlaylistManager",
            Context.MODE_PRIVATE);
        if (aSharedPrefs != null)
        {
            SharedPreferences.Editor aPrefsEditor = aSharedPrefs.edit();
            if (aPrefsEditor != null)
            {
                aPrefsEditor.putString(aKey, aStatus.name());
                // commit writes synchronously. Every caller of setStatus runs inside
                // onHandleIntent on the worker thread, so the main thread does not wait on it.
                aPrefsEditor.commit();
            }
        }
    }
    private void savePlaylist(Playlist aPlaylist, String aFilename)
    {
        // A null playlist or a null or empty filename skips the write and goes straight to the
        // error path below.
        boolean savePlaylistOk =
            (aPlaylist != null && aFilename != null && !"".equals(aFilename));

        if (savePlaylistOk)
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping this playlist replaces fileHandler, so a CANCEL or onDestroy
            // during a save sees this loader.
            fileHandler = new Playlist.PlaylistLoader(aPlaylist);
            if (fileHandler != null)
            {
                try
                {
                    fileHandler.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(aFilename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A failed write clears the flag so that it reaches the same ERROR_SAVING
                    // broadcast as invalid input.
                    savePlaylistOk = false;
                }
            }
        }
        if (savePlaylistOk == false)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFilename, null);
        }
    }
    /**
     * Always carries the current status name; filename and id are added only when non-null. For
     * example, a LOAD with a null name sends ERROR_LOADING with no FILENAME extra, while an empty
     * name includes FILENAME "".
     */
    private void broadcastError(String aFilename, String aPlaylistId)
    {
        Intent anIntent = new Intent();
        anIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
        if (aFilename != null)
        {
            anIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", aFilename);
        }
        if (aPlaylistId != null)
        {
            anIntent.putExtra
            (
                "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId
            );
        }
        broadcaster.sendBroadcast(anIntent);
    }
    /**
     * PLAYLIST_SAVED carries only the filename, not a playlist id or a status.
     */
    private void broadcastPlaylistSaved(String aFilename)
    {
        Intent anIntent = new Intent();
        anIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", aFilename);
        broadcaster.sendBroadcast(anIntent);
    }
}
