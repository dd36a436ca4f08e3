/*
 * Holds the tracks of one screen with the current position and the shuffle and repeat modes, and
 * moves that position for next and previous. PlaylistExpander builds a playlist from parallel
 * string arrays; PlaylistStore turns one into JSON through toJson, saves it wrapped with a
 * timestamp and loads it back for the JSON constructor. Both helpers keep a volatile state so
 * another thread can set it to CANCELLED and stop them between chunks or tracks. shuffleOrder is
 * rebuilt whenever it no longer matches the item count.
 */
package com.rennono.zombiesounds;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track and the shuffle and repeat modes.
 */
public class Playlist
{
    /**
     * SHUFFLE plays in shuffleOrder, SEQUENTIAL in list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Used by next() after a finished track: ONE_TRACK replays it, ALL_TRACKS wraps from last to
     * first, OFF stops at the end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or a track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public String id;
    public String title;
    public String description;
    public String folder;
    public String imageUrl;
    public long lastModified;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items in play order, null until first shuffled; with a current track, that
     * track comes first.
     */
    public List<Integer> shuffleOrder;
    /**
     * Saved and restored by name with the rest of the playlist.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; any out-of-range value makes getCurrentItem return null.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    /** The playlist a store has read from its file. */
    Playlist(PlaylistStore store, Context context)
    {
        // Missing fields come back as empty strings, 0 or the defaults given; the mode, state and
        // type names must match enum constants exactly, since valueOf throws on any other name.
        JSONObject json = store.json;
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        folder = json.optString("folder");
        imageUrl = json.optString("imageUrl");
        lastModified = json.optLong("lastModified");
        updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                    AudioItem.Type.valueOf(o.optString("type")));
            item.artist = o.optString("artist");
            item.album = o.optString("album");
            item.year = o.optString("year");
            items.add(item);
        }
        // Without a saved order shuffleOrder stays null, and playOrder makes one when shuffle mode
        // needs it.
        array = json.optJSONArray("shuffleOrder");
        if (array != null)
        {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                shuffleOrder.add(array.optInt(i));
        }
    }

    /** Playlists are shared with the player service on the main thread. */
    static void checkState()
    {
        // Throws rather than waiting, so a call from a worker thread fails at once.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("playlists are compared on the main thread");
    }

    /** True when the screen's playlist is built by the playlist manager, from the track arrays. */
    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size()
    {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index)
    {
        // Any index out of range, -1 included, gives null instead of throwing, so callers can pass
        // the current index when no track is chosen.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** The same playlist is the one with the same id, whatever its state. */
    boolean isSameAs(Playlist other)
    {
        // Only ids are compared: copies with different current tracks or modes are the same
        // playlist, and two null ids match.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** Makes a new random play order that starts with the current track. */
    void shuffle()
    {
        // Example: 4 tracks, current 2, and Collections.shuffle gives [3,0,2,1]; removing the
        // value 2 (an Integer object, not position 2) leaves [3,0,1], and inserting it in front
        // gives [2,3,0,1].
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex))
        {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The play order: the shuffle order in shuffle mode, else the list's own order. */
    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // An order made for another item count would hold missing or out-of-range indices, so
            // a new one replaces it in the field itself.
            if (shuffleOrder == null || shuffleOrder.size() != size())
                shuffle();
            return shuffleOrder;
        }
        // Sequential order is the identity list 0..size-1, made fresh each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. A finished track plays again when repeating one
     * track; past the last track the list starts over when asked by the user or when repeating
     * all tracks. Returns false when there is no next track to play.
     */
    boolean next(AdvanceReason reason)
    {
        // An empty list has no next track, and the index is left as it is.
        if (size() == 0)
            return false;
        // A finished track under ONE_TRACK keeps its index and returns true so the player replays
        // it; a user skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> order = playOrder();
        // indexOf gives -1 when no track is current, so position becomes 0 and the first track in
        // play order is chosen.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size())
        {
            // Example: sequential, 3 tracks, current 2 gives position 3; a finished track with
            // repeat OFF returns false and leaves index 2, while a manual skip or ALL_TRACKS wraps
            // to track 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    boolean previous()
    {
        if (size() == 0)
            return false;
        List<Integer> order = playOrder();
        // From the first track, or with no current track (-1 gives -2), the position falls below 0
        // and wraps to the last track in play order, whatever the repeat mode.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
            position = order.size() - 1;
        currentIndex = order.get(position);
        return true;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so null fields are left out and read back by
        // the JSON constructor as empty strings.
        json.put("id", id).put("title", title).put("description", description).put("folder", folder)
                .put("imageUrl", imageUrl).put("lastModified", lastModified).put("updateMode", updateMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name()).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            // Each item keeps these seven fields, the same keys the JSON constructor reads.
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", array);
        if (shuffleOrder != null)
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder, or reads one back, with the time
     * it was written.
     */
    static class PlaylistStore
    {
        enum StoreState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the read loop in load.
         */
        volatile StoreState state = StoreState.PENDING;
        long timestamp;
        JSONObject json;

        PlaylistStore()
        {
        }

        PlaylistStore(Playlist playlist)
        {
            try
            {
                json = playlist.toJson();
            }
            catch (JSONException e)
            {
                // json stays null here, so a later save throws.
                state = StoreState.ERROR;
            }
        }

        /** True when the work was cancelled before it ended. */
        boolean isFailed()
        {
            // Only CANCELLED counts; errors surface as the IOException thrown from load or save.
            return state == StoreState.CANCELLED;
        }

        void load(Context context, String fileName) throws IOException
        {
            state = StoreState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The cancel is checked after every 8 KB chunk, and the read stops there with
                // nothing parsed.
                while ((n = in.read(buffer)) > 0 && state != StoreState.CANCELLED)
                    bytes.write(buffer, 0, n);
                // After a cancel, json and timestamp keep their old values and the state stays
                // CANCELLED.
                if (state == StoreState.CANCELLED)
                    return;
                // Bytes are decoded only after the whole file is read, so a UTF-8 character split
                // between chunks still decodes.
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                // The file holds {"timestamp": ..., "playlist": {...}} as save writes it; a
                // missing key throws JSONException.
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                state = StoreState.DONE;
            }
            catch (JSONException e)
            {
                state = StoreState.ERROR;
                // Wrapping the JSON error lets callers handle a single exception type.
                throw new IOException("unreadable playlist file " + fileName, e);
            }
            finally
            {
                in.close();
            }
        }

        void save(Context context, String fileName) throws IOException
        {
            // json is null after the no-argument constructor without a load, or when toJson
            // failed.
            if (json == null)
                throw new IOException("no playlist to save");
            state = StoreState.RUNNING;
            // The same time goes into the field and the file, so a later load gives back this
            // value.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString().getBytes("UTF-8"));
                state = StoreState.DONE;
            }
            catch (JSONException e)
            {
                state = StoreState.ERROR;
                throw new IOException(e);
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from the track arrays: files, titles, descriptions and type words.
     */
    static class PlaylistExpander
    {
        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        enum Source { RESOURCES }

        /**
         * Volatile so cancel() from another thread stops build between tracks.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String id;
        String title = "";
        String description = "";
        String folder = "";
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName = "";
        Source source = Source.RESOURCES;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        PlaylistExpander(Context context)
        {
        }

        /**
         * Index i of each array describes track i; files sets the count, and shorter arrays give
         * empty strings for the tracks they lack.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        /** The playlist, or null when cancelled. Without an id, the screen and folder name it. */
        Playlist build()
        {
            // A cancel before the build starts returns null with the state left CANCELLED.
            if (isCancelled())
                return null;
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            // Example: no id, activityClassName "Main" and folder "rain" give the id "Main/rain";
            // with both empty it is "/".
            playlist.id = id != null ? id : activityClassName + "/" + folder;
            playlist.title = title;
            playlist.description = description;
            playlist.folder = folder;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastModified = System.currentTimeMillis();
            for (int i = 0; i < files.length; i++)
            {
                // Checked for each track, so a cancel mid-build returns null and the partial list
                // is dropped.
                if (isCancelled())
                    return null;
                playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.fromWord(i < types.length ? types[i] : "")));
            }
            // No track is current in a new playlist, so the shuffled order pins none first.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            state = ExpanderState.DONE;
            return playlist;
        }
    }
}
