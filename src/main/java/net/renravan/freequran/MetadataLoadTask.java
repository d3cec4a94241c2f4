/*
 * Reads the tags of an audio asset on a background thread and passes the result to a listener on
 * the UI thread. doInBackground passes the descriptor to extractMetadata, which returns either a
 * filled AudioMetadata or an empty one. onPostExecute delivers the result unless the task was
 * cancelled. Cancelling also drops the listener reference.
 */
package net.renravan.freequran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * This is a raw AsyncTask, so parameters and the result travel as Object and are cast in each
 * step.
 */
public final class MetadataLoadTask extends AsyncTask implements Cancellable {
    private MetadataCallback listener;

    public MetadataLoadTask(MetadataCallback listener) {
        this.listener = listener;
    }

    /**
     * Only descriptors[0] is read. A null first entry skips extraction and returns
     * AudioMetadata.empty().
     */
    private static AudioMetadata extractMetadata(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (descriptors[0] != null) {
            try {
                AssetFileDescriptor descriptor = descriptors[0];
                // The offset and length pick out this asset's bytes, because an asset descriptor
                // can point into a region of a larger file.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The album artist stands in when no artist is set
                return (new AudioMetadataBuilder())
                        .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException is caught before RuntimeException because it is a
                // subclass. In both cases the trace is printed and the method falls through to the
                // empty result.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Released on every path, including the successful return; the retriever keeps
                // its own copy of the descriptor, so this one is closed too.
                try {
                    retriever.release();
                    descriptors[0].close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This line is reached when the descriptor is null or when extraction threw.
        return AudioMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The task expects exactly one AssetFileDescriptor at params[0].
        return extractMetadata((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener on cancel means no callback can reach it afterwards.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        AudioMetadata metadata = (AudioMetadata) result;
        // Both the cancelled check and the null check guard delivery, so a result that finishes
        // after cancelling is discarded.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }

    }
}
