/*
 * Keeps the download status of remote tracks for one cache file and persists it as JSON. The
 * LinkedHashMap runs in access order, so every get or put moves an item to the newest end, and
 * removeEldestEntry trims from the oldest end. The setters create the item under the lock but call
 * statusListener only after releasing it, so a listener that reads the map does not run while the
 * lock is held.
 */
package com.elnovan.melbourne;

import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheItems of one cache file, keyed by URI. Every method locks the map, because the
 * services' receivers change it on the main thread while the stations' tasks and the saver read it
 * on other threads. Beyond maxSize the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * With maxSize 0 every item added is evicted at once, so this map never holds anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public volatile CacheLoader.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, so reads through isCached, getItem and
        // getState also refresh an item's age.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every insertion; with maxSize 2, for example, adding a third URI
                // evicts whichever of the other two was touched least recently.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // An item that was never downloaded, or has no file name, has nothing on disk, so
                // only the entry is dropped and the listener is not called.
                if (item.downloaded && item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean success = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
                return true;
            }
        };
    }

    /** The downloads live in the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elnovan.melbourne/files/audio_cache").getAbsolutePath();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives CacheItem.empty() rather than null and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The name is the same for the same URI, keeping the URI's file extension. */
    public String generateFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // nameUUIDFromBytes derives the name from the URI's UTF-8 bytes, so the same URI always
        // gives the same name; a URI ending in .mp3 gives the UUID plus .mp3, and one with no
        // extension gives the bare UUID.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8))
                + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Takes a URI in the map (its file), an absolute path (unchanged) or a file name in the cache
     * folder. A URI in the map without a file gives "".
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName != null && item.fileName.length() > 0
                    ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
        }
        return key.startsWith("/") ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            // put creates the item on first use, so setting a state also registers the URI and may
            // evict the oldest item.
            put(uri).state = state;
        }
        changed(uri, state);
    }

    public void setProgress(String uri, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = put(uri);
            item.progress = progress;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = put(uri);
            item.progress = progress;
            item.state = state;
        }
        changed(uri, state);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = put(uri);
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setFileName(String uri, String fileName) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = put(uri);
            item.fileName = fileName;
            state = item.state;
        }
        changed(uri, state);
    }

    /** On the same URI, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map's items are copied under its own lock and then added under this one, so
        // the two locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll shares the CacheItem objects with the other map, and it may evict this map's
            // oldest items once maxSize is passed.
            items.putAll(copy);
        }
    }

    /**
     * Callers must hold the lock; this is the only place items are created.
     */
    private CacheItem put(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.CacheState state) {
        CacheLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /** Writes the map as one JSON object keyed by URI; a reader never sees half a file. */
    synchronized void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A null file name is written as an empty string, which isCached and getFilePath treat
            // as having no file.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName != null ? item.fileName : "")
                    .put("progress", item.progress));
        }
        // startWrite, finishWrite and failWrite must pair up: on an IOException, failWrite
        // restores the previous contents before the exception is rethrown.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    static AudioCacheMap load(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            // A file holding more entries than the default size evicts the oldest ones during
            // loading, and their downloaded files are deleted.
            CacheItem item = map.put(uri);
            // A missing key or an unknown state name throws, so a damaged file fails as a whole
            // instead of loading in part.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
