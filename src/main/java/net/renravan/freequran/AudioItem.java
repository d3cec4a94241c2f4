package net.renravan.freequran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is a file name inside the playlist folder for an asset, and a
 * URL otherwise. Artist, album and year are empty until the track's tags have been read.
 */
public final class AudioItem implements Parcelable {
    private final String title;
    private final String uri;
    private final String description;
    private final AudioType type;
    private String artist = "";
    private String album = "";
    private String year = "";

    public AudioItem(String title, String uri, String description, AudioType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getUri() {
        return uri;
    }

    public String getDescription() {
        return description;
    }

    public AudioType getType() {
        return type;
    }

    public boolean isAsset() {
        return type == AudioType.ASSET;
    }

    public boolean isDownloadable() {
        return type == AudioType.REMOTE;
    }

    /**
     * Only tracks with a URL that others can open are shared with it.
     */
    public boolean shareWithUrl() {
        return type != AudioType.ASSET;
    }

    /**
     * Keeps the tags read from the audio; null leaves a tag empty.
     */
    public void setTags(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Two items are the same track when both exist and have the same URI.
     */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri != null && first.uri.equals(second.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                AudioType.valueOf(in.readString()));
            item.setTags(in.readString(), in.readString(), in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
