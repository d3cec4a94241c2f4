package net.renravan.freequran;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a playlist of the audio files in an assets folder: each file is an asset track titled
 * with its name less the extension, in name order.
 */
public final class PlaylistBuilder {
    private Context context;
    private String path;
    private AudioSourceType sourceType = AudioSourceType.AUTOMATIC;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClassName;

    public PlaylistBuilder(Context context) {
        this.context = context;
    }

    public PlaylistBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setSourceType(AudioSourceType sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setOwnerClassName(String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    /**
     * Null when the folder can't be listed.
     */
    public Playlist build() {
        List<AudioItem> items = new ArrayList<AudioItem>();
        if (sourceType == AudioSourceType.AUTOMATIC) {
            try {
                String[] files = context.getAssets().list(path);
                Arrays.sort(files);
                for (String file : files) {
                    int dot = file.lastIndexOf('.');
                    items.add(new AudioItem(dot > 0 ? file.substring(0, dot) : file, file, "", AudioType.ASSET));
                }
            } catch (IOException e) {
                return null;
            }
        }
        Playlist playlist = new Playlist(path, ownerClassName, items, shuffleMode, repeatMode);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }
}
