/*
 * Robolectric tests of the player screen and AudioService working together. They cover tapping
 * rows, the buttons and menus, seeking, the time display that blinks while paused, and the shuffle
 * and repeat preferences. They also cover resuming after an interstitial and a second screen
 * binding to the running service. launch() builds Host before the screen so that the screen's
 * binds reach the services Host created, then waits for rows and keeps the AudioService instance.
 * Helpers act on the screen and then pump, so state and broadcasts are in place before each
 * assertion, and idle moves the main looper clock, which also moves the shadow player.
 */
package net.renravan.freequran;

import static java.util.Arrays.asList;
import static net.renravan.freequran.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String E = "net.renravan.freequran.extra.";
    private Host host;
    private ActivityController<Audio136328> first;
    private Audio136328 screen;
    private AudioService service;

    @Before
    public void launch() {
        // Host comes first, because its constructor registers the binders that setup binds to.
        host = new Host();
        first = Robolectric.buildActivity(Audio136328.class).setup();
        screen = first.get();
        host.pumpUntil(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() > 0);
        service = host.service(AudioService.class);
    }

    private void await(int index) {
        // isPlaying alone is not enough; the playlist index shows which row is playing.
        assertTrue(host.pumpUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index));
    }

    private void tap(int row) {
        shadowOf(screen.getListView()).performItemClick(row);
        await(row);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void context(int group, int row) {
        // The item id is the row the menu acts on.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.pump();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        host.pump();
    }

    private void send(String action, AudioItem item) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(E + "AUDIO_ITEM", item));
        host.pump();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SeekBar bar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> sent(String name, String extra) {
        // Returns every broadcast with that name, in the order sent, each mapped to one string
        // extra; actions are matched by suffix.
        return shadowOf(host.app).getBroadcastIntents().stream()
            .filter(i -> i.getAction().endsWith("broadcast." + name))
            .map(i -> i.getStringExtra(E + extra)).toList();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapPlaysRow() throws IOException {
        List<DataSource> sources = new ArrayList<>();
        // Records each source the player is given and reports each as 3000 ms long; add on a list
        // always returns true.
        ShadowMediaPlayer.setMediaInfoProvider(s -> sources.add(s) ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        // Asset file descriptors become "asset@" plus their offset, so the asset played can be
        // matched by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        tap(0);
        assertSame(screen.playlist, service.getPlaylist());
        // Row 0 plays the asset folder's al-fatiha.wav, matched by its offset.
        try (var fd = screen.getAssets().openFd(screen.playlist.getFolder() + "/al-fatiha.wav")) {
            assertEquals(DataSource.toDataSource("asset@" + fd.getStartOffset()), sources.get(0));
        }
        // Only two states are broadcast, Preparing then Playing, along with one now-playing text.
        assertEquals(asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(asList("Al-Fatiha"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Al-Fatiha", text(R.id.track_title));
        assertFalse(shows(R.id.play));
        assertTrue(shows(R.id.pause));
        // After one second the bar is at least 1000 and the times read 0:01 of 0:03, the 3000 ms
        // the provider reports.
        idle(1000);
        assertTrue(bar().getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        String url = screen.playlist.getUriAt(2);
        tap(2);
        // While nothing is cached, row 2 plays from its URL.
        assertEquals(DataSource.toDataSource(url), sources.get(1));
        File cached = new File(screen.getFilesDir(), "an-nas.wav");
        cached.createNewFile();
        // Once the cache service has a path for the URL and marks it available, tapping row 2
        // again plays the local file.
        screen.audioCacheService.setFilePath(url, cached.getPath());
        screen.audioCacheService.setAvailable(url, true);
        tap(2);
        assertEquals(DataSource.toDataSource(cached.getPath()), sources.get(2));
    }

    @Test
    public void controls() {
        tap(0);
        idle(1000);
        click(R.id.pause);
        // Pause keeps row 0, and play, next and prev each wait for the row they should reach.
        assertEquals(Paused, service.getState());
        click(R.id.play);
        await(0);
        click(R.id.next);
        await(1);
        click(R.id.prev);
        await(0);
        // Back on row 0, playback carries on from its kept position, past the second already
        // played.
        assertTrue(service.getPosition() >= 1000);
        option(R.id.stop);
        assertEquals(Stopped, service.getState());
        // Group 18 clears row 0's kept position, so group 14 plays it from near 0.
        context(18, 0);
        context(14, 0);
        await(0);
        assertTrue(service.getPosition() < 1000);
        // Group 15 plays row 1, group 16 pauses it and group 17 stops it.
        context(15, 1);
        await(1);
        context(16, 1);
        assertEquals(Paused, service.getState());
        context(17, 1);
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void dragSeeks() {
        tap(0);
        SeekBar bar = bar();
        var listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A change not made by the user does not seek. A user change to 2000 moves the service,
        // the bar and the time text.
        listener.onProgressChanged(bar, 500, false);
        assertTrue(service.getPosition() < 500);
        listener.onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausedBlinks() {
        tap(0);
        click(R.id.pause);
        // While paused, the current time hides after 500 ms and comes back after another 500.
        idle(500);
        assertFalse(shows(R.id.time_current));
        idle(500);
        assertTrue(shows(R.id.time_current));
        click(R.id.play);
        // Once playing again, the time stays shown.
        idle(500);
        assertTrue(shows(R.id.time_current));
        click(R.id.pause);
        idle(500);
        // Stopping while the time is hidden ends the blink with the time shown, the bar at 0 and
        // the title cleared.
        option(R.id.stop);
        idle(1000);
        assertTrue(shows(R.id.time_current));
        assertEquals(0, bar().getProgress());
        assertEquals("", text(R.id.track_title));
        // When row 2 cannot be prepared, the title reads "Could not play" followed by the track
        // name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen.playlist.getUriAt(2)), new IOException());
        shadowOf(screen.getListView()).performItemClick(2);
        host.pump();
        assertEquals("Could not play An-Nas", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeat() {
        // The modes are stored by enum name in this preferences file, and each click also changes
        // the icon and shows a toast.
        var prefs = screen.getSharedPreferences("net.renravan.freequran.AudioActivity", 0);
        click(R.id.indicator_shuffle_box);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle_box);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat_box);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // With ONE_TRACK, row 0 runs its 3000 ms and starts over.
        tap(0);
        idle(3000);
        await(0);
        // One more click moves repeat past ONE_TRACK, to a mode in which the last row, 3,
        // continues to row 0 when it ends.
        click(R.id.indicator_repeat_box);
        tap(3);
        idle(3000);
        await(0);
        // With repeat OFF, the last row ends and the service stops.
        option(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        tap(3);
        idle(3000);
        host.pump();
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void playIfPausedResumes() {
        tap(1);
        // pausePlayback pauses the service the way an interstitial does.
        InterstitialHelperBase.pausePlayback(screen);
        host.pump();
        assertEquals(Paused, service.getState());
        // A PLAY_IF_PAUSED naming an item other than the paused one leaves playback paused.
        send("net.renravan.freequran.audio.action.PLAY_IF_PAUSED", screen.playlist.getItem(0));
        assertEquals(Paused, service.getState());
        // Closing an ad through a listener on a fresh InterstitialManager resumes row 1, the track
        // pausePlayback paused.
        new InterstitialAdListener(new InterstitialManager()).onAdClosed();
        await(1);
    }

    @Test
    public void rebinding() {
        tap(1);
        idle(1000);
        click(R.id.pause);
        // The first screen is only stopped, not destroyed, so it can restart later.
        first.pause().stop();
        screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        // The new screen shows the paused state at once, with the ticker running, before its
        // playlist reaches the service.
        assertFalse(shows(R.id.pause));
        assertTrue(screen.progressTicker.running);
        // The service adopts the new screen's playlist, and the title is row 1's.
        assertTrue(host.pumpUntil(() -> service.getPlaylist() == screen.playlist));
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        // Restarting the first screen and running its pending messages gives the service that
        // screen's playlist again.
        first.restart();
        idle(0);
        assertSame(service.getPlaylist(), first.get().playlist);
    }

    @Test // rules: time format, an asset that cannot be opened
    public void timeAndUnopenableAsset() {
        // Negative times format as 0:00, and 3665000 ms is 1 h, 1 min, 5 s.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("1:01:05", TimeFormat.format(3665000));
        // An ASSET item in a folder named "none", which cannot be opened.
        service.setPlaylist(new Playlist("none", "none", asList(new AudioItem("Gone", "gone.wav", "", AudioType.ASSET)),
            ShuffleMode.SEQUENTIAL, RepeatMode.OFF));
        // Play with no item uses the service's playlist. The failure gives one ERROR and Stopped
        // as the only state, with no Preparing.
        send(service.getActionPlay(), null);
        assertEquals(asList("Could not play Gone"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(asList("Stopped"), sent("STATE_CHANGED", "STATE"));
    }
}
