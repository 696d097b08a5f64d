/*
 * Holds an audio screen's items, their play order and modes, and moves the current track with
 * previous() and advance(). PlaylistExpander turns a screen's parallel resource arrays (files,
 * titles, descriptions, types) into a Playlist, fetching M3U lists for playlist entries when it
 * expands. PlaylistFile stores a Playlist as JSON in private files and reads it back; the public
 * constructor copies what a PlaylistFile loaded. shuffledItems serves as the play order only while
 * it has one index per item. The expander and the file each carry a volatile state that a second
 * thread may set to cancel work.
 */
package com.meldelia.szitti;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one audio screen: the items in the order shown, the play order (indices into the
 * items, shuffled or sequential), the current track and the repeat and shuffle modes.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /** The track type of an entry that names an M3U list to expand. */
    private static final String TYPE_PLAYLIST = "playlist";

    /**
     * The items in the order shown; every index elsewhere in this class points into this list.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size-1 used as the play order in SHUFFLE mode; it is ignored whenever
     * its length differs from the number of items.
     */
    public List<Integer> shuffledItems = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * ARRAYS for a playlist built straight from the arrays, DONE once M3U lists have been
     * expanded.
     */
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.ARRAYS;
    public AudioService.State playbackState = AudioService.State.Stopped;
    /**
     * Compared by matches(); the expander sets it from its fileName.
     */
    public String id;
    public String fileName;
    public String folder;
    public String sourceUrl;
    public String ownerClass;
    public String name;
    public String author;
    public String description;
    public String language;

    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    /**
     * Used by the expander and the file reader, which set the fields they need themselves.
     */
    private Playlist()
    {
    }

    /** Builds the playlist that file has loaded. */
    public Playlist(final PlaylistFile file)
    {
        final Playlist loaded = file.playlist;

        // When nothing was loaded, the result is an empty playlist with default modes and no
        // current track.
        if (loaded != null)
        {
            // The lists are copied, so reordering this playlist leaves the loaded one's lists
            // untouched; the AudioItem objects themselves are shared.
            this.items = new ArrayList<>(loaded.items);
            this.shuffledItems = new ArrayList<>(loaded.shuffledItems);
            this.repeatMode = loaded.repeatMode;
            this.shuffleMode = loaded.shuffleMode;
            this.expandMode = loaded.expandMode;
            this.expandState = loaded.expandState;
            this.playbackState = loaded.playbackState;
            this.id = loaded.id;
            this.fileName = loaded.fileName;
            this.folder = loaded.folder;
            this.sourceUrl = loaded.sourceUrl;
            this.ownerClass = loaded.ownerClass;
            this.name = loaded.name;
            this.author = loaded.author;
            this.description = loaded.description;
            this.language = loaded.language;
            this.currentIndex = loaded.currentIndex;
        }
    }

    public int size()
    {
        // A null items list counts as empty, since items is a public field that can be reassigned.
        return (this.items != null) ? this.items.size() : 0;
    }

    public AudioItem getItem(final int index)
    {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemKey(final int index)
    {
        final AudioItem item = this.getItem(index);

        return (item != null) ? item.uri : null;
    }

    public int currentIndex()
    {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index)
    {
        // An out-of-range index, such as 5 in a 3-item list, clears the current track to -1
        // instead of failing.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index)
    {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == this.currentIndex;
    }

    public boolean isValidIndex(final int index)
    {
        return index >= 0 && index < this.size();
    }

    public AudioItem currentItem()
    {
        return this.getItem(this.currentIndex);
    }

    /** Same playlist (same id), whatever its items. */
    public boolean matches(final Playlist other)
    {
        // Two playlists with null ids match each other.
        return other != null && EqualityUtils.areEqual(this.id, other.id);
    }

    /** A new random play order. */
    public void shuffle()
    {
        // Always a fresh full permutation of 0..size-1, so playOrder accepts it until the number
        // of items changes.
        final List<Integer> order = Playlist.sequentialOrder(this.size());
        Collections.shuffle(order);
        this.shuffledItems = order;
    }

    /**
     * Moves back one track in the play order, wrapping to the last only with ALL_TRACKS. From no
     * current track it goes to the first. Returns false when it did not move.
     */
    public boolean previous()
    {
        final List<Integer> order = this.playOrder();

        if (order.isEmpty())
            return false;

        // indexOf gets the boxed currentIndex, so it finds where that value sits in the order.
        // With order [2,0,1] and current 0, the position is 1.
        final int position = order.indexOf(this.currentIndex);

        // With no current track, or one that is absent from the order, playback restarts at the
        // order's first entry.
        if (position < 0)
            this.currentIndex = order.get(0);
        else if (position > 0)
            this.currentIndex = order.get(position - 1);
        else if (this.repeatMode == RepeatMode.ALL_TRACKS)
            this.currentIndex = order.get(order.size() - 1);
        else
            return false;

        return true;
    }

    /**
     * Moves to the next track in the play order. MANUAL wraps only with ALL_TRACKS; COMPLETED (the
     * track ended) stays with ONE_TRACK, wraps with ALL_TRACKS and stops after the last with OFF.
     * From no current track both go to the first. Returns true when there is a track to play.
     */
    public boolean advance(final AdvanceReason reason)
    {
        final List<Integer> order = this.playOrder();

        if (order.isEmpty())
            return false;

        // With order [2,0,1] and current 1 at the last position, ALL_TRACKS wraps to 2, while OFF,
        // or MANUAL under ONE_TRACK, returns false.
        final int position = order.indexOf(this.currentIndex);

        if (position < 0)
            this.currentIndex = order.get(0);
        else if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK)
            return true;
        else if (position + 1 < order.size())
            this.currentIndex = order.get(position + 1);
        else if (this.repeatMode == RepeatMode.ALL_TRACKS)
            this.currentIndex = order.get(0);
        else
            return false;

        return true;
    }

    /** True when the context's own track types (`<SimpleClassName>_track_types`) hold a playlist. */
    public static boolean isExpandable(final Context context)
    {
        final Resources res = context.getResources();
        // Looks up an array resource by name at run time; for a context class named AudioActivity,
        // the name is AudioActivity_track_types.
        final int typesResId = res.getIdentifier(context.getClass().getSimpleName()
                + "_track_types", "array", context.getPackageName());

        // getIdentifier returns 0 when no such resource exists, which reads as not expandable.
        if (typesResId != 0)
        {
            for (final String type : res.getStringArray(typesResId))
            {
                if (Playlist.TYPE_PLAYLIST.equals(type))
                    return true;
            }
        }

        return false;
    }

    /** The shuffled order while shuffling (when it covers every item), else the shown order. */
    private List<Integer> playOrder()
    {
        // A stale or missing shuffle order, for example 3 indices for 4 items, falls back to
        // sequential instead of skipping or repeating tracks.
        if (this.shuffleMode == ShuffleMode.SHUFFLE && this.shuffledItems != null
                && this.shuffledItems.size() == this.size())
            return this.shuffledItems;

        // Built fresh on each call, so a caller may hold the list without it changing underneath.
        return Playlist.sequentialOrder(this.size());
    }

    private static List<Integer> sequentialOrder(final int size)
    {
        final List<Integer> order = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            order.add(i);

        return order;
    }

    /**
     * Makes playlists from the track arrays. As a builder (made with a Context) build() turns the
     * arrays into items, leaving out `playlist` entries; as an expander (made with a playlist's id
     * and source URL) expand() also replaces every `playlist` entry by the entries of the M3U list
     * it fetches from its URL. expand() runs on a worker thread; cancel() may come from another.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState
        {
            ARRAYS, PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        private static final int TIMEOUT_MILLISECS = 15000;

        public String fileName;
        /**
         * Stamped onto playlists from build(); expand() stamps DONE instead.
         */
        public ExpandState expandState = ExpandState.ARRAYS;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String name;
        public String author;
        public String description;
        public String language;
        /**
         * Progress of expand(), set and read from different threads. It is separate from
         * expandState, which only goes into the playlists that are made.
         */
        public volatile ExpandState state;

        /**
         * Null for a builder; copied into every playlist made.
         */
        private final String sourceUrl;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Set by cancel() from any thread and polled by expand() and readM3u between entries and
         * lines.
         */
        private volatile boolean cancelled;
        private Playlist result;

        public PlaylistExpander(final Context context)
        {
            this.sourceUrl = null;
            // A builder records the context's full class name; its fileName stays null unless set,
            // giving a null id and folder.
            this.ownerClass = context.getClass().getName();
            this.state = ExpandState.ARRAYS;
        }

        public PlaylistExpander(final String id, final String sourceUrl)
        {
            this.fileName = id;
            this.sourceUrl = sourceUrl;
            // An expander starts PENDING, so a cancel() before expand() can mark it CANCELLED at
            // once.
            this.state = ExpandState.PENDING;
        }

        /**
         * The arrays are parallel by index and kept as given, not copied. titles, descriptions and
         * types may be shorter than files; their missing values read as null.
         */
        public void setTracks(final String[] files, final String[] titles,
                              final String[] descriptions, final String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /** The playlist of the arrays given to setTracks; `playlist` entries are left out. */
        public Playlist build()
        {
            final List<AudioItem> items = new ArrayList<>();
            // files decides the count; with files null the playlist is empty.
            final int count = (this.files != null) ? this.files.length : 0;

            for (int i = 0; i < count; i++)
            {
                final String type = PlaylistExpander.at(this.types, i);

                // A null type, as from a short types array, counts as an ordinary track.
                if (!Playlist.TYPE_PLAYLIST.equals(type))
                    items.add(this.newItem(i, type));
            }

            return this.newPlaylist(items, this.expandState);
        }

        /**
         * Turns the arrays into items, each `playlist` entry into the entries of its M3U list, and
         * ends DONE, FAILED (a list could not be fetched) or CANCELLED.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] types)
        {
            this.setTracks(files, titles, descriptions, types);

            // A cancel before this point leaves the state alone; the loop then does nothing, and
            // the end of the method marks CANCELLED.
            if (!this.cancelled)
                this.state = ExpandState.RUNNING;

            final List<AudioItem> items = new ArrayList<>();
            final int count = (files != null) ? files.length : 0;

            try
            {
                // Entries keep their array order, and each playlist entry's fetched tracks are
                // inserted in its place. For example, [a, list, b] with a two-line list gives [a,
                // x, y, b].
                for (int i = 0; i < count && !this.cancelled; i++)
                {
                    final String type = PlaylistExpander.at(types, i);

                    if (Playlist.TYPE_PLAYLIST.equals(type))
                        this.readM3u(files[i], items);
                    else
                        items.add(this.newItem(i, type));
                }
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                // One failed list fetch fails the whole expansion: the items read so far are
                // dropped and result stays unset. If a cancel has come in by then, the state is
                // CANCELLED rather than FAILED.
                this.state = this.cancelled ? ExpandState.CANCELLED : ExpandState.FAILED;

                return this;
            }

            if (this.cancelled)
            {
                this.state = ExpandState.CANCELLED;
            }
            else
            {
                // result is written before state, so a thread that sees DONE through the volatile
                // state also sees the playlist.
                this.result = this.newPlaylist(items, ExpandState.DONE);
                this.state = ExpandState.DONE;
            }

            return this;
        }

        /** The expanded playlist; null unless expand() ended DONE. */
        public Playlist getResult()
        {
            // Gated on the state, so a cancelled or failed run never hands out a playlist.
            return (this.state == ExpandState.DONE) ? this.result : null;
        }

        /** Stops a pending or running expand() at its next entry or line. */
        public void cancel()
        {
            this.cancelled = true;

            // Only PENDING is changed here. A running expand() sets CANCELLED itself when it next
            // checks the flag, and a run already DONE stays DONE.
            if (this.state == ExpandState.PENDING)
                this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            // Tests the state rather than the flag, so it becomes true only once expand() has
            // stopped or if it never started.
            return this.state == ExpandState.CANCELLED;
        }

        /**
         * Adds the entries of the M3U list at listUrl: `#EXTINF:<secs>,<title>` names the next URL
         * line, a negative length (`#EXTINF:-1,`) marks a live stream, relative URLs are resolved
         * against the list's URL.
         */
        private void readM3u(final String listUrl, final List<AudioItem> items) throws IOException
        {
            // A malformed listUrl throws MalformedURLException, an IOException, so it fails the
            // expansion like a network error.
            final URL url = new URL(listUrl);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(PlaylistExpander.TIMEOUT_MILLISECS);
            connection.setReadTimeout(PlaylistExpander.TIMEOUT_MILLISECS);

            try
            {
                final int code = connection.getResponseCode();

                // Any status other than 200 throws, and so fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " fetching " + listUrl);

                final BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));

                try
                {
                    String title = null;
                    boolean live = false;
                    String line;

                    // The cancel flag is polled before each line so that a long list stops early;
                    // expand() then discards the items already added.
                    while (!this.cancelled && (line = reader.readLine()) != null)
                    {
                        line = line.trim();

                        if (line.startsWith("#EXTINF:"))
                        {
                            final String info = line.substring("#EXTINF:".length());
                            final int comma = info.indexOf(',');
                            // The duration is the text between the colon and the first comma; only
                            // its sign is used.
                            final String seconds = ((comma >= 0) ? info.substring(0, comma) : info).trim();

                            // "#EXTINF:-1,Radio" gives live true and the title "Radio";
                            // "#EXTINF:215,Song, live" gives live false and the title "Song,
                            // live".
                            live = seconds.startsWith("-");
                            // Without a comma there is no title, and the URL itself is shown
                            // instead.
                            title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                        }
                        else if (line.length() > 0 && !line.startsWith("#"))
                        {
                            final String uri = new URL(url, line).toString();

                            // Each URL line uses up the pending #EXTINF data; an empty title falls
                            // back to the URI, and the description is null.
                            items.add(new AudioItem(uri,
                                    (title != null && title.length() > 0) ? title : uri, null,
                                    live ? AudioItem.Source.STREAM : AudioItem.Source.URL));
                            // Reset so that an #EXTINF applies to one URL only; a URL without one
                            // becomes a non-live URL titled by itself.
                            title = null;
                            live = false;
                        }
                    }
                }
                finally
                {
                    reader.close();
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        private AudioItem newItem(final int index, final String type)
        {
            // Reads index i of each parallel array; the source comes from the entry's type through
            // AudioItem.Source.fromType.
            return new AudioItem(this.files[index], PlaylistExpander.at(this.titles, index),
                    PlaylistExpander.at(this.descriptions, index), AudioItem.Source.fromType(type));
        }

        /** A playlist with these items and this object's details; its id is fileName. */
        private Playlist newPlaylist(final List<AudioItem> items, final ExpandState expandState)
        {
            final Playlist pl = new Playlist();
            pl.items = items;
            pl.id = this.fileName;
            pl.fileName = this.fileName;
            pl.folder = PlaylistExpander.folderOf(this.fileName);
            pl.sourceUrl = this.sourceUrl;
            pl.ownerClass = this.ownerClass;
            pl.name = this.name;
            pl.author = this.author;
            pl.description = this.description;
            pl.language = this.language;
            pl.expandState = expandState;
            pl.expandMode = this.expandMode;
            pl.repeatMode = this.repeatMode;
            pl.shuffleMode = this.shuffleMode;

            // Every new playlist gets an order that covers all its items, so playOrder can use it
            // in SHUFFLE mode from the start.
            if (this.shuffleMode == ShuffleMode.SHUFFLE)
                pl.shuffle();
            else
                pl.shuffledItems = Playlist.sequentialOrder(items.size());

            return pl;
        }

        /** The directory part of a file name ("Audio426893/playlist_x" gives "Audio426893"). */
        private static String folderOf(final String fileName)
        {
            if (fileName == null)
                return null;

            final int slash = fileName.lastIndexOf('/');

            // A name without a slash has an empty folder, not null; only a null name gives null.
            return (slash >= 0) ? fileName.substring(0, slash) : "";
        }

        private static String at(final String[] values, final int index)
        {
            // Accepts a null or shorter array; the callers count up from 0, so the index is never
            // negative.
            return (values != null && index < values.length) ? values[index] : null;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files. load() runs on a worker thread and
     * stops when another thread sets the state to CANCELLED.
     */
    public static class PlaylistFile
    {
        public enum SaveState
        {
            LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Another thread sets this to CANCELLED to stop load(), and load() leaves CANCELLED in
         * place.
         */
        public volatile SaveState state;

        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        /** The playlist to write, or the one load() read. */
        private Playlist playlist;

        /**
         * For load(); the playlist stays null until a load succeeds.
         */
        public PlaylistFile()
        {
        }

        /**
         * Wraps a playlist for write(); nothing is copied.
         */
        public PlaylistFile(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return this.state == SaveState.CANCELLED;
        }

        /** Writes the playlist as JSON, stamped with the time now. */
        public void write(final DataOutputStream out) throws IOException
        {
            // The timestamp is set before the JSON is built, so the written value and this field
            // agree.
            this.timestamp = System.currentTimeMillis();

            try
            {
                // The whole document is written as UTF-8 bytes; the stream is neither flushed nor
                // closed here.
                out.write(this.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (final JSONException e)
            {
                // JSON errors surface as an IOException, so callers handle a single failure type.
                throw new IOException(e);
            }
        }

        /**
         * Reads the app's private file `name`; ends DONE, FAILED (with the exception:
         * FileNotFoundException when there is no such file) or CANCELLED.
         */
        public void load(final Context context, final String name) throws IOException
        {
            // A cancel before the load begins skips it, and the state stays CANCELLED.
            if (this.isCancelled())
                return;

            this.state = SaveState.LOADING;

            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try
            {
                final InputStream in = context.openFileInput(name);

                try
                {
                    final byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1)
                    {
                        // Polled after each 8192-byte read; returning here still closes the stream
                        // in the finally.
                        if (this.isCancelled())
                            return;

                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch (final IOException e)
            {
                // A cancel takes precedence over FAILED in the state, but the exception is still
                // rethrown.
                if (!this.isCancelled())
                    this.state = SaveState.FAILED;

                throw e;
            }

            if (this.isCancelled())
                return;

            try
            {
                // The whole file is parsed at once. fromJson sets playlist only after every field
                // has been read, so a bad file leaves the previous playlist in place.
                this.fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            }
            catch (final JSONException e)
            {
                this.state = SaveState.FAILED;

                throw new IOException("Bad playlist file " + name, e);
            }

            // A cancel during parsing keeps CANCELLED, although playlist has already been
            // replaced.
            if (!this.isCancelled())
                this.state = SaveState.DONE;
        }

        private JSONObject toJson() throws JSONException
        {
            // write() needs a playlist; one is set only by the one-argument constructor or a
            // successful load.
            final Playlist pl = this.playlist;
            final JSONObject json = new JSONObject();
            json.put("timestamp", this.timestamp);
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // from the file.
            json.put("id", pl.id);
            json.put("fileName", pl.fileName);
            json.put("folder", pl.folder);
            json.put("sourceUrl", pl.sourceUrl);
            json.put("ownerClass", pl.ownerClass);
            json.put("name", pl.name);
            json.put("author", pl.author);
            json.put("description", pl.description);
            json.put("language", pl.language);
            // Enums are stored by name(), and a null enum is absent; enumOf reverses this, and an
            // unknown name makes Enum.valueOf throw IllegalArgumentException.
            json.put("repeatMode", PlaylistFile.nameOf(pl.repeatMode));
            json.put("shuffleMode", PlaylistFile.nameOf(pl.shuffleMode));
            json.put("expandMode", PlaylistFile.nameOf(pl.expandMode));
            json.put("expandState", PlaylistFile.nameOf(pl.expandState));
            json.put("playbackState", PlaylistFile.nameOf(pl.playbackState));
            // currentIndex is saved as it stands, -1 included.
            json.put("currentIndex", pl.currentIndex);

            final JSONArray items = new JSONArray();

            for (final AudioItem item : pl.items)
            {
                final JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                // The source is stored in lower case, for example STREAM as "stream", which is the
                // form given to fromType on load.
                entry.put("type", item.source.name().toLowerCase(Locale.ROOT));
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }

            json.put("items", items);

            final JSONArray order = new JSONArray();

            // A null order is written as an empty array, which playOrder then ignores for a
            // non-empty list.
            if (pl.shuffledItems != null)
            {
                for (final Integer index : pl.shuffledItems)
                    order.put(index.intValue());
            }

            json.put("shuffledItems", order);

            return json;
        }

        private void fromJson(final JSONObject json) throws JSONException
        {
            final Playlist pl = new Playlist();
            // getLong and getInt throw JSONException on a missing key, so timestamp and
            // currentIndex are required, while the string fields are optional.
            this.timestamp = json.getLong("timestamp");
            pl.id = PlaylistFile.string(json, "id");
            pl.fileName = PlaylistFile.string(json, "fileName");
            pl.folder = PlaylistFile.string(json, "folder");
            pl.sourceUrl = PlaylistFile.string(json, "sourceUrl");
            pl.ownerClass = PlaylistFile.string(json, "ownerClass");
            pl.name = PlaylistFile.string(json, "name");
            pl.author = PlaylistFile.string(json, "author");
            pl.description = PlaylistFile.string(json, "description");
            pl.language = PlaylistFile.string(json, "language");
            pl.repeatMode = PlaylistFile.enumOf(RepeatMode.class, json, "repeatMode");
            pl.shuffleMode = PlaylistFile.enumOf(ShuffleMode.class, json, "shuffleMode");
            pl.expandMode = PlaylistFile.enumOf(ExpandMode.class, json, "expandMode");
            pl.expandState = PlaylistFile.enumOf(PlaylistExpander.ExpandState.class, json,
                    "expandState");
            pl.playbackState = PlaylistFile.enumOf(AudioService.State.class, json, "playbackState");
            // Stored without a range check; an index outside items makes currentItem() return
            // null.
            pl.currentIndex = json.getInt("currentIndex");

            final JSONArray items = json.getJSONArray("items");
            pl.items = new ArrayList<>(items.length());

            for (int i = 0; i < items.length(); i++)
            {
                final JSONObject entry = items.getJSONObject(i);
                // Rebuilt through the four-argument constructor; the extra tags are set
                // afterwards.
                final AudioItem item = new AudioItem(PlaylistFile.string(entry, "uri"),
                        PlaylistFile.string(entry, "title"),
                        PlaylistFile.string(entry, "description"),
                        AudioItem.Source.fromType(PlaylistFile.string(entry, "type")));
                item.artist = PlaylistFile.string(entry, "artist");
                item.album = PlaylistFile.string(entry, "album");
                item.year = PlaylistFile.string(entry, "year");
                pl.items.add(item);
            }

            // The order is read back as saved; playOrder checks its length against the items
            // before using it.
            final JSONArray order = json.getJSONArray("shuffledItems");
            pl.shuffledItems = new ArrayList<>(order.length());

            for (int i = 0; i < order.length(); i++)
                pl.shuffledItems.add(order.getInt(i));

            this.playlist = pl;
        }

        private static String nameOf(final Enum<?> value)
        {
            return (value != null) ? value.name() : null;
        }

        /** The string at key; null when it is missing (put() leaves out null values). */
        private static String string(final JSONObject json, final String key) throws JSONException
        {
            // isNull is true both for an absent key and for a JSON null, and both give null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E enumOf(final Class<E> type, final JSONObject json,
                                                    final String key) throws JSONException
        {
            // A null enum was saved as an absent key and reads back as null.
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }
}
