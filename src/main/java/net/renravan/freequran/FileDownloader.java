package net.renravan.freequran;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches extra FROM_URI into extra TO_PATH on a thread of its own per download, and broadcasts
 * DOWNLOADING, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED. Action CANCEL with
 * FROM_URI stops a running download. The data goes to TO_PATH + ".part" first and is renamed when
 * complete, so TO_PATH only ever holds a whole file. Unless OVERWRITE is true, a file already at
 * TO_PATH is kept and reported DOWNLOADED at once.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "net.renravan.freequran.extra.";
    private static final String BROADCAST = "net.renravan.freequran.FileDownloader.broadcast.";
    private static final int TIMEOUT_MS = 20000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Cancel flags of the running downloads by URI; touched on the main thread only. */
    private final HashMap<String, AtomicBoolean> running = new HashMap<String, AtomicBoolean>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("net.renravan.freequran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AtomicBoolean cancelled = running.get(uri);
            if (cancelled != null) {
                cancelled.set(true);
            }
        }
        else if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false)
                && new File(intent.getStringExtra(EXTRA + "TO_PATH")).exists()) {
            broadcast("DOWNLOADED", uri, intent.getStringExtra(EXTRA + "TO_PATH"),
                intent.getBooleanExtra(EXTRA + "AUTOPLAY", false), null);
        }
        else {
            final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            // A second request for a running download only repeats DOWNLOADING, so two threads
            // never write the same file.
            if (!running.containsKey(uri)) {
                final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                final AtomicBoolean cancelled = new AtomicBoolean();
                running.put(uri, cancelled);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetch(uri, toPath, autoplay, accept, refused, cancelled);
                    }
                }).start();
            }
            broadcast("DOWNLOADING", uri, toPath, autoplay, null);
        }
        if (running.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the download's thread; the result is broadcast from the main thread.
     */
    private void fetch(final String uri, final String toPath, final boolean autoplay, String accept,
            ArrayList<String> refused, AtomicBoolean cancelled) {
        File part = new File(toPath + ".part");
        String result = "DOWNLOADED";
        String message = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code < 200 || code >= 300) {
                result = "ERROR";
                message = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (!isAcceptable(type, accept, refused)) {
                result = "ERROR";
                message = "Unacceptable content type: " + type;
            }
            else {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled.get() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled.get()) {
                    result = "CANCELLED";
                }
                else if (!part.renameTo(new File(toPath))) {
                    result = "ERROR";
                    message = "Cannot write " + toPath;
                }
            }
        } catch (IOException e) {
            result = cancelled.get() ? "CANCELLED" : "ERROR";
            message = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Left over only when the download did not complete.
            part.delete();
        }

        final String action = result;
        final String errorMessage = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                running.remove(uri);
                broadcast(action, uri, toPath, autoplay, errorMessage);
                if (running.isEmpty()) {
                    stopSelf();
                }
            }
        });
    }

    /**
     * A type (parameters dropped) is refused when it is missing, listed in refused, or does not
     * match accept ("type/*" or an exact type).
     */
    private static boolean isAcceptable(String type, String accept, ArrayList<String> refused) {
        if (type == null) {
            return false;
        }
        String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
        if (refused != null && refused.contains(mime)) {
            return false;
        }
        if (accept.endsWith("/*")) {
            return mime.startsWith(accept.substring(0, accept.length() - 1));
        }
        return mime.equals(accept);
    }

    private void broadcast(String name, String uri, String toPath, boolean autoplay, String message) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", uri);
        broadcast.putExtra(EXTRA + "TO_PATH", toPath);
        broadcast.putExtra(EXTRA + "AUTOPLAY", autoplay);
        if (message != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        sendBroadcast(broadcast);
    }
}
