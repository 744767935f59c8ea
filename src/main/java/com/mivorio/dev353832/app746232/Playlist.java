/*
 * A list of AudioItems with a current index and a play-order permutation. SEQUENTIAL steps through
 * item indexes; SHUFFLE steps through positions in order, which map to indexes. PlaylistExpander
 * builds a playlist on a worker thread from parallel string arrays, fetching and inlining m3u or
 * pls playlists. PlaylistLoader writes a playlist to a private JSON file with save, and reads one
 * back with open then read, restoring items, order and current index. Both builders share volatile
 * flags so another thread can cancel them.
 */
package com.mivorio.dev353832.app746232;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen, with the current index and the play order. Shuffling changes only
 * the play order; the items keep the order of the list.
 */
public class Playlist {
    /**
     * END_OF_TRACK is the only reason under which ONE_TRACK repeats the current track; MANUAL
     * always moves on.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public enum AutoSaveMode { AUTOMATIC }

    /**
     * OFF stops at either end. ONE_TRACK repeats only at the end of a track, and otherwise acts
     * like OFF. ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Under SEQUENTIAL the order array is kept but not consulted, and a position equals an item
     * index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The class name of the screen the playlist belongs to. */
    public String id;
    /** The folder under assets/ that holds the asset tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Carried with the playlist; no code in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The parallel arrays the playlist was built from: files, titles, descriptions, types. */
    public String[] filesSource, titlesSource, descriptionsSource, trackTypesSource;

    /**
     * Replaced only as a whole by setItems.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order under SHUFFLE, a permutation of the item indexes. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; any other value is kept within 0 and size-1.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so playlists come from PlaylistExpander.build or PlaylistLoader.read.
     */
    Playlist() {
    }

    /** Called before a playlist is matched with the service's; the class holds no state to set up. */
    public static void prepare() {
    }

    /** True when a track type names a remote playlist, which only the PlaylistManager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only pairs present in both arrays are checked; extra entries in the longer one are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the old value stays; -1 clears the current track.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameAs, so with duplicates the earlier index wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same owner and folder, whatever copy of it this is. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with null id and null
        // folder count as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays element by element, even under SEQUENTIAL where play ignores
        // them.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new play order; the items stay where they are. */
    public void shuffle() {
        // A Fisher-Yates pass over order; currentIndex is not touched. The current track stays
        // current but gets a new position, and the next track comes from there. Orders of length 0
        // or 1 are left as they are.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track in the play order. At the end of a track ONE_TRACK stays on it; past
     * the last track ALL_TRACKS wraps round, otherwise nothing moves and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        // With no valid current track, this falls through to move, so ONE_TRACK still starts
        // playback at the first position.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    public boolean previous() {
        return move(-1);
    }

