/*
 * Holds the track list with its current track and position, plus the two helpers that create it.
 * Tracks enter a Playlist only through PlaylistExpander.getPlaylist or
 * PlaylistLoader.createPlaylist, and after that only shuffle reorders them. The navigation methods
 * move currentTrackIndex between -1 (no track) and a valid index. A PlaylistExpander goes once
 * through PENDING, RUNNING and then DONE or FAILED, and CANCELLED can cut in from another thread.
 * PlaylistLoader writes and reads the list as a single JSON object in an AtomicFile.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * An ordered list of tracks with a current track, and the modes that decide which track comes
 * next. A screen builds it from its resource arrays with a PlaylistExpander; its playlist manager
 * expands, saves and loads it (PlaylistExpander, PlaylistLoader), and AudioService plays it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadType { AUTOMATIC }

    /** MANUAL is the user's "next"; AUTOMATIC is the end of a track, where ONE_TRACK repeats it. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The list's identity, e.g. "Audio67296/playlist_0": the same list keeps it when expanded or reloaded. */
    public String playlistId;
    public String title;
    /** The folder under the app's assets that holds the list's ASSET tracks. */
    public String filesDirectoryPath;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; advance from -1 moves to the first track.
     */
    public int currentTrackIndex = -1;
    /**
     * Saved and restored with the list, but never changed by this class.
     */
    public int currentPosition;
    public boolean autoPlay;
    public String description, imagePath, category, creator, info, annotation;
    public String options, settings, attributes, extras;

    /**
     * Only this class and its two nested builders add tracks; shuffle reorders them in place.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    /** True when a track type asks for expansion, so the list comes through the playlist manager. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Only the types array is tested; the files array only bounds the loop, so extra entries
        // in either array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.PLAYLIST.name().equals(types[i]))
                return true;
        }
        return false;
    }

    /** The screens call this before they match their list with the service's; there is no shared state to check. */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentTrackIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentTrackIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrackIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrackIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the track that plays next and returns whether there is one. After the last track
     * only ALL_TRACKS goes on, from the first, with a new order when shuffling.
     */
    public boolean advance(AdvanceType type) {
        // ONE_TRACK repeats only when a track ends: the index stays, and the result is true as
        // long as there is a current track.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentTrackIndex);
        // From -1 this lands on 0, so a list with no current track starts at the first; with 3
        // tracks, index 1 moves to 2.
        if (currentTrackIndex + 1 < items.size()) {
            currentTrackIndex++;
            return true;
        }
        // At the end, OFF, and ONE_TRACK on a manual next, return false and leave the index on the
        // last track; an empty list never wraps.
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
            return false;
        // Reshuffled before wrapping, so each ALL_TRACKS round plays a new order; index 0 then
        // replaces the position shuffle kept for the last track.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            shuffle();
        currentTrackIndex = 0;
        return true;
    }

    /** Moves to the track before; from the first, to the last with ALL_TRACKS, else it stays on the first. */
    public boolean moveToPrevious() {
        // With 3 tracks, index 2 moves to 1; from 0 or -1 it moves to 2 with ALL_TRACKS, else to
        // 0. Only an empty list ends at -1 and returns false.
        if (currentTrackIndex > 0)
            currentTrackIndex--;
        else
            setCurrentIndex(repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        return currentTrackIndex != -1;
    }

    /** A new random order; the current track stays current at its new place. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // List.indexOf finds the same instance again; with no current track the result is -1 and
        // stays -1.
        currentTrackIndex = items.indexOf(current);
    }

    /** The same list (same id), whatever its tracks or order. */
    public boolean equalsPlaylist(Playlist other) {
        // Two lists with null ids count as the same, because TextUtils.equals treats two nulls as
        // equal.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** This very instance. */
    public boolean equalsObject(Object other) {
        return this == other;
    }

    /** Every track of other is in this list. */
    public boolean containsItemsOf(Playlist other) {
        // Tracks are compared with isSameItem, not by position; an empty other list gives true,
        // and duplicates are not counted.
        for (AudioItem item : other.items) {
            if (indexOf(item) == -1)
                return false;
        }
        return true;
    }

    /**
     * Builds a Playlist: from a screen's resource arrays, or in a playlist manager from a source
     * list whose entries of type PLAYLIST are expanded by reading the remote .m3u file they name.
     * The manager's worker thread expands while cancel() may come from the main thread.
     */
    public static class PlaylistExpander {
        /** The list's id; its folder part ("Audio67296" of "Audio67296/playlist_0") holds the assets. */
        public String filePrefix;
        public String ownerClassName;
        public LoadType loadType = LoadType.AUTOMATIC;
        public String title;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int currentTrackIndex = -1;
        public int currentPosition;
        public boolean autoPlay;
        public String description, imagePath, category, creator, info, annotation;
        public String options, settings, attributes, extras;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Written by the worker thread and by cancel() on the main thread; volatile so the loops
         * see a cancel at once.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The connection being read, kept here so cancel() can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves filePrefix and title null; the context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.filePrefix = playlistId;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds the tracks of four parallel arrays; a failure leaves getPlaylist() null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Runs only once: a second call, or a call after cancel(), returns without adding
            // anything.
            if (!setState(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING))
                return this;
            try {
                // The state is checked before each entry, so a cancel stops the loop at the next
                // entry.
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    // An unknown type name throws IllegalArgumentException, and arrays shorter
                    // than files throw too; both end in FAILED.
                    AudioItem.Source source = AudioItem.Source.valueOf(trackTypes[i]);
                    // A PLAYLIST entry is replaced by the tracks its file lists; its own title is
                    // not used, and its description goes to every one of those tracks.
                    if (source == AudioItem.Source.PLAYLIST)
                        readPlaylistFile(files[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
                // This transition fails after a cancel, so the state stays CANCELLED.
                setState(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
            } catch (IOException | RuntimeException e) {
                // A cancel that disconnected the connection arrives here as an IOException; the
                // state stays CANCELLED because it is no longer RUNNING, and getPlaylist still
                // returns the tracks added so far.
                setState(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** An .m3u file: "#EXTINF:seconds,title" before an entry names it, -1 seconds marks a live stream. */
        private void readPlaylistFile(String url, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before reading starts, so cancel() can break a blocked read.
            connection = c;
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line, entryTitle = null;
                boolean live = false;
                while ((line = in.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma; with no comma, indexOf
                        // gives -1 and the whole line becomes the title. For example,
                        // "#EXTINF:215,Intro" gives "Intro" and is not live.
                        entryTitle = line.substring(line.indexOf(',') + 1);
                        live = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry is resolved against the .m3u URL, so a bare file name
                        // points into the folder of the playlist file.
                        items.add(new AudioItem(new URL(new URL(url), line).toString(),
                                entryTitle == null ? line : entryTitle, description,
                                live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                        // Reset so that a title and live flag apply to one entry only.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                c.disconnect();
            }
        }

        /**
         * A compare-and-set under the same lock as cancel(), so a cancel and the worker's final
         * transition cannot both take effect.
         */
        private synchronized boolean setState(PlaylistLoader.LoaderState from, PlaylistLoader.LoaderState to) {
            if (state != from)
                return false;
            state = to;
            return true;
        }

        /** Null when adding the tracks failed. */
        public Playlist getPlaylist() {
            // A cancelled or unfinished expander still yields a playlist holding whatever was
            // added.
            if (state == PlaylistLoader.LoaderState.FAILED)
                return null;
            Playlist playlist = new Playlist(filePrefix, title);
            int slash = filePrefix == null ? -1 : filePrefix.lastIndexOf('/');
            // "Audio67296/playlist_0" gives "Audio67296"; a prefix without '/' is used whole, and
            // null stays null.
            playlist.filesDirectoryPath = slash < 0 ? filePrefix : filePrefix.substring(0, slash);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Copied as it is, without the range check that setCurrentIndex applies.
            playlist.currentTrackIndex = currentTrackIndex;
            playlist.currentPosition = currentPosition;
            playlist.autoPlay = autoPlay;
            playlist.description = description;
            playlist.imagePath = imagePath;
            playlist.category = category;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.options = options;
            playlist.settings = settings;
            playlist.attributes = attributes;
            playlist.extras = extras;
            // The item references go into the playlist's own list, so later additions to the
            // expander's list do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops a running expansion, also in the middle of reading a remote file. */
        public void cancel() {
            synchronized (this) {
                // Set unconditionally, even over DONE or FAILED.
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Read once into a local, so the null check and the disconnect use the same
            // connection.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time of saving, and reads it back.
     * A manager may set state to CANCELLED from the main thread while it reads.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so a manager on the main thread can set CANCELLED while the worker
         * reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long savedTimeMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void readFile(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // AtomicFile reads the backup instead when an earlier write was left unfinished.
                InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
                try {
                    // The \A delimiter makes the whole stream one token; an empty file throws
                    // NoSuchElementException, which ends in FAILED.
                    json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                } finally {
                    in.close();
                }
                // A file without savedTimeMillis is rejected here.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (IOException | JSONException | RuntimeException e) {
                // A cancel from the main thread keeps CANCELLED instead of being overwritten; the
                // exception is thrown either way, wrapped when it is not an IOException.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        /** The playlist read by readFile, or null before it. */
        public Playlist createPlaylist(Context context) throws IOException {
            // Null until readFile has parsed a file.
            if (json == null)
                return null;
            try {
                // string() maps a missing key or a JSON null to null, which is how writeFile's
                // null fields come back.
                Playlist p = new Playlist(string(json, "playlistId"), string(json, "title"));
                p.filesDirectoryPath = string(json, "filesDirectoryPath");
                // Unlike the string fields, these keys are required and must name existing enum
                // constants.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentPosition = json.getInt("currentPosition");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    p.items.add(new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), AudioItem.Source.valueOf(o.getString("source"))));
                }
                // Set last, and through setCurrentIndex, so the saved index is checked against the
                // tracks just read: a saved 5 with 3 tracks gives -1.
                p.setCurrentIndex(json.getInt("currentTrackIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // Unknown enum names end in an IOException, the same as malformed JSON.
                throw new IOException(e);
            }
        }

        /**
         * Needs the Playlist(Playlist) constructor. Only the id, title, folder, modes, index,
         * position and tracks are saved, so the other fields come back at their defaults.
         */
        public void writeFile(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            // startWrite keeps the old file as a backup until finishWrite, so a crash during the
            // write leaves the previous list readable.
            FileOutputStream out = file.startWrite();
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put with a null value leaves the key out, and createPlaylist reads the
                    // missing key back as null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                // Recorded in the field even when the write later fails.
                savedTimeMillis = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("savedTimeMillis", savedTimeMillis)
                        .put("playlistId", playlist.playlistId).put("title", playlist.title)
                        .put("filesDirectoryPath", playlist.filesDirectoryPath)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentTrackIndex", playlist.currentTrackIndex)
                        .put("currentPosition", playlist.currentPosition).put("items", array);
                out.write(o.toString().getBytes("UTF-8"));
                file.finishWrite(out);
                state = LoaderState.DONE;
            } catch (IOException | JSONException | RuntimeException e) {
                // failWrite discards the partial data and restores the previous file.
                file.failWrite(out);
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
