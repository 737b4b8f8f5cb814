package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, with the track that is current and the order, shuffle and repeat rules that
 * move it. Two playlists with the same id are the same station's list.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the current track moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String infoUrl;
    /** The folder under the assets that holds the asset tracks; null or empty for the top. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    private List<Integer> shuffleOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Called by the screens before they compare lists; a playlist needs no set-up, so there is
     * nothing to do.
     */
    public static void ensureInitialized() {
    }

    /** True when one of the station's tracks is a playlist file or a feed that must be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        int count = res.getStringArray(filesResId).length;
        for (int i = 0; i < count; i++) {
            if (TrackType.fromName(i < types.length ? types[i] : null).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's list: the ids are equal, whatever the tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track in play order. A finished track plays again under ONE_TRACK; past
     * the last track the list starts over under ALL_TRACKS or when the user asked, and otherwise
     * the current track stays and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order, from the first track to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position > 0 ? position - 1 : order.size() - 1);
        return true;
    }

    /**
     * The indices in the order they play: the list's own order, or under SHUFFLE one random order
     * that is kept until the mode changes and is never the list's own order.
     */
    List<Integer> playOrder() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            List<Integer> sequential = new ArrayList<Integer>(order);
            Collections.shuffle(order, random);
            if (order.equals(sequential)) {
                Collections.rotate(order, 1);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /** Makes the tracks of a station's arrays into a playlist as they stand. */
    public static class Builder {
        public String id;
        public String title;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            addItems(items, res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), TrackType.fromName(entry(types, i))));
        }
    }

    private static String entry(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Expands a station's tracks into a playlist: each playlist file (.pls or .m3u) and each feed is
     * fetched and replaced by the tracks it lists; other tracks are kept as they are. It runs on
     * the caller's thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {
        public String description;
        public String imageUrl;
        public String author;
        public String infoUrl;
        private final String id;
        private final String title;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
            addItems(entries, urls, titles, descriptions, types);
            return this;
        }

        /** The expanded playlist, or null if it was cancelled or an entry could not be expanded. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (!entry.trackType.isExpandable()) {
                        tracks.add(entry);
                        continue;
                    }
                    String text = fetch(entry.uri);
                    List<AudioItem> found = entry.trackType == TrackType.FEED ? parseFeed(text) : parsePlaylistFile(text, entry);
                    if (found.isEmpty()) {
                        throw new IOException("Nothing to play in " + entry.uri);
                    }
                    tracks.addAll(found);
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            Playlist playlist = new Playlist(id, tracks);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.infoUrl = infoUrl;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        text.append(line).append('\n');
                    }
                }
                return text.toString();
            } finally {
                connection.disconnect();
            }
        }

        /** The streams of a .pls file ("FileN=", "TitleN=") or an .m3u file (one address a line). */
        private static List<AudioItem> parsePlaylistFile(String text, AudioItem entry) {
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            String pendingTitle = null;
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                    if (key.matches("file\\d+")) {
                        uris.add(line.substring(equals + 1).trim());
                        titles.add(null);
                    } else if (key.matches("title\\d+")) {
                        int number = Integer.parseInt(key.substring(5));
                        while (titles.size() < number) {
                            titles.add(null);
                        }
                        titles.set(number - 1, line.substring(equals + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    uris.add(line);
                    titles.add(pendingTitle);
                    pendingTitle = null;
                }
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < uris.size(); i++) {
                String title = i < titles.size() && titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : entry.title;
                tracks.add(new AudioItem(uris.get(i), title, entry.description, TrackType.STREAM));
            }
            return tracks;
        }

        /** The episodes of an RSS feed: each item with an enclosure becomes a remote file. */
        private static List<AudioItem> parseFeed(String text) throws XmlPullParserException, IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    inItem = true;
                    itemTitle = itemDescription = enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                    itemTitle = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                    itemDescription = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    if (enclosure != null) {
                        tracks.add(new AudioItem(enclosure, itemTitle, itemDescription, TrackType.FILE));
                    }
                }
            }
            return tracks;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, stamped with the time
     * it was written.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that was read was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its time stamp; a file that is not there throws FileNotFoundException,
         * and one that can't be read as a playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line);
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                json = null;
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist that was read, or null if none was. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            TrackType.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), items);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.author = json.optString("author", null);
                result.infoUrl = json.optString("infoUrl", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.setCurrentIndex(json.optInt("currentIndex", 0));
                playlist = result;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("infoUrl", playlist.infoUrl);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancel that came in while the loader ran stands; otherwise the loader ends in done. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
