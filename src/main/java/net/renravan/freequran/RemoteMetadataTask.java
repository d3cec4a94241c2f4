package net.renravan.freequran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL off the main thread. The listener gets the tags,
 * or its error path when they could not be read; a cancelled task reports nothing.
 */
final class RemoteMetadataTask extends AsyncTask<String, Void, AudioMetadata> implements Cancellable {
    private static final String TAG = "RemoteMetadataTask";

    private final MetadataListener listener;

    RemoteMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the URL could not be read.
     */
    @Override
    protected final AudioMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The album artist stands in when no artist is set.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new AudioMetadataBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the tags of " + urls[0], e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // release() declares IOException since API 29; there is nothing left to free.
            }
        }
    }

    @Override
    protected final void onPostExecute(AudioMetadata metadata) {
        if (metadata != null) {
            this.listener.onMetadataLoaded(metadata);
        } else {
            this.listener.onMetadataFailed();
        }
    }
}
