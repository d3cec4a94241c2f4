package net.renravan.freequran;

/**
 * How a track is reached: an asset in the playlist folder, a remote file that can be downloaded,
 * or a live stream.
 */
public enum AudioType {
    ASSET,
    REMOTE,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
