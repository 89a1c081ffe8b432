/*
 * Keeps a station's ordered tracks and a current index, and moves that index for next and previous
 * under the shuffle and repeat settings. PlaylistBuilder collects tracks from resource arrays. It
 * fetches any .pls link over HTTP on the calling thread and sees a cancel from another thread
 * through a volatile state. build() then copies the items into a Playlist. PlaylistLoader writes a
 * playlist, its settings and its current index to a private JSON file and reads them back through
 * a fresh builder, so both paths create playlists the same way.
 */
package com.elnovan.melbourne;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's tracks, with the current track and how playing moves on from it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * -1 marks that no track is current; every index accessor treats it as out of range.
     */
    private static final int NONE = -1;
    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /** The owner activity's class name. */
    public String id;
    /** The asset folder of the tracks whose uri is a path. */
    public String folder;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = NONE;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        folder = builder.folder;
        loadMode = builder.loadMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // Copied, so tracks added to the builder afterwards do not change this playlist.
        items = new ArrayList<>(builder.items);
    }

    /** Prepares the comparison of playlists; they keep no shared state, so there is nothing to do. */
    public static void prepare() {
    }

    /** Whether the station's tracks hold a playlist link that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        // Only positions present in both arrays count: with 4 types and 3 files, the fourth type
        // is ignored.
        int count = Math.min(types.length, res.getStringArray(filesId).length);
        for (int i = 0; i < count; i++) {
            if (PlaylistType.parse(types[i]) == PlaylistType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an out-of-range value makes getCurrentItem() return null rather than
        // throw.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The NONE check keeps -1 from ever counting as current, even while no track is current.
        return (index != NONE) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity, not equals: an equal but different AudioItem yields -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return NONE;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return NONE;
    }

    /** Whether other is the same station's playlist. */
    public boolean matches(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Moves to the next track: a random other one when shuffling. A track that completed is
     * repeated with ONE_TRACK; past the last one playing stops (-1) unless repeat is on.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        // A manual skip bypasses ONE_TRACK; only a completed track stays put, and only when a
        // track is current.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return;
        }
        // Shuffle ignores the end of the list and every repeat mode except ONE_TRACK, so it never
        // stops; a one-track list falls through to the sequential steps.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (size > 1)) {
            // With a current track, drawing from size - 1 and shifting draws at or past it up by
            // one skips it evenly: with size 5 and current 2, draws 0..3 map to 0, 1, 3, 4.
            // Without a current track, any of the size tracks can come.
            int next = RANDOM.nextInt(isValidIndex(currentIndex) ? size - 1 : size);
            currentIndex = (isValidIndex(currentIndex) && (next >= currentIndex)) ? next + 1 : next;
        } else if (currentIndex + 1 < size) {
            // From NONE (-1) this goes to 0, so advancing starts at the first track.
            currentIndex++;
        } else {
            // Past the last track OFF stops at -1, while ONE_TRACK and ALL_TRACKS wrap to 0; an
            // empty list always stops.
            boolean stop = (size == 0) || (repeatMode == RepeatMode.OFF);
            currentIndex = stop ? NONE : 0;
        }
    }

    /** Moves to the track before; from the first one to the last unless repeat is off. */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            currentIndex = NONE;
        } else if (currentIndex > 0) {
            // Clamping by size puts an index past the end on the last track: current 7 in a
            // 5-track list becomes 4.
            currentIndex = Math.min(currentIndex, size) - 1;
        } else {
            // Reached from the first track or from NONE: OFF stays at 0, and any repeat wraps to
            // size - 1.
            currentIndex = (repeatMode == RepeatMode.OFF) ? 0 : size - 1;
        }
    }

    /**
     * Builds a playlist from a station's track arrays (index i of files, titles, descriptions and
     * types describes one track). A playlist link (.pls) is fetched and replaced by the entries it
     * lists, on the caller's thread, so that a playlist manager can run and cancel it. A manager
     * copies the header fields loadMode, shuffleMode and repeatMode of the old playlist onto it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Matches lines such as File2=url or TITLE2=name in any case; other keys like Length2 are
         * skipped.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loops at their next check.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Leaves id and folder null; the context is not kept.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Resolves the four array ids and passes them to addTracks, so it shares that method's
         * cancel and failure handling.
         */
        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Loops over files, so titles, descriptions and types must be at least as long; a
                // cancel stops between tracks.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    PlaylistType type = PlaylistType.parse(types[i]);
                    if (type == PlaylistType.PLAYLIST) {
                        addEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // One failed link fetch marks the whole build FAILED and skips the remaining
                // tracks, so build() returns null.
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            // Only RUNNING advances to FINISHED, so a cancel or failure recorded meanwhile is
            // kept.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** Adds the streams listed by the .pls at url (FileN and TitleN lines). */
        private void addEntries(String url, String title, String description) throws IOException {
            // Keyed by entry number, so File10 sorts after File2 and each File/Title pair shares
            // one [uri, title] slot.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    Matcher entry = PLS_ENTRY.matcher(line.trim());
                    if (entry.matches()) {
                        // A later line with the same key and number overwrites the earlier value.
                        entries.computeIfAbsent(Integer.valueOf(entry.group(2)), n -> new String[2])
                                [entry.group(1).equalsIgnoreCase("File") ? 0 : 1] = entry.group(3).trim();
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Entries without a File line are dropped, a missing Title falls back to the link's
            // own title, and every entry becomes a STREAM.
            for (String[] entry : entries.values()) {
                if (entry[0] != null) {
                    items.add(new AudioItem(entry[0], (entry[1] != null) ? entry[1] : title, description, PlaylistType.STREAM));
                }
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** The playlist, or null when fetching a playlist link failed or the build was cancelled. */
        public Playlist build() {
            // A builder that never ran (PENDING) still builds, giving an empty playlist unless
            // items were added directly.
            return ((state == PlaylistLoader.LoaderState.FAILED) || isCancelled()) ? null : new Playlist(this);
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder, stamped with
     * the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Reads the whole file into memory before parsing; a cancel stops the reading
                // between 8 KiB chunks.
                for (int n; ((n = in.read(chunk)) > 0) && !isCancelled(); ) {
                    buffer.write(chunk, 0, n);
                }
                json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp fails the load like malformed JSON.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // The state is set to FAILED first, and JSON errors are wrapped so callers handle
                // a single IOException type.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // Only RUNNING becomes FINISHED, so a cancel set during the load is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist toPlaylist(Context context) throws IOException {
            // Needs a completed load(), which fills json. The fresh builder never runs, so build()
            // returns a playlist. Enum names unknown to this code raise IllegalArgumentException,
            // which, like JSON errors, leaves as an IOException.
            try {
                PlaylistBuilder builder = new PlaylistBuilder(text(json, "id"), text(json, "folder"));
                builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                            PlaylistType.valueOf(track.getString("type")));
                    item.album = text(track, "album");
                    item.artist = text(track, "artist");
                    item.year = text(track, "year");
                    builder.items.add(item);
                }
                Playlist result = builder.build();
                // The saved index is restored as is, without a range check.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Null fields are left out, since JSONObject.put with a null value stores
                    // nothing; text() reads a missing key back as null, so nulls round-trip.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album).put("artist", item.artist)
                            .put("year", item.year).put("type", item.type.name()));
                }
                // The save time is stored as the timestamp that load() reads back.
                JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("folder", playlist.folder)
                        .put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            state = LoaderState.FINISHED;
        }

        private static String text(JSONObject object, String key) {
            // isNull is true both for a missing key and for JSON null, so either gives null
            // instead of optString's empty string.
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
