/*
 * Keeps an in-memory map of audio cache entries for one named cache file at a time, downloads
 * audio into it, and persists it, all from a long-lived Android service. Requests arrive as start
 * commands or as direct calls through the binder. The work itself is handed to other services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) and to FileDeleter tasks;
 * their results come back as local broadcasts to four inner receivers, which update the current
 * map and re-broadcast AudioCache events. State shared across these callbacks includes the current
 * map and its filename, a set of pending URIs, a download counter that holds the foreground
 * notification, and modification and save timestamps that decide whether a save is due.
 */
package com.elnovan.melbourne;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every map change reported through statusListener marks the cache as modified, and the service
 * persists it later through the saver. A map is only switched through selectFile or a
 * merge-and-delete load.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Static registry from cache filename to map, shared by every instance of the service. It
     * stays null until the first registerCache call, so getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty value means no cache file is selected yet; selectFile then merges the current map
     * into the first file chosen instead of saving it.
     */
    private String currentFilename = "";
    /**
     * Guards against starting a second saver for the same file. It is null until onCreate and is
     * set back to "" when the saver reports a result or the receiver is registered or removed.
     */
    private String savingFilename;
    /**
     * Same guard for the loader. It is cleared by the loader receiver's LOADED, CANCELLED,
     * FILE_NOT_FOUND and ERROR handling, and on register and unregister.
     */
    private String loadingFilename;
    /**
     * A file whose load waits for a running save to finish. Each saver result, whether SAVED,
     * CANCELLED or ERROR, starts this load and then clears the name. loadCache also clears it when
     * it starts the load itself.
     */
    private String queuedFilename = "";
    /**
     * Together with lastSavedTime this decides hasUnsavedChanges. For example, a modification at
     * 1000 ms and a save at 900 ms means there are unsaved changes; a save at 1200 ms means there
     * are none.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Created lazily and set back to null whenever it becomes empty, so any reader must allow for
     * null (isPending does).
     */
    private Set<String> pendingUris;
    /**
     * An extra listener that statusListener notifies after sending its broadcast, but only when
     * the field is non-null.
     */
    private CacheLoader.StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts foreground starts that have not yet been balanced by a stop. It is clamped so it
     * never drops below zero, and the notification is only removed when it reaches zero.
     */
    private int activeDownloads;

    /**
     * Each call adds one to the count and re-posts the same notification id, so nested downloads
     * share one notification rather than stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two downloads raise the count to 2; the first to finish brings it to 1 and the
     * notification stays; the second brings it to 0 and stopForeground(true) removes it. Extra
     * calls at 0 stay at 0.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Turns the map's asynchronous deletion results into local broadcasts: DELETED on success, or
     * ERROR with a formatted message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this
     * line; otherwise null would be passed here. The status listener is attached later, in
     * onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every entry state change comes through this listener. It is attached to whichever map is
     * current, in onCreate and in selectCache.
     */
    private CacheLoader.StatusListener statusListener = new CacheLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            // Stamping this time is what later makes hasUnsavedChanges true, so that saveIfChanged
            // and ONLY_IF_CHANGED saves persist the change.
            lastModifiedTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.elnovan.melbourne.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.elnovan.melbourne.extra.STATUS", status.name())
                    .putExtra("com.elnovan.melbourne.extra.FILE", filename));
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * A null or empty filename is ignored. A null cache removes that filename's entry, and a
     * non-null cache replaces any map already stored under the name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Records in this service's private preferences that a cache file was not found, under the key
     * "notfound_" plus the filename, so mergeAndDelete skips it from then on. apply() writes to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name was never
     * registered or was removed.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * The map is registered under the filename before the saver starts, so the registry holds it
     * by the time the saver runs. A repeat request for the file already being saved is dropped
     * until a saver result clears savingFilename. Requests for a different file go ahead at once
     * and overwrite the guard.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.elnovan.melbourne.extra.FILENAME", filename);
                    savingFilename = filename;
                    // The saver is started as a foreground service, so it can run even while the
                    // app is in the background on newer Android versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Always saves the current map, even when the name given is not currentFilename, as happens
     * with an explicit filename in a SAVE_CACHE command.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * With no registered map, this starts from an empty map, or keeps the current map when merge
     * is set, and loads the file in the background.
     * The LOADED broadcast later calls back in here. With a registered map, this adopts it and
     * rewires both listeners. When merge is set, the entries of the previous map are merged into
     * it first.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            if (!merge || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            // If the same file is already loading, loadCache does nothing, and the LOADED
            // broadcast that is already expected completes the selection.
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The check against the same object keeps a map from being merged into itself when the
            // registered map is already the current one.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * A strict comparison: a modification stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Saves under currentFilename. When no file has been selected, that name is empty and
     * startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, currentCache);
        }
    }

    final boolean isPending(String filename) {
        return (pendingUris != null && filename != null && pendingUris.contains(filename));
    }

    /**
     * An ArraySet stays small for the few downloads that are usually in flight. Adding a URI that
     * is already present has no effect.
     */
    private void addPending(String filename) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(filename);
    }

    /**
     * Built once with the "audio_cache" channel and reused for every notification. Callers set the
     * content text, and the progress receiver sets the progress, before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts the loader as an ordinary service; its outcome arrives at AudioCacheLoaderReceiver.
     * Requests for the file already being loaded are dropped.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.elnovan.melbourne.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A queued load that is started here directly is no longer queued, so the saver
                // receiver must not start it a second time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel and the current map, then
        // registers the four receivers. The null checks keep each receiver registered only once
        // per instance.
        super.onCreate();
        AudioCacheService thisCache = AudioCacheService.this;
        broadcastManager = LocalBroadcastManager.getInstance(thisCache);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist and are required only from Android 8.0 on. The channel is
        // low importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map, or the shared EMPTY map, is replaced by a private map before the status
        // listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elnovan.melbourne.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elnovan.melbourne.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elnovan.melbourne.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnovan.melbourne.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elnovan.melbourne.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elnovan.melbourne.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save guard is cleared when the receiver is registered, so a stale name
                // cannot block the first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elnovan.melbourne.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elnovan.melbourne.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnovan.melbourne.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The load guard is cleared in the same way, so a stale name cannot block the
                // first load.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elnovan.melbourne.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elnovan.melbourne.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Does nothing beyond the platform default.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elnovan.melbourne.AudioCache.action.START")) {
        } else if (action.equals("com.elnovan.melbourne.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. When there is none, the
            // empty name makes saveCache do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With it set,
            // the save happens only if lastModifiedTime is newer than lastSavedTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elnovan.melbourne.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elnovan.melbourne.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
            // Uses the same fallback to currentFilename as SAVE_CACHE.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.elnovan.melbourne.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elnovan.melbourne.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.elnovan.melbourne.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elnovan.melbourne.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
            // The PendingIntent passes through to the downloader, and the receivers send it once
            // the file is in place.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elnovan.melbourne.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.elnovan.melbourne.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These setters forward to the current map and are silent no-ops once onDestroy has cleared
     * it.
     */
    public final void updateProgress(String filename, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(filename, progress);
        }
    }

    public final void updateItem(String filename, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndState(filename, progress, status);
        }
    }

    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(filename, status);
        }
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false for an empty URI, a missing map, or caching turned
     * off. The foreground notification is raised before any check, so each exit that does not
     * start a download must lower it again. A started download keeps it until a downloader or
     * updater result reaches the receivers.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (currentCache != null && uri != null && uri.length() > 0) {
            // With overwrite set, the cache check is skipped. A cached entry whose file no longer
            // exists falls through to a new download.
            if (!overwrite && currentCache.isCached(uri)) {
                String destinationFile = currentCache.getFilePath(uri);
                if (new File(destinationFile).exists()) {
                    currentCache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, destinationFile);
                    stopForegroundNotification();
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // Marked QUEUED at once, so that cancelDownload accepts it before the downloader
                // reports DOWNLOADING.
                currentCache.setState(uri, CacheItem.CacheState.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                // A fresh file name is stored on the entry before TO_PATH is read from the map for
                // the downloader.
                String filename = currentCache.generateFileName(uri);
                currentCache.setFileName(uri, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", uri);
                intent.putExtra("com.elnovan.melbourne.extra.TO_PATH", currentCache.getFilePath(uri));
                intent.putExtra("com.elnovan.melbourne.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", autoplay);
                // The current cache filename tags the download so the receivers can tell whether
                // its result still belongs to the selected map or must be applied to another file.
                intent.putExtra("com.elnovan.melbourne.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elnovan.melbourne.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false; the overwrite parameter only
                // affects the cache check above.
                intent.putExtra("com.elnovan.melbourne.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.elnovan.melbourne.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // The URI joins the pending set only once the download has been started. Until its
                // result arrives, repeated download calls for it return true at once.
                addPending(uri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    public final boolean downloadDefault(String uri) {
        // Defaults: keep an existing cached copy, and no autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Only entries in the QUEUED or DOWNLOADING state are cancelled. The map itself changes state
     * only when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentCache.getState(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.elnovan.melbourne.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", uri);
                intent.putExtra("com.elnovan.melbourne.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elnovan.melbourne.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set;
     * AudioCacheLoaderReceiver then merges it and deletes the file. Files once marked not found,
     * and the current file, are skipped. A null filename throws.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.elnovan.melbourne.extra.FILENAME", filename);
                    intent.putExtra("com.elnovan.melbourne.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    final void broadcastDownloaded(String uri, String destinationFile) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnovan.melbourne.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FROM_URI", uri)
                .putExtra("com.elnovan.melbourne.extra.TO_PATH", destinationFile));
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnovan.melbourne.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FILE", ""));
    }

    /**
     * Unlike broadcastError, this carries both the affected URI or file and a readable message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnovan.melbourne.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.elnovan.melbourne.extra.FILE", filename));
    }

    /**
     * Sent by download when a cached copy already exists on disk, in place of a DOWNLOADED
     * broadcast.
     */
    final void broadcastAlreadyInCache(String uri, String destinationFile) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnovan.melbourne.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FROM_URI", uri)
                .putExtra("com.elnovan.melbourne.extra.TO_PATH", destinationFile));
    }

    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnovan.melbourne.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnovan.melbourne.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FILENAME", filename));
    }

    final void broadcastDeleted(String uri, String destinationFile) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnovan.melbourne.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FROM_URI", uri)
                .putExtra("com.elnovan.melbourne.extra.TO_PATH", destinationFile));
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String filename) {
        if (currentCache != null) {
            return currentCache.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    }

    /**
     * These lookups return "" when there is no map, so callers must treat an empty path as "not
     * available".
     */
    public final String getFilePath(String filename) {
        if (currentCache != null) {
            return currentCache.getFilePath(filename);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final String getFileName(String filename) {
        if (currentCache != null) {
            return currentCache.getFileName(filename);
        }
        return "";
    }

    /**
     * Choosing the file already current does nothing. When no file was current, the current map is
     * adopted for the new file and merged into any map registered under it. Otherwise the old map
     * is registered and saved under the old name, and then the new file is selected without
     * merging. For example, switching from "a" to "b" saves "a", then either adopts b's registered
     * map or starts a fresh map and loads "b". An empty filename is ignored; a null one throws.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Returns true whenever the entry is cached, even when its path is empty and nothing is done.
     * An existing file is deleted asynchronously, and the result is applied to the map that was
     * current when the call was made, even if another map has been selected since. A file that is
     * already gone only has its entry reset, with no broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (currentCache.isCached(uri)) {
                final String filePath = currentCache.getFilePath(uri);
                final AudioCacheMap cache = currentCache;
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cache.setDownloaded(uri, false);
                                    cache.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The size passed to each new AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Receives every downloader broadcast. The result goes to the current map when its tag matches
     * currentFilename or the map already holds the URI. On finishing outcomes it also updates the
     * pending set and the foreground count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elnovan.melbourne.extra.AUDIO_CACHE_FILENAME");
            // A null or absent tag makes the download count as not current, so only the map's own
            // entries are updated.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            boolean removePending;
            if ("com.elnovan.melbourne.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.contains(uri)) {
                        String destinationFile = intent.getStringExtra("com.elnovan.melbourne.extra.TO_PATH");
                        currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads already under way are also marked pending, so that their
                        // completion is matched below.
                        addPending(uri);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.elnovan.melbourne.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.elnovan.melbourne.extra.FROM_URI", uri)
                                .putExtra("com.elnovan.melbourne.extra.TO_PATH", destinationFile));
                    }
                }
            }
            if ("com.elnovan.melbourne.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.contains(uri)) {
                        String destinationFile = intent.getStringExtra("com.elnovan.melbourne.extra.TO_PATH");
                        currentCache.setDownloaded(uri, true);
                        currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be worked out before the URI is removed from the set, because
                        // isPending would return false afterward.
                        removePending = isCurrent || isPending(uri);
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, destinationFile);
                        // Follows stopForegroundNotification, but saves any changes before
                        // dropping foreground once the last download finishes. For example, with
                        // two downloads active the first DOWNLOADED brings the count to 1 and
                        // nothing is saved; the second brings it to 0, saves, and removes the
                        // notification.
                        if (removePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater to
                    // record it in that file. This happens even when the current map also held the
                    // URI. All original extras, autoplay included, are copied, so the updater's
                    // SAVED result can fire autoplay.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so update that file directly
                        String destinationFile = intent.getStringExtra("com.elnovan.melbourne.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                destinationFile != null && destinationFile.length() > 0) {
                            Intent updaterIntent = new Intent("com.elnovan.melbourne.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elnovan.melbourne.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.elnovan.melbourne.extra.KEY", uri);
                            updaterIntent.putExtra("com.elnovan.melbourne.extra.PATH", destinationFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // The notification text is the last path segment. For example, "/x/y/song.mp3" gives
            // "song.mp3"; a backslash is looked for only when there is no slash, and a path with
            // neither is shown whole. Progress is cast to int for the notification.
            if ("com.elnovan.melbourne.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.contains(uri)) {
                        long progressBytes = intent.getLongExtra("com.elnovan.melbourne.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elnovan.melbourne.extra.TOTAL_BYTES", 0);
                        String destinationFile = intent.getStringExtra("com.elnovan.melbourne.extra.TO_PATH");
                        String text = "";
                        if (destinationFile != null) {
                            int index = destinationFile.lastIndexOf('/');
                            if (index < 0) {
                                index = destinationFile.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = destinationFile.substring(index + 1);
                            } else {
                                text = destinationFile;
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.elnovan.melbourne.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.contains(uri)) {
                        // State CANCELLED is set even when the URI was not pending; only pending
                        // URIs, or current-tagged ones, lower the foreground count.
                        currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
                        removePending = isCurrent || isPending(uri);
                        if (removePending) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.elnovan.melbourne.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.contains(uri)) {
                        currentCache.setState(uri, CacheItem.CacheState.ERROR);
                        // A non-empty message goes out in the FILE extra of the ERROR broadcast;
                        // otherwise broadcastError sends an empty FILE.
                        String errorMsg = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.elnovan.melbourne.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.elnovan.melbourne.extra.FILE", errorMsg));
                        } else {
                            broadcastError();
                        }
                        removePending = isCurrent || isPending(uri);
                        if (removePending) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives loader results. A normal load completes the selection of the current file. A
     * merge-and-delete load folds another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The merge succeeds only if a map is registered under the loaded name when
                    // LOADED arrives and that file is not current. The current map's entries are
                    // merged into it, and it becomes current under currentFilename. The source
                    // file is then deleted, marked not found and removed from the registry, so it
                    // is never merged again.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elnovan.melbourne.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap cache = getCache(filename);
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache) {
                                        if (currentCache != null) {
                                            cache.mergeFrom(currentCache);
                                        }
                                    }
                                    currentCache = cache;
                                    // Registered under the current name, not the loaded one,
                                    // because the merged map now stands for the current file.
                                    registerCache(currentFilename, currentCache);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the loaded cache file is expected.
                                    File file = getFileStreamPath(filename);
                                    String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                                // the result of deleting the merged file is ignored
                                            }
                                        }).execute(filePath);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // Merged entries are stamped as modified so that the next save
                            // persists them into the current file.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Merging keeps any entries changed in the current map while the load was
                        // running.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.elnovan.melbourne.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
                // Only a cancel for the file being loaded is reported, and the load guard is then
                // cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.elnovan.melbourne.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elnovan.melbourne.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge request is only recorded, so that mergeAndDelete skips
                // it later. A missing file in a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.elnovan.melbourne.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elnovan.melbourne.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped silently; only a failed load of the
                // tracked file broadcasts ERROR.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the file named by savingFilename only; each outcome releases the
     * save guard and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time is taken when the broadcast arrives. Any change stamped earlier,
                    // even one made while the save ran, counts as saved. For example, a change at
                    // 1500 ms with SAVED arriving at 2000 ms leaves hasUnsavedChanges false.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.elnovan.melbourne.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.elnovan.melbourne.extra.FILENAME", filename));
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.elnovan.melbourne.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled or failed save still starts the queued load, so a failed save
                    // never holds back the next load.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.elnovan.melbourne.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater for downloads tagged with another cache file.
     * Pending URIs lower the foreground count; others only broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String destinationFile = intent.getStringExtra("com.elnovan.melbourne.extra.PATH");
                    boolean removePending;
                    boolean autoplay = intent.getBooleanExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                    // Autoplay fires here, not in the downloader receiver, for downloads that
                    // belong to another cache file. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    removePending = isPending(uri);
                    if (removePending) {
                        // No null check is needed, since isPending is true only when pendingUris
                        // is non-null.
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                        broadcastDownloaded(uri, destinationFile);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast even when this instance never tracked the URI,
                        // so listeners still learn of the finished file.
                        broadcastDownloaded(uri, destinationFile);
                    }
                }
            }
            if ("com.elnovan.melbourne.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean removePending;
                    // A cancelled or failed update only releases the pending slot; no broadcast is
                    // sent for it.
                    removePending = isPending(uri);
                    if (removePending) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.elnovan.melbourne.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elnovan.melbourne.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean removePending;
                    removePending = isPending(uri);
                    if (removePending) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
