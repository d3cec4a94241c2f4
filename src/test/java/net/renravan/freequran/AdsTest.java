/*
 * Robolectric tests of the interstitial and launch path. ActivityLauncher.launchByName starts a
 * screen by class name. When an interstitial is ready, the launch waits behind it, and if the ad
 * paused playback the service resumes it once the ad closes. A shadow of AdFallbackChain records
 * the lifecycle calls that reach its static hooks, and the last test drives the real chain's
 * index. Each test builds its own Host before any screen so the service binds resolve, and a
 * screen made by playing() is already playing row 0.
 */
package net.renravan.freequran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.Chain.class)
public class AdsTest {
    /**
     * Shared by the Chain shadow and Delegate; it is static, so reset() clears it before each
     * test.
     */
    static final List<String> calls = new ArrayList<>();

    @Implements(AdFallbackChain.class)
    public static class Chain {
        @Implementation
        protected static void onResumeAll(Activity activity) {
            calls.add("resume");
        }

        @Implementation
        protected static void onPauseAll(Activity activity) {
            calls.add("pause");
        }

        @Implementation
        protected static void onDestroyAll(Activity activity) {
            calls.add("destroy");
        }
    }

    /**
     * launchByName looks this class up by name. Each overload logs "run", and the Activity
     * overload also throws.
     */
    public static class Delegate {
        void runIntent(Activity activity) {
            calls.add("run");
            throw new IllegalStateException();
        }

        void runIntent(Audio136328 screen) {
            calls.add("run");
        }
    }

    /**
     * These statics keep their values from one test to the next, so every test starts with no
     * manager, no pending item and no remembered pause.
     */
    @Before
    public void reset() {
        ActivityHooks.interstitialManager = null;
        InterstitialHelperBase.pendingContext = null;
        InterstitialHelperBase.pausedForAd = false;
        InterstitialHelperBase.pendingAudioItem = null;
        InterstitialHelperBase.playbackInterrupted = false;
        calls.clear();
    }

    private static Audio136328 playing(Host host) {
        // simulateFill runs between create, which sets interstitialManager, and start, so the ad
        // is ready before the screen goes on. Without it, launchByName sees a null ad.
        ActivityController<Audio136328> controller = Robolectric.buildActivity(Audio136328.class).create();
        ActivityHooks.interstitialManager.interstitialAd.simulateFill();
        Audio136328 screen = controller.start().postCreate(null).resume().visible().get();
        ListView list = screen.getListView();
        // Waits for the four rows, then taps row 0 and waits until the bound service plays it.
        assertTrue(host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        list.performItemClick(null, 0, 0);
        assertTrue(host.pumpUntil(() -> screen.audioService != null && screen.audioService.isPlaying()));
        return screen;
    }

    private static void assertLaunched(Audio136328 screen) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio136328.class.getName(), started.getComponent().getClassName());
        // Masking keeps only the CLEAR_TOP bit, so any other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // A failed ad load, then launches by name, delegates and unknown classes.
    @Test
    public void launchByName() {
        Host host = new Host();
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        host.pump();
        // There is no simulateFill here, so after pumping the ad is null and each launch goes
        // ahead at once.
        assertNull(ActivityHooks.interstitialManager.interstitialAd);
        ActivityLauncher.launchByName(screen, "Audio136328", "Player");
        assertLaunched(screen);
        calls.clear();
        ActivityLauncher.launchByName(screen, "AdsTest$Delegate", "Delegate");
        // Two entries are expected, and the test goes on to the next line, so the
        // IllegalStateException from the Activity overload never leaves launchByName.
        assertEquals(Arrays.asList("run", "run"), calls);
        ActivityLauncher.launchByName(screen, "NoSuchScreen", "None");
        // An unknown class name starts nothing and throws nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // A ready interstitial holds the launch and resumes the playback it paused.
    @Test
    public void interstitialAroundLaunch() {
        Host host = new Host();
        Audio136328 screen = playing(host);
        InterstitialAd ad = ActivityHooks.interstitialManager.interstitialAd;
        ActivityLauncher.launchByName(screen, "Audio136328", "Player");
        // The launch is held while the ad is up, and playback is paused for it.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(host.pumpUntil(() -> screen.audioService.getState() == PlaybackState.Paused));
        ad.getAdListener().onAdClosed();
        assertLaunched(screen);
        // peek leaves the intent queued, so the pumpUntil below still hands it to AudioService and
        // playback restarts.
        Intent resume = shadowOf(host.app).peekNextStartedService();
        assertEquals("net.renravan.freequran.audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertTrue(AudioItem.isSame(screen.audioService.getCurrentItem(),
            resume.getParcelableExtra("net.renravan.freequran.extra.AUDIO_ITEM")));
        assertTrue(host.pumpUntil(() -> screen.audioService.isPlaying()));
    }

    // An interstitial that paused nothing resumes nothing.
    @Test
    public void interstitialThatPausedNothing() {
        Host host = new Host();
        Audio136328 screen = playing(host);
        // The user pauses first, so the ad has no pause of its own to undo.
        screen.findViewById(R.id.pause).performClick();
        assertTrue(host.pumpUntil(() -> screen.audioService.getState() == PlaybackState.Paused));
        ActivityLauncher.launchByName(screen, "Audio136328", "Player");
        ActivityHooks.interstitialManager.interstitialAd.getAdListener().onAdClosed();
        assertLaunched(screen);
        // No PLAY_IF_PAUSED is sent, and after pumping the track is still paused.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.pump();
        assertEquals(PlaybackState.Paused, screen.audioService.getState());
    }

    // The lifecycle reaches the fallback chain; the chain's index moves and resets.
    @Test
    public void fallbackChain() {
        Host host = new Host();
        ActivityController<Audio136328> controller = Robolectric.buildActivity(Audio136328.class).setup();
        // setup yields resume, and pause and destroy yield the other two; stop adds nothing, as
        // the exact list shows.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("resume", "pause", "destroy"), calls);
        AdFallbackChain chain = new AdFallbackChain();
        // Read by reflection; the field is static, so the test counts from whatever value earlier
        // use left there.
        int start = ReflectionHelpers.getStaticField(AdFallbackChain.class, "currentFallbackIndex");
        View view = new View(host.app);
        chain.showNextFallbackNetwork(controller.get(), view);
        // A null view leaves the index where it was, so three calls move it by only two.
        chain.showNextFallbackNetwork(controller.get(), null);
        chain.showNextFallbackNetwork(controller.get(), view);
        assertEquals(start + 2, (int) ReflectionHelpers.getStaticField(AdFallbackChain.class, "currentFallbackIndex"));
        chain.resetFallbackIndex();
        chain.showNextFallbackNetwork(controller.get(), view);
        // After resetFallbackIndex, a single call leaves the index at 1.
        assertEquals(1, (int) ReflectionHelpers.getStaticField(AdFallbackChain.class, "currentFallbackIndex"));
    }
}
