package net.renravan.freequran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in play order, with the current track, the playback state and the
 * shuffle and repeat modes. Two playlists match when they belong to the same folder and owner,
 * whatever their tracks; -1 means there is no current track.
 */
public final class Playlist {
    private final String folder;
    private final String ownerClassName;
    private final List<AudioItem> items;
    private int currentIndex = -1;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;

    public Playlist(String folder, String ownerClassName, List<AudioItem> items,
            ShuffleMode shuffleMode, RepeatMode repeatMode) {
        this.folder = folder;
        this.ownerClassName = ownerClassName;
        this.items = new ArrayList<AudioItem>(items);
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
    }

    /**
     * A playlist is expanded from the track resources when the app ships any.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Audio136328_track_files).length > 0;
    }

    public boolean matches(Playlist other) {
        return other != null && String.valueOf(folder).equals(other.folder)
            && String.valueOf(ownerClassName).equals(other.ownerClassName);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * Whether both list the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public String getFolder() {
        return folder;
    }

    public String getOwnerClassName() {
        return ownerClassName;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the track before the current one, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Moves to the next track and tells whether there is one to play. A track that ended is played
     * again under ONE_TRACK; past the last track the list wraps when the user asked or under
     * ALL_TRACKS, and ends otherwise.
     */
    public boolean moveToNext(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (advance == TrackAdvance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject()
                .put("title", item.getTitle())
                .put("uri", item.getUri())
                .put("description", item.getDescription())
                .put("type", item.getType().name()));
        }
        return new JSONObject()
            .put("folder", folder)
            .put("owner", ownerClassName)
            .put("currentIndex", currentIndex)
            .put("shuffle", shuffleMode.name())
            .put("repeat", repeatMode.name())
            .put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            items.add(new AudioItem(track.getString("title"), track.getString("uri"),
                track.getString("description"), AudioType.valueOf(track.getString("type"))));
        }
        Playlist playlist = new Playlist(json.getString("folder"), json.getString("owner"), items,
            ShuffleMode.valueOf(json.getString("shuffle")), RepeatMode.valueOf(json.getString("repeat")));
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }
}