    /**
     * Steps one position in the current mode's order. With 3 items and current position 2, +1
     * gives 3: OFF returns false, ALL_TRACKS gives (3+3)%3 = 0. From position 0, -1 gives -1,
     * which wraps to (-1+3)%3 = 2.
     */
    private boolean move(int step) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the step is not applied, so advance and previous both land on
        // position 0.
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = positionOf(currentIndex) + step;
        }
        if (position < 0 || position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + order.length) % order.length;
        }
        // Under SHUFFLE a position is turned into an item index through order; otherwise it is the
        // index.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return true;
    }

    /**
     * A linear search under SHUFFLE, O(n) per move; under SEQUENTIAL the index is the position.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * currentIndex is left as it is; read() sets it afterwards, and build leaves the new
     * playlist's -1.
     */
    private void setItems(List<AudioItem> list, int[] playOrder) {
        items.clear();
        items.addAll(list);
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            // A play order of the wrong length, or none, is replaced by identity. With 3 items and
            // a saved order of length 2, the order becomes [0, 1, 2].
            order[i] = playOrder != null && playOrder.length == order.length ? playOrder[i] : i;
        }
    }

    /**
     * Gives null for a null or too-short array, so missing titles, descriptions or types do not
     * throw.
     */
    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Null arrays are skipped, so the result is never null. concat(null, {"a"}) gives {"a"}.
     */
    private static String[] concat(String[] first, String[] second) {
        List<String> all = new ArrayList<String>();
        for (String[] array : new String[][] { first, second }) {
            if (array != null) {
                all.addAll(Arrays.asList(array));
            }
        }
        return all.toArray(new String[all.size()]);
    }

    /**
     * Builds a Playlist from the parallel arrays of files, titles, descriptions and track types. An
     * entry of type "playlist" is fetched and replaced by its tracks, so build() belongs on a worker
     * thread when there is one; cancel() may be called from any thread.
     */
    public static class PlaylistExpander {
        /** The playlist folder under assets/. */
        public String path;
        /** The class name of the owning screen, the playlist id. */
        public String ownerName;
        public AutoSaveMode autoSaveMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] filesSource, titlesSource, descriptionsSource, trackTypesSource;

        /**
         * Volatile because build runs on a worker while other threads call cancel, isPending and
         * isRunning.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /** Reads a playlist entry that names a file in the playlist folder rather than an address. */
        private final AssetManager assets;

        public PlaylistExpander(Context context) {
            this.assets = context.getAssets();
        }

        public PlaylistExpander(Context context, String id, String folder) {
            this(context);
            this.ownerName = id;
            this.path = folder;
        }

        /**
         * Appends to what is already held, through expand.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds the arrays' entries after those the expander already holds. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Each array is appended on its own, so entries line up only when every call passes
            // arrays of equal length.
            filesSource = concat(filesSource, files);
            titlesSource = concat(titlesSource, titles);
            descriptionsSource = concat(descriptionsSource, descriptions);
            trackTypesSource = concat(trackTypesSource, trackTypes);
            return this;
        }

        public boolean isPending() {
            // True only before build is called and before any cancel.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** A remote playlist being read stops at its next chunk. */
        public void cancel() {
            // Checked between entries and before each read, so build returns null at its next
            // check rather than at once.
            cancelled = true;
        }

        /** Returns null when cancelled or when a remote playlist could not be read. */
        public Playlist build() {
            // Set before anything else, so isPending turns false as soon as build starts, even if
            // it ends early.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = ownerName;
                playlist.folder = path;
                // Null modes fall back to OFF and SEQUENTIAL.
                playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.filesSource = filesSource;
                playlist.titlesSource = titlesSource;
                playlist.descriptionsSource = descriptionsSource;
                playlist.trackTypesSource = trackTypesSource;
                List<AudioItem> list = new ArrayList<AudioItem>();
                // The files array sets the entry count; shorter title, description or type arrays
                // give null for the missing entries.
                int count = filesSource == null ? 0 : filesSource.length;
                for (int i = 0; i < count && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(trackTypesSource, i));
                    String title = at(titlesSource, i);
                    String description = at(descriptionsSource, i);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        list.add(new AudioItem(filesSource[i], type, title, description));
                    } else if (!addRemoteTracks(list, filesSource[i], title, description)) {
                        return null;
                    }
                }
                // Catches a cancel that arrived during the last entry, so a partial list is never
                // returned.
                if (cancelled) {
                    return null;
                }
                // Starts from an identity order and shuffles it only under SHUFFLE.
                playlist.setItems(list, null);
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                // Cleared on every exit, including early returns and exceptions.
                running = false;
            }
        }

        /**
         * Fetches an .m3u or .pls playlist and adds its entries; a length of -1 marks a live stream.
         * A playlist named without an address is an asset in the playlist folder, and its entries are
         * assets there too.
         */
        private boolean addRemoteTracks(List<AudioItem> list, String address, String title,
                String description) {
            StringBuilder text = new StringBuilder();
            URL base = null;
            try {
                HttpURLConnection http = null;
                InputStream in;
                // An address with "://" is fetched and becomes the base for relative entries. An
                // asset leaves base null, which makes remoteItem create ASSET items.
                if (address.contains("://")) {
                    base = new URL(address);
                    http = (HttpURLConnection) base.openConnection();
                    http.setConnectTimeout(15000);
                    http.setReadTimeout(15000);
                    in = http.getInputStream();
                } else {
                    in = assets.open(TextUtils.isEmpty(path) ? address : path + "/" + address);
                }
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[1024];
                    // A cancel stops reading between chunks, and the partial text is thrown away
                    // at the check below.
                    for (int n; !cancelled && (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                    reader.close();
                } finally {
                    if (http != null) {
                        http.disconnect();
                    }
                }
            } catch (IOException e) {
                return false;
            }
            if (cancelled) {
                return false;
            }
            List<String> lines = new ArrayList<String>();
            // Trimming also removes the \r of CRLF files; blank lines are dropped.
            for (String line : text.toString().split("\n")) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
            // A PLS file is recognised only by "[playlist]" as its first non-blank line; anything
            // else is read as m3u.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                Map<String, String> keys = new HashMap<String, String>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Keys are lower-cased so that "File1" and "file1" match. A later duplicate
                    // key overwrites an earlier one, and a line starting with '=' is skipped.
                    if (equals > 0) {
                        keys.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                    }
                }
                // Numbering starts at 1 and stops at the first gap. File1, File2, File4 gives two
                // entries.
                for (int n = 1; keys.containsKey("file" + n); n++) {
                    list.add(remoteItem(base, keys.get("file" + n), keys.get("title" + n),
                            "-1".equals(keys.get("length" + n)), title, description));
                }
            } else {
                String entryTitle = null;
                boolean live = false;
                for (String line : lines) {
                    // "#EXTINF:-1,Radio One" marks a live stream titled "Radio One";
                    // "#EXTINF:215,Song" is a file titled "Song". The 8 skips the "#EXTINF:"
                    // prefix.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.startsWith("#")) {
                        list.add(remoteItem(base, line, entryTitle, live, title, description));
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            return true;
        }

        /**
         * An empty entry title falls back to the playlist entry's title; the description always
         * comes from the playlist entry.
         */
        private static AudioItem remoteItem(URL base, String location, String entryTitle, boolean live,
                String title, String description) {
            if (base == null) {
                return new AudioItem(location, AudioItem.TrackType.ASSET,
                        entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description);
            }
            String uri = location;
            try {
                uri = new URL(base, location).toString();
            } catch (MalformedURLException e) {
                // Not an address relative to the playlist: kept as written.
            }
            return new AudioItem(uri, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE,
                    entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description);
        }
    }

    /**
     * Reads a playlist from its JSON file in the app's private files (open, then read) or writes
     * one there (save). state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until open or save starts; CANCELLED is set only from outside.
         */
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by the loops in open and read.
         */
        public volatile State state = State.PENDING;
        /** The time the file was last written, in ms. */
        public long lastModified;

        /**
         * Used only by save. It is null from the no-argument constructor, which is for loading.
         */
        private final Playlist playlist;
        /**
         * Filled by open and parsed by read; it stays null if open never ran or returned early.
         */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /** Reads the file's text and time; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // A cancel before open leaves text null, so read then returns null without an error.
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                // Read from the file's path after the open has succeeded, so the file exists at
                // this point.
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // A cancel stops reading part way; read then sees CANCELLED and returns null
                    // instead of parsing a partial file.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                // FAILED is recorded before the exception is rethrown, so the caller sees both.
                state = State.FAILED;
                throw e;
            }
        }

        /** Parses what open() read; null when cancelled. */
        public Playlist read(Context context) throws IOException {
            if (isCancelled() || text == null) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // save() does not store null values, so a missing key here comes back as null.
                loaded.id = json.optString("id", null);
                loaded.folder = json.optString("folder", null);
                // A missing mode throws JSONException and an unknown name throws
                // IllegalArgumentException; both become an IOException below.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // uri and type are required for each item; title, description, album, artist
                    // and year are optional.
                    AudioItem item = new AudioItem(entry.getString("uri"),
                            AudioItem.TrackType.valueOf(entry.getString("type")),
                            entry.optString("title", null), entry.optString("description", null));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    list.add(item);
                }
                // order is required, but setItems turns an order of the wrong length into
                // identity.
                JSONArray orderArray = json.getJSONArray("order");
                int[] playOrder = new int[orderArray.length()];
                for (int i = 0; i < playOrder.length; i++) {
                    playOrder[i] = orderArray.getInt(i);
                }
                loaded.setItems(list, playOrder);
                // A missing or out-of-range currentIndex leaves the new playlist at -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // A cancel during parsing keeps CANCELLED, though the playlist is still returned.
                if (!isCancelled()) {
                    state = State.DONE;
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file", e);
            }
        }

        /**
         * Needs the playlist given to the constructor. Unlike open, a cancel before starting
         * throws instead of returning quietly.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new IOException("Save cancelled");
            }
            state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                // org.json drops a key whose value is null, so a null id or folder is simply
                // absent from the file.
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Saved as is, including -1; read passes it through setCurrentIndex.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", array);
                JSONArray orderArray = new JSONArray();
                for (int index : playlist.order) {
                    orderArray.put(index);
                }
                json.put("order", orderArray);
                // MODE_PRIVATE replaces any earlier content of the file.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // IOExceptions keep their type and JSONExceptions are wrapped, so callers only
                // handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel during the write keeps CANCELLED, though the file has been written.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }
    }
}
