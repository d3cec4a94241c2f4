/*
 * Serves LOAD, EXPAND and SAVE requests for a playlist held in one static field, so the screen
 * reads and replaces it through getPlaylist and setPlaylist while the service runs each request
 * and answers by broadcast. LOAD reads a JSON file if it is young enough; EXPAND builds a new
 * playlist from the current one's settings and four string arrays, and may save it; SAVE writes
 * the current playlist. The flags and the stored status let callers check progress and the last
 * outcome without waiting for a broadcast.
 */
package net.renravan.freequran;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Loads, expands and saves the screen's playlist as a JSON file in the app's files folder, one
 * request at a time, and answers each with a broadcast. The playlist travels through the static
 * getPlaylist and setPlaylist; the last status is kept in the preferences.
 */
public class Audio136328_PlaylistManager extends Service {
    /**
     * Prefix of the action, broadcast and preferences names; the extra keys below use a prefix of
     * their own.
     */
    private static final String PREFIX = "net.renravan.freequran.Audio136328.PlaylistManager.";
    private static final String EXTRA = "net.renravan.freequran.PlaylistManager.extra.";
    private static Playlist playlist;
    private static boolean running;
    private static boolean expanding;
    private static boolean saving;

    /**
     * Reads a static flag set between onCreate and onDestroy; the context is not used.
     */
    public static boolean isRunning(Context context) {
        return running;
    }

    public static boolean isExpanding(Context context) {
        return expanding;
    }

    public static boolean isSaving(Context context) {
        return saving;
    }

    /**
     * Null before the first expand or save.
     */
    public static PlaylistStatus getStatus(Context context) {
        // The status lives in a private preferences file, so it outlives the process; a stored
        // name that is not a PlaylistStatus name makes valueOf throw.
        String status = context.getSharedPreferences(PREFIX + "status", Context.MODE_PRIVATE)
            .getString("STATUS", null);
        return status != null ? PlaylistStatus.valueOf(status) : null;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Any other action does nothing except stop the request.
        if ((PREFIX + "action.LOAD").equals(action)) {
            // Without the MAX_AGE extra the age limit is 0, so no file counts as fresh and the
            // answer is PLAYLIST_NOT_LOADED.
            load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            expanding = true;
            Playlist expanded = expand(playlist, getResources(),
                intent.getIntExtra(EXTRA + "FILES_RES_ID", 0),
                intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
                intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0),
                intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
            expanding = false;
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
            } else {
                playlist = expanded;
                setStatus(PlaylistStatus.EXPANDED);
                // Saving happens before PLAYLIST_EXPANDED is sent, so receivers get PLAYLIST_SAVED
                // (or ERROR) first.
                if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                    save(filename);
                }
                broadcast("PLAYLIST_EXPANDED", null);
            }
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            save(filename);
        }
        // Stops the service only when startId is the latest request, so a request that arrived
        // meanwhile is not cut off.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * A file older than maxAgeMilliseconds, missing or unreadable counts as not loaded.
     */
    private void load(String filename, long maxAgeMilliseconds) {
        File file = getFileStreamPath(filename);
        // Example: with a limit of 86400000 ms, a file written two hours ago (7200000 ms) is read;
        // one written two days ago is not.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMilliseconds) {
            try (Scanner in = new Scanner(file, "UTF-8")) {
                // The \A delimiter makes next() return the whole file as one token; an empty file
                // throws NoSuchElementException, caught below as a RuntimeException.
                playlist = Playlist.fromJson(new JSONObject(in.useDelimiter("\\A").next()));
                broadcast("PLAYLIST_LOADED", null);
                return;
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        broadcast("PLAYLIST_NOT_LOADED", null);
    }

    /**
     * The source's folder, owner and modes with the tracks of the four arrays; types are
     * AudioType names. Null without a source or with arrays of different lengths.
     */
    static Playlist expand(Playlist source, Resources resources, int filesId, int titlesId,
            int descriptionsId, int typesId) {
        if (source == null) {
            return null;
        }
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
        // Example: three files, three titles and three descriptions but two types gives null,
        // which onStartCommand reports as ERROR_EXPANDING.
        if (titles.length != files.length || descriptions.length != files.length
                || types.length != files.length) {
            return null;
        }
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            // A type string that is not an AudioType name makes valueOf throw
            // IllegalArgumentException instead of returning null.
            items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioType.valueOf(types[i])));
        }
        Playlist expanded = new Playlist(source.getFolder(), source.getOwnerClassName(), items,
            source.getShuffleMode(), source.getRepeatMode());
        // The shuffle runs on the new item list, so each expand with shuffle mode gives a fresh
        // order.
        if (expanded.getShuffleMode() == ShuffleMode.SHUFFLE) {
            expanded.shuffle();
        }
        return expanded;
    }

    private void save(String filename) {
        // Without a playlist nothing is written, and neither a status nor a broadcast follows.
        if (playlist == null) {
            return;
        }
        saving = true;
        try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            setStatus(PlaylistStatus.SAVED);
            broadcast("PLAYLIST_SAVED", null);
        } catch (IOException | JSONException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
        }
        saving = false;
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the broadcast that follows,
        // and a receiver calling getStatus sees it.
        getSharedPreferences(PREFIX + "status", Context.MODE_PRIVATE).edit()
            .putString("STATUS", status.name()).commit();
    }

    private void broadcast(String name, PlaylistStatus status) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (status != null) {
            // Only ERROR broadcasts carry the status, naming which step failed.
            broadcast.putExtra(EXTRA + "STATUS", status.name());
        }
        sendBroadcast(broadcast);
    }
}
