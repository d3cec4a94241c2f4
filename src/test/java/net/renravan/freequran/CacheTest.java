/*
 * Robolectric tests of AudioCacheService against a local HTTP server. They cover the cache file of
 * progress entries, downloads started from the screen's context menu or by intent, cancelling,
 * deleting, and the play position kept for each track. open() replaces the screen's playlist with
 * REMOTE items that point at the server and hands it to the bound AudioService. The menu helpers
 * then act on those rows by item id. Broadcasts are read back from the application, while Host
 * delivers queued service intents and background results as a test waits.
 */
package net.renravan.freequran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes of the cache broadcast actions and of the intent extras. F is the cache file the
     * service has loaded once the screen is ready.
     */
    private static final String B = "net.renravan.freequran.AudioCache.broadcast.";
    private static final String F = "Audio136328_cache.dat";
    private static final String X = "net.renravan.freequran.extra.";
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A path with "slow" sends 400 blocks of 1000 bytes, 50 ms apart (400 / 8), about 20
            // seconds in all. Other paths send 5 blocks with no pause, since 5 / 8 is 0 in integer
            // division.
            int size = path.contains("slow") ? 400 : 5;
            ex.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/wav");
            // A length of 0 makes HttpServer send a chunked body, while 5000 matches the five
            // blocks. "missing" gets a 404 and "page" gets a text/html type, yet both still send a
            // body.
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, size == 5 ? 5000 : 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < size; i++) {
                    out.write(new byte[1000]);
                    Thread.sleep(size / 8);
                }
            } catch (IOException | InterruptedException e) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    private Audio136328 open(Host host, String... names) {
        this.host = host;
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        // Waits until both services are bound, the cache service has loaded F and the list shows
        // its four starting rows. The extra pump lets whatever those steps queued settle.
        assertTrue(host.pumpUntil(() -> screen.audioService != null && screen.audioCacheService != null
            && F.equals(screen.audioCacheService.loadedFilename)
            && screen.getListAdapter() != null && screen.getListAdapter().getCount() == 4));
        host.pump();
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            items.add(new AudioItem(name, base + name, name, AudioType.REMOTE));
        }
        // The new Playlist keeps the old folder and owner class name. The list is refreshed and
        // the service synced so that the rows and the service both use the new tracks.
        screen.playlist = new Playlist(screen.playlist.getFolder(), screen.playlist.getOwnerClassName(),
            items, ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        screen.refreshListView(screen.getListView());
        screen.syncServicePlaylist(screen.playlist);
        return screen;
    }

    /**
     * The item id picks the row, so item(12, 1) acts on the second track.
     */
    private static RoboMenuItem item(int group, int id) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(id);
        return item;
    }

    private Intent sent(String action) {
        // Keeps the last broadcast with that action, or null if none was sent.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
            .reduce((first, last) -> last).orElse(null);
    }

    private static String row(Audio136328 screen, int i) {
        // Builds the row view afresh from the adapter, so it shows the state at the moment of the
        // call.
        return ((TextView) screen.getListAdapter().getView(i, null, screen.getListView())
            .findViewById(R.id.item_info)).getText().toString();
    }

    private int replay(Audio136328 screen) {
        // Group 17 stops playback and group 14 plays the first row again, so the position returned
        // is where the new start began.
        screen.onContextItemSelected(item(17, 0));
        screen.onContextItemSelected(item(14, 0));
        assertTrue(host.pumpUntil(screen.audioService::isPlaying));
        return screen.audioService.getPosition();
    }

    private void cacheIntent(String action, String uri) {
        // Only queued here; Host hands it to AudioCacheService.onStartCommand during the next
        // pump.
        host.app.startService(new Intent("net.renravan.freequran.AudioCache.action." + action, null,
            host.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
    }

    // Job 1: the cache file loads, a switch saves first, a bad file keeps the map, and so does a restart.
    @Test
    public void cacheFileIsLoadedAndSaved() throws IOException {
        Host host = new Host();
        AudioCacheService cache = open(host).audioCacheService;
        // Loading at startup broadcasts LOADED with F.
        assertEquals(F, sent(B + "LOADED").getStringExtra(X + "FILENAME"));
        cache.setProgress("u", 1500);
        // Switching files saves F first, as the SAVED broadcast shows, and the map of other.dat
        // has no "u".
        cache.selectAudio("other.dat");
        assertTrue(host.pumpUntil(() -> "other.dat".equals(cache.loadedFilename)));
        assertEquals(F, sent(B + "SAVED").getStringExtra(X + "FILENAME"));
        assertFalse(cache.hasItem("u"));
        cache.selectAudio(F);
        // Coming back to F reads the 1500 saved during the switch.
        assertTrue(host.pumpUntil(() -> cache.getCacheItem("u").getProgress() == 1500));
        // A file holding only "{" cannot be parsed. ERROR is sent, loading ends, and
        // loadedFilename stays F with its map.
        Files.write(new File(host.app.getFilesDir(), "bad.dat").toPath(), "{".getBytes());
        cache.selectAudio("bad.dat");
        assertTrue(host.pumpUntil(() -> sent(B + "ERROR") != null && !cache.loading));
        assertEquals(F, cache.loadedFilename);
        cache.setProgress("u", 2500);
        // After the service is destroyed, a new instance reads back the 2500 set just before the
        // destroy.
        host.destroy(AudioCacheService.class);
        AudioCacheService again = host.service(AudioCacheService.class);
        again.selectAudio(F);
        assertTrue(host.pumpUntil(() -> again.getCacheItem("u").getProgress() == 2500));
    }

    // Job 2: groups 11, 12 and DOWNLOAD fetch into the cache or end in ERROR; AUTOPLAY plays the cached copy;
    // OVERWRITE fetches a cached file again.
    @Test
    public void downloadsFillTheCache() throws IOException {
        Host host = new Host();
        Audio136328 screen = open(host, "a.wav", "page.wav");
        AudioCacheService cache = screen.audioCacheService;
        String a = base + "a.wav";
        // The remote URL fails in the player, so playback after the group 11 download can only
        // come from the cached copy; getCurrentItem still reports the remote URI.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a), new IOException());
        screen.onContextItemSelected(item(11, 0));
        assertTrue(host.pumpUntil(screen.audioService::isPlaying));
        assertEquals(a, screen.audioService.getCurrentItem().getUri());
        // The cached copy is cacheDirectory/a.wav and holds all 5000 bytes.
        assertEquals(new File(cache.getCacheDirectory(), "a.wav").getPath(), cache.getFilePath(a));
        assertEquals(5000, new File(cache.getFilePath(a)).length());
        assertEquals(a, sent(B + "DOWNLOADING").getStringExtra(X + "FROM_URI"));
        // Group 11 sets AUTOPLAY on DOWNLOADED, and the row now shows "cached".
        assertTrue(sent(B + "DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", false));
        assertTrue(row(screen, 0).contains("cached"));
        screen.onContextItemSelected(item(12, 0));
        // Group 12 on a row that is already cached queues no service intent and broadcasts
        // ALREADY_IN_CACHE instead.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(a, sent(B + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // Shrinking the file to three bytes lets the wait below see OVERWRITE fetch it again, back
        // to 5000.
        Files.write(new File(cache.getFilePath(a)).toPath(), "old".getBytes());
        host.app.startService(new Intent("net.renravan.freequran.AudioCache.action.DOWNLOAD", null, host.app,
            AudioCacheService.class).putExtra(X + "FROM_URI", a).putExtra(X + "OVERWRITE", true));
        assertTrue(host.pumpUntil(() -> new File(cache.getFilePath(a)).length() == 5000));
        String page = base + "page.wav";
        screen.onContextItemSelected(item(12, 1));
        // page.wav is served as text/html, so the download ends in ERROR with a message that names
        // that type.
        assertTrue(host.pumpUntil(() -> cache.getStatus(page) == CacheStatus.ERROR));
        assertTrue(sent(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        String missing = base + "missing.wav";
        cacheIntent("DOWNLOAD", missing);
        // A 404 ends in ERROR with the status in the message.
        assertTrue(host.pumpUntil(() -> cache.getStatus(missing) == CacheStatus.ERROR));
        assertTrue(sent(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
    }

    // Job 3: group 13 stops a running download, which ends CANCELLED and not cached.
    @Test
    public void cancelStopsDownload() {
        Host host = new Host();
        Audio136328 screen = open(host, "slow.wav");
        AudioCacheService cache = screen.audioCacheService;
        String slow = base + "slow.wav";
        screen.onContextItemSelected(item(12, 0));
        // The slow body keeps the download running long enough for group 13 to catch it in
        // DOWNLOADING.
        assertTrue(host.pumpUntil(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING));
        screen.onContextItemSelected(item(13, 0));
        assertTrue(host.pumpUntil(() -> cache.getStatus(slow) == CacheStatus.CANCELLED));
        // A cancelled download does not count as cached and leaves no file at its path.
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    // Job 4: group 19 and the DELETE intent remove cached files and broadcast DELETED.
    @Test
    public void deleteRemovesFiles() {
        Host host = new Host();
        Audio136328 screen = open(host, "a.wav", "b.wav");
        AudioCacheService cache = screen.audioCacheService;
        String a = base + "a.wav";
        String b = base + "b.wav";
        // Deleting something that is not cached returns false.
        assertFalse(cache.deleteCache(a));
        // Both downloads run at the same time, and the wait ends only when each is cached.
        cache.download(a, false, false);
        cache.download(b, false, false);
        assertTrue(host.pumpUntil(() -> cache.isCached(a) && cache.isCached(b)));
        File fileA = new File(cache.getFilePath(a));
        // Group 19 deletes row 0: its file is gone, DELETED carries its URI, and the row no longer
        // shows "cached".
        screen.onContextItemSelected(item(19, 0));
        assertTrue(host.pumpUntil(() -> !cache.isCached(a)));
        assertFalse(fileA.exists());
        assertEquals(a, sent(B + "DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(row(screen, 0).contains("cached"));
        File fileB = new File(cache.getFilePath(b));
        // The DELETE intent does the same for b.
        cacheIntent("DELETE", b);
        assertTrue(host.pumpUntil(() -> !cache.isCached(b)));
        assertFalse(fileB.exists());
        assertEquals(b, sent(B + "DELETED").getStringExtra(X + "FROM_URI"));
    }

    // Job 5: a track starts where it was left, or at setStartPosition; group 18 clears it; rows show it.
    @Test
    public void positionsAreKept() {
        Host host = new Host();
        Audio136328 screen = open(host, "a.wav");
        screen.onContextItemSelected(item(14, 0));
        assertTrue(host.pumpUntil(screen.audioService::isPlaying));
        // Advancing the main looper's clock also advances the shadow player, so playback reaches
        // 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Stopping and playing again resumes near 1500, within 100 ms, and the row shows 1500 ms
        // as 0:01.
        assertEquals(1500, replay(screen), 100);
        assertTrue(row(screen, 0).contains("left at 0:01"));
        // A start position set on the service wins over the kept one.
        screen.audioService.setStartPosition(500);
        assertEquals(500, replay(screen), 100);
        // Group 18 clears the kept position, so the row loses "left at" and the next start is near
        // 0.
        screen.onContextItemSelected(item(18, 0));
        assertFalse(row(screen, 0).contains("left at"));
        assertEquals(0, replay(screen), 100);
    }
}
