/*
 * Tests the track info dialog 2, opened from context group 6. Asset and remote tags come from
 * Robolectric metadata, and a live stream's status comes from a local server page. Failures show
 * toasts, cancel clears a pending fetch, and a recreated screen restores the dialog. The server
 * handler counts hits, blocks on gate and serves page, or a 404 when page is empty. These fields
 * are volatile because the server thread reads them while the test swaps them. nonePending asserts
 * no dialog 3, pending item or task. The controller is a field so recreate acts on the same
 * activity.
 */
package net.renravan.freequran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform separator, so the expected strings use it too.
     */
    private static final String NL = System.getProperty("line.separator");
    private final ActivityController<Audio136328> controller = Robolectric.buildActivity(Audio136328.class);
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * As liveStreamShowsStatusOnce asserts, this gives 12 listeners, online, 40 peak, 100 max, 9
     * unique, 128 kbps and the song title "Yasin, part 2", which keeps its comma.
     */
    private static final String PAGE = "<html><body>12,1,40,100,9,128,Yasin, part 2</body></html>";
    private volatile String page = PAGE;
    /**
     * A completed gate lets responses through at once; a new incomplete future holds them until it
     * is completed.
     */
    private volatile CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // join blocks the server thread, keeping a fetch in flight while the test cancels or
            // recreates the screen.
            gate.join();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Keys descriptor-based sources by their offset, so the source built in assetTrackTags
        // from its own descriptor matches the one opened for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stop() {
        // Releases any handler still blocked on the gate before the server stops.
        gate.complete(null);
        server.stop(0);
    }

    private Audio136328 launch(Host host, AudioItem... items) {
        Audio136328 screen = controller.setup().get();
        host.pumpUntil(() -> screen.playlist != null);
        host.pump();
        // With no items, the default playlist stays, with Al-Fatiha as the asset at row 0.
        if (items.length > 0) {
            screen.playlist = new Playlist(screen.playlist.getFolder(), Audio136328.class.getName(),
                Arrays.asList(items), ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        }
        return screen;
    }

    private static void info(Audio136328 screen, int position) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(6);
        item.setItemId(position);
        screen.onContextItemSelected(item);
    }

    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden view, so assertNull means that dialog section is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void nonePending(Audio136328 screen) {
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.pendingTrackItem);
        assertNull(screen.trackInfoTask);
    }

    private AudioItem stream() {
        return new AudioItem("Radio", base + "/stream", "", AudioType.LIVE_STREAM);
    }

    // Job 1: an asset's tags and description fill dialog 2; empty sections are hidden.
    @Test
    public void assetTrackTags() throws Exception {
        Host host = new Host();
        Audio136328 screen = launch(host);
        AssetFileDescriptor fd = screen.getAssets().openFd(screen.playlist.getFolder() + "/al-fatiha.wav");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        // Keys 2 and 8 fill the artist and year fields, the album stays hidden, and the
        // description comes from the playlist item.
        addMetadata(asset, 2, "Mishary");
        addMetadata(asset, 8, "2001");
        info(screen, 0);
        assertTrue(host.pumpUntil(() -> screen.showingTrackInfo));
        assertEquals("Al-Fatiha", text(R.id.title_text));
        assertEquals("Mishary", text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertEquals("2001", text(R.id.year_text));
        assertEquals("The Opening", text(R.id.description_text));
        nonePending(screen);
    }

    // Job 2: a remote track's tags are read from its URL; the album artist stands in.
    @Test
    public void remoteTrackTags() {
        Host host = new Host();
        String url = base + "/a.wav";
        // Metadata is registered against the URL with empty headers; key 13 fills the artist field
        // because no artist is set, and key 1 fills the album.
        addMetadata(DataSource.toDataSource(url, new HashMap<>()), 13, "Al-Afasy");
        addMetadata(DataSource.toDataSource(url, new HashMap<>()), 1, "Juz Amma");
        Audio136328 screen = launch(host, new AudioItem("An-Nas", url, null, AudioType.REMOTE));
        info(screen, 0);
        assertTrue(host.pumpUntil(() -> screen.showingTrackInfo));
        assertEquals("Al-Afasy", text(R.id.artist_text));
        assertEquals("Juz Amma", text(R.id.album_text));
        assertNull(text(R.id.year_text));
        assertNull(text(R.id.description_text));
    }

    // Job 3: a stream's status page fills dialog 2; the same stream is not fetched again.
    @Test
    public void liveStreamShowsStatusOnce() {
        Host host = new Host();
        Audio136328 screen = launch(host, stream());
        info(screen, 0);
        assertTrue(host.pumpUntil(() -> screen.showingTrackInfo));
        // The title joins the item title, a blank line and the song title from the page.
        assertEquals("Radio" + NL + NL + "Yasin, part 2", text(R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
            + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(2));
        // Reopening the same stream does not fetch again, so hits stays at 1 and the status
        // section is hidden.
        info(screen, 0);
        assertTrue(host.pumpUntil(() -> screen.showingTrackInfo));
        assertEquals(1, hits.get());
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
    }

    // Job 4: failures show their error and leave nothing pending; cancel stops a fetch or closes dialog 2.
    @Test
    public void failuresAndCancel() {
        Host host = new Host();
        Audio136328 screen = launch(host, new AudioItem("Lost", "lost.wav", "", AudioType.ASSET), stream(),
            new AudioItem("B", "al-ikhlas.wav", "", AudioType.ASSET));
        // The missing asset fails at once with a toast and leaves nothing pending.
        info(screen, 0);
        host.pump();
        assertEquals("Could not read the track info of Lost", ShadowToast.getTextOfLatestToast());
        nonePending(screen);
        // An empty page makes the server answer 404, which gives the failure toast for Radio.
        page = "";
        info(screen, 1);
        assertTrue(host.pumpUntil(() -> "Could not read the track info of Radio".equals(ShadowToast.getTextOfLatestToast())));
        nonePending(screen);
        // Showing dialog 3 with no pending item only shows a toast.
        screen.showDialog(3);
        host.pump();
        assertEquals("No track", ShadowToast.getTextOfLatestToast());
        nonePending(screen);
        info(screen, 2);
        assertTrue(host.pumpUntil(() -> screen.showingTrackInfo));
        // Cancelling dialog 2 clears the flag and removes the dialog.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(2));
        // The held gate keeps this second fetch open at the server while the test cancels it;
        // after the release, dialog 2 must not appear.
        gate = new CompletableFuture<>();
        page = PAGE;
        info(screen, 1);
        assertTrue(host.pumpUntil(() -> hits.get() == 2));
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackItem);
        gate.complete(null);
        host.pump();
        assertFalse(screen.showingTrackInfo);
    }

    // Job 5: a recreated screen fetches again, or shows dialog 2 again, from its saved state, even while
    // its playlist still loads.
    @Test
    public void recreatedScreen() {
        Host host = new Host();
        // The first fetch is held at the server, the screen is recreated, and then the gate is
        // released; the new screen's dialog 3 fetches again from saved state, making hits 2.
        gate = new CompletableFuture<>();
        info(launch(host, stream()), 0);
        assertTrue(host.pumpUntil(() -> hits.get() == 1));
        controller.recreate();
        gate.complete(null);
        Audio136328 again = controller.get();
        again.showDialog(3);
        assertTrue(host.pumpUntil(() -> again.showingTrackInfo));
        assertEquals(2, hits.get());
        // Recreating while dialog 2 shows keeps showingTrackInfo, and showDialog(2) rebuilds the
        // stream status content.
        controller.recreate();
        host.pump();
        Audio136328 third = controller.get();
        assertTrue(third.showingTrackInfo);
        third.showDialog(2);
        assertEquals("Radio" + NL + NL + "Yasin, part 2", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).startsWith("Stream is online" + NL));
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        // The screen is recreated right after the pick, while its default playlist may still be
        // loading; dialog 3 still resolves row 0 to Al-Fatiha.
        info(third, 0);
        controller.recreate();
        Audio136328 fourth = controller.get();
        fourth.showDialog(3);
        assertTrue(host.pumpUntil(() -> fourth.showingTrackInfo));
        assertEquals("Al-Fatiha", text(R.id.title_text));
    }
}
