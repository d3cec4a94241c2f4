/*
 * Collects tags through chained setters that each return the builder, and build copies the current
 * values into a new AudioMetadata.
 */
package net.renravan.freequran;

/**
 * Collects tags one at a time and makes an AudioMetadata of them.
 */
public final class AudioMetadataBuilder {
    /**
     * Fields start null, matching AudioMetadata's rule that a missing tag is null.
     */
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public AudioMetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    public AudioMetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    public AudioMetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    public AudioMetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    public AudioMetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    public AudioMetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Tags never set stay null; the builder can be reused, each build giving a separate object
     * with the values of that moment.
     */
    public AudioMetadata build() {
        return new AudioMetadata(title, artist, album, year, duration, genre);
    }
}
