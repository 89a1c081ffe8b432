/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, each selected by
 * an intent action sharing one prefix. Progress is recorded as a status kept both in a field and
 * in shared preferences, so static helpers can query it. Each load, expand or save request ends
 * with a local broadcast describing the outcome. Loading keeps a file's playlist only if it is
 * fresh enough, expanding rebuilds the current playlist with tracks from string-array resources
 * and may save it, and saving writes the current playlist to a file. Cancel requests act on the
 * running loader or builder immediately rather than waiting in the queue.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177070_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read through the static accessors; load and expand replace it,
     * and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel; savePlaylist also reuses it for the saver.
     */
    private volatile PlaylistLoader loadTask;

    /**
     * Mirrors the persisted status; sendError and the not-loaded broadcast read this field, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_BASE = "com.elnovan.melbourne.Radio177070.PlaylistManager.";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistBuilder expandTask;
    /**
     * Set by a cancel request on the main thread and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by putStatus under the STATUS key, returning UNKNOWN when nothing
     * was stored yet; mode 0 is private mode. A stored value that is not a PlaylistStatus constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.elnovan.melbourne.Radio177070.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS"))
            returnValue = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return returnValue;
    }

    public Radio177070_PlaylistManager() {
        super("Radio177070_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver, so marking it cancelled is skipped; a
        // pending or running load is marked cancelled instead.
        if (status != PlaylistStatus.SAVING)
            if (loadTask != null)
                if (loadTask.isPending() || loadTask.isRunning())
                    loadTask.state = PlaylistLoader.LoaderState.CANCELLED;

        if (expandTask != null)
            if (expandTask.isRunning() || expandTask.isPending())
                expandTask.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach a request
        // that onHandleIntent is still processing; other intents are only queued.
        String action = intent == null ? null : intent.getAction();

        if (action != null && (ACTION_BASE + "action.CANCEL").equals(action)) {
            cancelled = true;
            if (loadTask != null)
                loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expandTask != null)
                expandTask.cancel();

            // stopSelf leads to onDestroy, which also cancels any pending or running tasks; the
            // intent is still handed to the superclass below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_BASE + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String file = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
                // The default age of 86400000 milliseconds is 24 hours; a value of zero or less
                // accepts any age, as createLoadIntent requests.
                long age = intent.getLongExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist;

                if (file != null && !"".equals(file)) {
                    playlist = loadPlaylist(file, age);

                    // A loaded or not-loaded broadcast is sent only if neither the cancel flag nor
                    // either task is cancelled; otherwise control falls through to
                    // CANCELLED_LOADING and an error broadcast.
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled()))
                        if (expandTask == null || !expandTask.isCancelled()) {
                            Intent broadcastIntent;

                            if (playlist != null) {
                                if (playlist != null) {
                                    broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_BASE + "PLAYLIST_LOADED");
                                    broadcastIntent.addCategory("android.intent.category.DEFAULT");

                                    currentPlaylist = playlist;

                                    broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", file);
                                    broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Carries the status loadPlaylist left behind, such as STALE or
                                // NOT_FOUND.
                                broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
                                broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", file);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            return;
                        }

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                } else
                    setStatus(PlaylistStatus.ERROR_LOADING);

                // Reached both for a cancelled load and for a missing or empty file name, carrying
                // whichever status was just set.
                sendError(file, null);
            } else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by a previous load or expand; without one
                // it fails with ERROR_EXPANDING and no id.
                Playlist source = getCurrentPlaylist();

                if (source != null) {
                    String playlistId = source.id;
                    Playlist playlist = null;
                    Resources resources = null;

                    // Each id names a string-array resource; the four arrays are read below and
                    // passed to the builder together.
                    int filesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;

                    // Saving is requested only when the extra flag is true and the file name is
                    // not empty.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, source.id);
                        return;
                    } else if ((resources = getResources()) != null) {
                        // The builder starts from the source's id and folder, then gets the
                        // source's load, shuffle and repeat modes before the tracks are added.
                        expandTask = new PlaylistBuilder(source.id, source.folder);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expandTask.loadMode = source.loadMode;
                            expandTask.shuffleMode = source.shuffleMode;
                            expandTask.repeatMode = source.repeatMode;

                            playlist = expandTask.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }

                    // A cancel arriving during the build is caught here, after the work, so the
                    // built playlist is dropped and CANCELLED_EXPANDING reported.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastIntent;

                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the source playlist before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on the same worker thread, so the SAVED or ERROR_SAVING
                        // outcome follows the expanded broadcast.
                        if (saveAfterExpanding)
                            this.savePlaylist(playlist, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ((ACTION_BASE + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String file = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
                Playlist playlist = getCurrentPlaylist();

                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, file);
            } else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Builds a load request with a maximum age of 0, so loadPlaylist accepts the file however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_BASE + "action.LOAD", null, context, Radio177070_PlaylistManager.class);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when it is fresh; otherwise returns null, leaving STALE, NOT_FOUND
     * or ERROR_LOADING in the status, or leaving LOADING untouched when the loader reports
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String file, long age) {
        Playlist playlist = null;

        // Kept in the field so a cancel from the main thread can mark this loader while load runs.
        loadTask = new PlaylistLoader();
        if (loadTask != null)
        {
            try {
                // Taken before loading, so the time spent reading the file does not count towards
                // the playlist's age.
                long now = System.currentTimeMillis();

                loadTask.load(this, file);

                if (!loadTask.isCancelled() && !loadTask.isFailed())
                {
                    // Worked example: with an age limit of 86400000 and a file modified 25 hours
                    // ago, elapsed is 90000000, which exceeds the limit, so the status is STALE. A
                    // timestamp in the future makes elapsed negative, which also counts as
                    // stale when a limit is set.
                    long elapsed = now - loadTask.timestamp;

                    // A non-positive maximum age accepts a playlist of any age.
                    if (age <= 0 || (elapsed >= 0 && elapsed <= age))
                    {
                        // Converted only when fresh; a stale file yields null.
                        playlist = loadTask.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it, broadcasting PLAYLIST_SAVED on success
     * and ERROR_SAVING with an error broadcast for a null playlist, a null or empty file name, or
     * a failed write.
     */
    private void savePlaylist(Playlist playlist, String file)
    {
        if (playlist != null && file != null && !"".equals(file))
        {
            // Set again here because expansion calls this directly while its status is EXPANDED;
            // SAVING also stops onDestroy from cancelling the field's task.
            setStatus(PlaylistStatus.SAVING);
            loadTask = new PlaylistLoader(playlist);
            if (loadTask != null)
                try {
                    loadTask.save(this, file);
                    setStatus(PlaylistStatus.SAVED);

                    sendPlaylistSaved(file);

                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(file, null);
    }

    private void sendPlaylistSaved(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");

        broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", file);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status always comes from the field, so callers set it first; file and id are added only
     * when not null.
     */
    private void sendError(String file, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE + "ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());

        if (file != null)
            broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", file);

        if (playlistId != null)
            broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and persists the value, so getStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus("STATUS", s);
    }

    private void putStatus(String key, PlaylistStatus s) {
        SharedPreferences preferences = getSharedPreferences("com.elnovan.melbourne.Radio177070.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows goes out.
                editor.commit();
            }
        }
    }
}
