package net.renravan.freequran;

/**
 * What a stream server's status page tells about a live stream.
 */
final class ItemCallback {
    private static final ItemCallback EMPTY = new ItemCallback(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Arguments in the order of the status page's fields.
     */
    ItemCallback(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no stream info" instance; callers compare it by identity.
     */
    static ItemCallback empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Non-zero while the stream is on the air.
     */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    /**
     * In kbps.
     */
    int getBitrate() {
        return bitrate;
    }
}
