/*
 * Checks how the Audio136328 screen and Audio136328_PlaylistManager handle the playlist under
 * Robolectric. The first launch expands resource arrays, saves the result and lists four rows. A
 * later launch loads the saved file under stored modes. Refresh shows a progress action view, stop
 * and restart start LOAD or EXPAND depending on the manager's stored status, and the screen's
 * controls move its own Playlist. Helpers build action, broadcast and extra names from the P and E
 * prefixes. reset clears the manager's static playlist before each test.
 */
package net.renravan.freequran;

import static net.renravan.freequran.AudioType.*;
import static net.renravan.freequran.RepeatMode.*;
import static net.renravan.freequran.ShuffleMode.*;
import static net.renravan.freequran.TrackAdvance.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * P prefixes the manager's action, broadcast and status-preference names; E prefixes its
     * intent extras.
     */
    static final String P = "net.renravan.freequran.Audio136328.PlaylistManager.";
    static final String E = "net.renravan.freequran.PlaylistManager.extra.";
    static final String DIR = "Audio136328/playlist_597391_584610_136328";
    /**
     * F is the file name passed as FILENAME with each started action; tests delete, age or wait
     * for it through getFileStreamPath.
     */
    static final String F = "Audio136328_playlist.json";

    @Before
    public void reset() {
        // The playlist is set on the class, not on an instance, so it is cleared here; a playlist
        // set in managerRules would otherwise be seen by later tests.
        Audio136328_PlaylistManager.setPlaylist(null);
        Robolectric.buildService(Audio136328_PlaylistManager.class).create().destroy();
    }

    static ActivityController<Audio136328> launch(Host host) {
        var c = Robolectric.buildActivity(Audio136328.class).setup();
        ListView list = c.get().getListView();
        // Four rows is the size of the expanded playlist, items 0 to 3 as launchExpandsThenLoads
        // reads them; the assert makes a test fail here rather than read an empty list.
        assertTrue(host.pumpUntil(() -> list.getCount() == 4));
        return c;
    }

    static String title(Audio136328 s, int row) {
        ListView list = s.getListView();
        // A null convertView makes the adapter build a fresh row, so the text reflects the current
        // playlist state, including the ▶ marker on the current row.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.item_title)).getText().toString();
    }

    static String sent(Host host) {
        String all = "";
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            // Each action loses its prefix and gains a leading space, so two broadcasts give "
            // PLAYLIST_SAVED ERROR"; the space lets contains match whole names.
            all += " " + i.getAction().replace(P + "broadcast.", "");
        }
        return all;
    }

    static void start(Host host, String action, Intent extras) {
        // The caller's extras are added after FILENAME, so each action works on the file the tests
        // inspect.
        host.app.startService(new Intent(P + "action." + action, null, host.app, Audio136328_PlaylistManager.class)
            .putExtra(E + "FILENAME", F).putExtras(extras));
        host.pump();
    }

    static String next(Host host) {
        // peekNextStartedService does not remove the intent, so a later call sees the same one
        // until another service start.
        return shadowOf(host.app).peekNextStartedService().getAction();
    }

    static void idle() {
        // Runs the main looper's queued work, such as broadcast delivery and the layout that
        // applies setSelection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1: launch expands, saves and lists; a later launch loads under stored modes.
    @Test
    public void launchExpandsThenLoads() {
        Host host = new Host();
        var p = launch(host).get().playlist;
        assertEquals(DIR, p.getFolder());
        assertEquals("Mankind", p.getItem(2).getDescription());
        assertEquals(LIVE_STREAM, p.getItem(3).getType());
        assertEquals("al-ikhlas.wav", p.getUriAt(1));
        // The stored ALL_TRACKS mode must replace the default OFF when the second launch loads the
        // saved file and broadcasts PLAYLIST_LOADED.
        host.app.getSharedPreferences("net.renravan.freequran.AudioActivity", 0).edit()
            .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        var again = launch(host).get();
        assertTrue(sent(host).contains(" PLAYLIST_LOADED"));
        assertEquals(ALL_TRACKS, again.playlist.getRepeatMode());
        // Row 2 shows the title An-Nas, while its description, Mankind, is checked above.
        assertEquals("An-Nas", title(again, 2));
    }

    // Job 1: without shipped tracks, the builder lists the asset folder.
    @Test
    public void builderListsAssets() {
        // With only a path set, the builder lists the two files of the asset folder as asset
        // items.
        var built = new PlaylistBuilder(new Host().app).setPath(DIR).build();
        assertEquals(2, built.size());
        assertEquals("al-ikhlas", built.getItem(1).getTitle());
        assertTrue(built.getItem(0).isAsset());
    }

    // Job 2: refresh shows progress until expanded or failed, and keeps the scroll.
    @Test
    public void refreshShowsProgressAndKeepsScroll() {
        Host host = new Host();
        var s = launch(host).get();
        var menu = new MenuBuilder(s);
        s.onCreateOptionsMenu(menu);
        var refresh = menu.findItem(R.id.refresh);
        var list = s.getListView();
        list.setSelection(2);
        idle();
        int first = list.getFirstVisiblePosition();
        // Selecting row 2 scrolled the list, so first is a non-zero position that the refresh must
        // later restore.
        assertTrue(first > 0);
        s.onOptionsItemSelected(refresh);
        // The progress view must survive ERROR_SAVING and clear only after ERROR_EXPANDING, so
        // both broadcasts are sent before the null check.
        for (String status : new String[] {"ERROR_SAVING", "ERROR_EXPANDING"}) {
            assertNotNull(refresh.getActionView());
            s.sendBroadcast(new Intent(P + "broadcast.ERROR").putExtra(E + "STATUS", status));
            idle();
        }
        assertNull(refresh.getActionView());
        s.onOptionsItemSelected(refresh);
        // Scrolling back to 0 during a running refresh proves that the end of the refresh restores
        // the position recorded before it.
        list.setSelection(0);
        idle();
        assertTrue(host.pumpUntil(() -> refresh.getActionView() == null));
        host.pump();
        assertEquals(first, list.getFirstVisiblePosition());
    }

    // Job 3: stop saves; restart reloads after SAVED, expands after EXPANDED.
    @Test
    public void stopSavesAndRestartReloads() {
        Host host = new Host();
        var c = launch(host);
        var file = host.app.getFileStreamPath(F);
        // Deleting the file first makes its reappearance after stop the proof that stopping saves.
        assertTrue(file.delete());
        c.pause().stop();
        assertTrue(host.pumpUntil(file::exists));
        c.restart();
        // After a plain save the restart starts LOAD; once EXPANDED is written into the status
        // preferences, the next restart starts EXPAND.
        assertEquals(P + "action.LOAD", next(host));
        host.pump();
        c.pause().stop();
        host.pump();
        host.app.getSharedPreferences(P + "status", 0).edit().putString("STATUS", "EXPANDED").commit();
        c.restart();
        assertEquals(P + "action.EXPAND", next(host));
        host.pump();
    }

    // Job 4: next, prev, shuffle move the own list while the service has another.
    @Test
    public void controlsMoveOwnPlaylist() throws Exception {
        Host host = new Host();
        var other = new Playlist(DIR, "Other", Arrays.asList(new AudioItem("x", "x", "", ASSET)), SEQUENTIAL, OFF);
        // The service holds a playlist that does not match the screen's, so the controls must act
        // on the screen's own copy.
        host.service(AudioService.class).setPlaylist(other);
        var s = launch(host).get();
        var p = s.playlist;
        var copy = Playlist.fromJson(p.toJson());
        // A JSON round trip gives a copy that matches but is not identical.
        assertTrue(p.matches(copy) && !p.isIdenticalTo(copy) && !p.matches(other));
        s.findViewById(R.id.next).performClick();
        // Next moves the current index to row 0, which gains the ▶ marker; prev then wraps to 3,
        // the last of four rows, and next wraps back to 0.
        assertEquals("\u25B6 Al-Fatiha", title(s, 0));
        s.findViewById(R.id.prev).performClick();
        assertEquals(3, p.getCurrentIndex());
        s.findViewById(R.id.next).performClick();
        assertEquals(0, p.getCurrentIndex());
        var current = p.getCurrentItem();
        var shuffle = s.findViewById(R.id.indicator_shuffle_box);
        shuffle.performClick();
        assertEquals(SHUFFLE, p.getShuffleMode());
        // Shuffle can leave the current item first, so the test clicks up to 40 more times while
        // it stays at index 0; the current item must survive the reorder.
        for (int i = 0; i < 40 && p.getItem(0) == current; i++) {
            shuffle.performClick();
        }
        assertFalse(p.hasSameOrder(copy));
        assertSame(current, p.getCurrentItem());
    }

    // Rules: moveToNext under each repeat mode and at the ends, previous wraps.
    @Test
    public void moveRules() {
        var a = new AudioItem("a", "a", "", ASSET);
        // Three entries of the same item, with SEQUENTIAL order and repeat OFF.
        var p = new Playlist(DIR, null, Arrays.asList(a, a, a), SEQUENTIAL, OFF);
        p.setCurrentIndex(2);
        // At the last index with OFF, AUTOMATIC refuses and keeps index 2, while MANUAL wraps to
        // 0.
        assertFalse(p.moveToNext(AUTOMATIC));
        assertTrue(p.moveToNext(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setRepeatMode(ONE_TRACK);
        // Under ONE_TRACK, AUTOMATIC reports a move but stays on index 0.
        assertTrue(p.moveToNext(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        // From -1, AUTOMATIC moves to 0 and MANUAL then to 1, as the index check after both shows.
        assertTrue(p.moveToNext(AUTOMATIC));
        assertTrue(p.moveToNext(MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.setRepeatMode(ALL_TRACKS);
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        assertTrue(p.moveToNext(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // An empty list refuses even a MANUAL move under ALL_TRACKS.
        assertFalse(new Playlist(DIR, null, new ArrayList<>(), SEQUENTIAL, ALL_TRACKS).moveToNext(MANUAL));
    }

    // Rules: manager: old file not loaded, unequal arrays an expanding error.
    @Test
    public void managerRules() {
        Host host = new Host();
        Audio136328_PlaylistManager.setPlaylist(new PlaylistBuilder(host.app).setPath(DIR).setOwnerClassName("o").build());
        start(host, "SAVE", new Intent());
        // Backdating by 90,000,000 ms (25 hours) exceeds the 86,400,000 ms (24 hours) MAX_AGE
        // given to LOAD, so LOAD broadcasts PLAYLIST_NOT_LOADED.
        assertTrue(host.app.getFileStreamPath(F).setLastModified(System.currentTimeMillis() - 90000000L));
        start(host, "LOAD", new Intent().putExtra(E + "MAX_AGE_MILLISECS", 86400000L));
        // The titles come from a platform array that does not match the track arrays, so the
        // expansion broadcasts ERROR; it is the third broadcast, at index 2, with status
        // ERROR_EXPANDING.
        start(host, "EXPAND", new Intent().putExtra(E + "FILES_RES_ID", R.array.Audio136328_track_files)
            .putExtra(E + "TITLES_RES_ID", android.R.array.phoneTypes)
            .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio136328_track_descriptions)
            .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio136328_track_types));
        assertEquals(" PLAYLIST_SAVED PLAYLIST_NOT_LOADED ERROR", sent(host));
        assertEquals("ERROR_EXPANDING", shadowOf(host.app).getBroadcastIntents().get(2).getStringExtra(E + "STATUS"));
    }
}
