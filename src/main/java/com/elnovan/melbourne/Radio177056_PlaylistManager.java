/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus in the status field and in private SharedPreferences,
 * so other components can poll it through readStatus and the is... helpers. A load reads a file
 * through a PlaylistLoader, can reject it as stale, and publishes the result in the static
 * loadedPlaylist. Expand rebuilds that playlist from four string-array resources with a
 * PlaylistBuilder and can chain into a save. Results go out as local broadcasts whose actions
 * start with BROADCAST_PREFIX, and a cancel intent is acted on in onStartCommand so it can reach a
 * job that is already running.
 */
package com.elnovan.melbourne;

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
 */
public class Radio177056_PlaylistManager extends IntentService {
    /**
     * Load action for a playlist file
     */
    private static final String ACTION_LOAD = "com.elnovan.melbourne.Radio177056.PlaylistManager.action.LOAD";

	/**
	 * Expand action for the loaded playlist
	 */
	private static final String ACTION_EXPAND = "com.elnovan.melbourne.Radio177056.PlaylistManager.action.EXPAND";

	/**
	 * Save action for the loaded playlist
	 */
	private static final String ACTION_SAVE = "com.elnovan.melbourne.Radio177056.PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand as soon as it is delivered; when it later reaches onHandleIntent
	 * it does nothing.
	 */
	private static final String ACTION_CANCEL = "com.elnovan.melbourne.Radio177056.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These extras are read with getIntExtra, so senders must put int values; a long stored under
	 * one of these keys reads back as the default 0.
	 */
	private static final String EXTRA_FILES_RES_ID_LONG = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID_LONG = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID_LONG = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID_LONG = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The chained save only succeeds when EXTRA_FILENAME is also non-null and non-empty, because
	 * savePlaylist refuses anything else.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * If the file is older than this, it is not loaded and the status becomes STALE
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Receivers must register for the full action strings built from this prefix plus
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.";

	/**
	 * The active PlaylistLoader object, if any
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The active PlaylistBuilder, if any
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Cancelled flag
	 */
	private volatile boolean cancelled;

	/**
	 * Manager for transmitting broadcasts internally (to app only)
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Status of this service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance. It is set after a successful load or
     * expand, or through setLoadedPlaylist, and expand and save both start from it.
     */
    private static Playlist loadedPlaylist;

	/**
	 * IntentService needs a no-argument constructor; the string passed up names its worker thread.
	 */
	public Radio177056_PlaylistManager() {
		super("Radio177056_PlaylistManager");
	}

	/**
	 * Builds an intent that asks this service to load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent loadIntent(final Context context,
									  final String filename) {
		// Naming the component makes the intent explicit, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio177056_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// the age is positive; an intent without this extra gets a one-day default in
		// onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

    /**
     * Returns the playlist, or null when the load is cancelled, failed, stale, missing or hits an
     * IO error. Each null case except cancelled/failed sets its own status; in those two cases the
     * status stays LOADING from the caller, which then checks the cancel flags.
     */
    private Playlist loadPlaylist(final String filename,
                                  long ageOfParam) {
        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can mark this loader cancelled while
        // load() is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is loaded, so the age is measured from the
                // start of the read.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed
                } else {
                    // Example: a timestamp 2 hours old gives 7,200,000 ms, which is under
                    // 86,400,000 and so fresh; 25 hours gives 90,000,000, which is stale. A
                    // timestamp in the future gives a negative age, which is also treated as
                    // stale.
                    long loaderAge = loadTime - loader.timestamp;
                    if (ageOfParam > 0 && (loaderAge < 0 || loaderAge > ageOfParam)) {
                        // No new playlist, old one is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

						// stash a reference in the AudioService (music backend)
						AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

	/**
	 * Reads the persisted status, so it works from any component without binding, and returns
	 * UNKNOWN when nothing has been written yet. valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences("com.elnovan.melbourne.Radio177056.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				rc = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return rc;
	}

	/**
	 * The returned name ends in a dot, so it differs from the preferences file that readStatus and
	 * putStatus use.
	 */
	public static String getPrefsName() {
		return "com.elnovan.melbourne.Radio177056.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that a later expand or save will start from.
	 */
	static void setLoadedPlaylist(Playlist _playlist) {
		Radio177056_PlaylistManager.loadedPlaylist = _playlist;
	}

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED, and an IOException falls
     * through to the same error path.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader left from a load, so a cancel during the save marks the
            // saving loader. onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
				e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcastError and onDestroy, and the preference copy feeds readStatus, so
     * both are kept in step here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus after this returns sees
     * the new value.
     */
    private void putStatus(String key,
                           PlaylistStatus mapItem) {
        SharedPreferences sp = getSharedPreferences("com.elnovan.melbourne.Radio177056.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, mapItem.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status name, so setStatus must run before this for
     * receivers to learn which failure happened; every caller here does so.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PREFIX + "ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last stage written, not whether
	 * the service is alive.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager; IntentService calls onCreate before any
        // onHandleIntent, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipping the loader while SAVING lets a save finish when the service is destroyed;
        // pending or running loads and builds are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Handles the load, expand, save and cancel actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so pollers see that the
                // request has started.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; loadIntent always passes 0, which
                // disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so a cancel that arrived mid-load turns the
                // result into CANCELLED_LOADING even if a playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

				/* Broadcast completion to local receivers */
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers that call getLoadedPlaylist
                        // see the new playlist.
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                }

			/* Broadcast completion to local receivers */
                Intent localIntent = new Intent();
                // The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                // the loader reported cancelled or failed without the later checks catching it.
                localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);

                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(localIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expanding needs an earlier load or a setLoadedPlaylist call; without one it
                // fails at once with ERROR_EXPANDING.
                Playlist rc = loadedPlaylist;
                if (rc == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String rcPlaylistId = rc.id;

                // Get data identifying the data to be loaded
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID_LONG, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID_LONG, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_LONG, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_LONG, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterSuccess = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rc.id);
                    return;
                } else if (rc != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder gets the original id and folder, and the modes copied below,
                        // so the expanded playlist is built with the source playlist's settings.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(rc.id, rc.folder);
                        if (this.playlistBuilder != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            this.playlistBuilder.loadMode = rc.loadMode;
                            this.playlistBuilder.shuffleMode = rc.shuffleMode;
                            this.playlistBuilder.repeatMode = rc.repeatMode;

                            playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

                // A builder cancelled mid-build reports CANCELLED_EXPANDING and skips both the
                // broadcast and any save.
                if ((this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					// We assume that this abort obviates any need to save
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rcPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // AudioService is handed rc, the playlist before expansion, while
                    // loadedPlaylist below becomes the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);

					// stash the unexpanded playlist reference in the AudioService (music backend)
					AudioService.onPlaylistExpanded(rc);

				/* Broadcast completion to local receivers */
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // The chained save goes through savePlaylist, which sets SAVING and then SAVED
                    // or ERROR_SAVING, so after a save the final status is no longer EXPANDED.
                    if (saveAfterSuccess) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rcPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; savePlaylist sets SAVING again and reports
                // ERROR_SAVING if nothing is loaded.
                setStatus(PlaylistStatus.SAVING);
                Playlist rc = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(rc, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; the cancel was already applied in onStartCommand.
                ;
            }
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits its turn
	 * in the queue. That is why cancellation is set here, where it can reach a job that is still
	 * running. The super call still queues the cancel intent.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set Loader and/or PlaylistBuilder cancellation ASAP
			cancelled = true;
			if (loader != null) {
				// If running, will cause exit at next poll
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}

			// Asks the service to stop, which leads to onDestroy cancelling any pending or running
			// loader or builder again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
