package net.renravan.freequran;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server off the main thread. The page is "/7.html" at the
 * root of the stream's host and port, and its body is one line inside html tags:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may itself hold commas). The listener gets the parsed status, or its error path
 * when the page could not be fetched or read; a cancelled task reports nothing.
 */
final class StreamInfoTask extends AsyncTask<String, Void, ItemCallback> implements Cancellable {
    private static final String TAG = "StreamInfoTask";

    private final StreamInfoListener listener;

    StreamInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the page could not be fetched or parsed.
     */
    @Override
    protected final ItemCallback doInBackground(String... streamUris) {
        try {
            URL stream = new URL(streamUris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // These servers send the page to a browser and the audio stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // A page with too few fields or a non-number fails here too.
            Log.w(TAG, "Could not read the status of " + streamUris[0], e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(ItemCallback info) {
        if (info != null) {
            this.listener.onStreamInfoLoaded(info);
        } else {
            this.listener.onStreamInfoFailed();
        }
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Drops the tags and entities, then splits the line into at most seven fields, so commas in
     * the song title stay in it.
     */
    private static ItemCallback parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        return new ItemCallback(
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6]);
    }
}
