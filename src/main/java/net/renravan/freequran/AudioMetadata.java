package net.renravan.freequran;

/**
 * Tags read from an audio file. Any of them may be null when the file does not carry it.
 */
public final class AudioMetadata {
    private static final AudioMetadata EMPTY = new AudioMetadata(null, null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /**
     * The shared instance with no tags, used when nothing could be read.
     */
    public static AudioMetadata empty() {
        return EMPTY;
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
}
