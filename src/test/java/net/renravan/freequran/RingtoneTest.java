/*
 * Sets ringtone, notification and alarm sounds from context-menu picks on Audio136328 and checks
 * what SetRingtoneService reports. Before each test a local HttpServer on a free port serves fixed
 * bytes at /a.wav and 404 elsewhere, and external storage is marked mounted. launch swaps in a
 * playlist of the given items. pick fires a context item whose group selects the sound kind and
 * whose id selects the row. sent counts the service's broadcasts by action, and assertSound reads
 * back the default sound through the content resolver.
 */
package net.renravan.freequran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final byte[] AUDIO = "remote audio".getBytes();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.wav");
            // Length -1 sends a 404 with no body, so D's remote fetch fails.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            exchange.getResponseBody().write(found ? AUDIO : new byte[0]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Mounted storage passes the screen's storage check; screenChecks unmounts it to reach
        // that toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static Audio136328 launch(Host host, AudioItem... items) {
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        // The new playlist keeps the loaded folder, so asset names such as al-fatiha.wav resolve
        // in the same asset folder.
        host.pumpUntil(() -> screen.playlist != null);
        host.pump();
        screen.playlist = new Playlist(screen.playlist.getFolder(), Audio136328.class.getName(),
            Arrays.asList(items), ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        return screen;
    }

    private static void pick(Audio136328 screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        // Group 1 sets the ringtone, 2 the notification and 3 the alarm, as setsSounds shows; the
        // id is the row.
        item.setItemId(position);
        screen.onContextItemSelected(item);
    }

    private static long sent(Host host, String action) {
        return shadowOf(host.app).getBroadcastIntents().stream()
            .filter(i -> ("net.renravan.freequran.SetRingtoneService." + action).equals(i.getAction())).count();
    }

    private static void assertSound(Host host, int type, String folder, String column, byte[] audio) throws Exception {
        ContentResolver resolver = host.app.getContentResolver();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The stored entry must sit in the expected relative_path folder, such as "Ringtones/",
        // with its type flag set to 1, and must hold exactly the expected bytes.
        try (Cursor row = resolver.query(uri, new String[] {"relative_path", column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder, row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }

    // Job 1: the service copies an asset or a remote track, registers and sets it, or broadcasts ERROR.
    @Test
    public void setsSounds() throws Exception {
        Host host = new Host();
        // A is an existing asset, B is served by the server, C is a missing asset, and D gets a
        // 404.
        Audio136328 screen = launch(host, new AudioItem("A", "al-fatiha.wav", "", AudioType.ASSET),
            new AudioItem("B", base + "a.wav", "", AudioType.REMOTE),
            new AudioItem("C", "lost.wav", "", AudioType.ASSET),
            new AudioItem("D", base + "b.wav", "", AudioType.REMOTE));
        // A becomes the notification sound and B the ringtone; each success adds one RINGTONE_SET
        // broadcast.
        pick(screen, 2, 0);
        assertTrue(host.pumpUntil(() -> sent(host, "RINGTONE_SET") == 1));
        byte[] asset;
        try (InputStream in = host.app.getAssets().open(screen.playlist.getFolder() + "/al-fatiha.wav")) {
            asset = in.readAllBytes();
        }
        assertSound(host, RingtoneManager.TYPE_NOTIFICATION, "Notifications/", "is_notification", asset);
        pick(screen, 1, 1);
        assertTrue(host.pumpUntil(() -> sent(host, "RINGTONE_SET") == 2));
        assertSound(host, RingtoneManager.TYPE_RINGTONE, "Ringtones/", "is_ringtone", AUDIO);
        // Both alarm picks fail, with a missing asset and then a 404, giving two ERROR broadcasts
        // and leaving no default alarm sound.
        pick(screen, 3, 2);
        pick(screen, 3, 3);
        assertTrue(host.pumpUntil(() -> sent(host, "ERROR") == 2));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    // Job 2: each of the screen's checks shows its toast and starts nothing.
    @Test
    public void screenChecks() {
        Host host = new Host();
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        // The pick comes before the playlist exists; the next picks use the default four-row
        // playlist.
        pick(screen, 2, 0);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        host.pumpUntil(() -> screen.playlist != null);
        // Row 9 is past the four rows, and row 3 is the live stream that alarms refuse.
        pick(screen, 2, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        pick(screen, 3, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(screen, 1, 0);
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(screen, 2, 0);
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        host.pump();
        // No check started the service, since no broadcast of either kind was sent.
        assertEquals(0, sent(host, "RINGTONE_SET") + sent(host, "ERROR"));
    }
}
