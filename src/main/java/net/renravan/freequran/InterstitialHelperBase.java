package net.renravan.freequran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Playback around an interstitial: what an ad paused, kept so InterstitialAdListener.onAdClosed
 * can resume it. The state is static, as only one interstitial shows at a time.
 */
abstract class InterstitialHelperBase {
    /** Application context to resume playback with; set only when an ad paused playback. */
    static Context pendingContext;
    /** True while playback is paused for an ad. */
    static boolean pausedForAd;
    /** The item that was playing when the ad paused it. */
    static AudioItem pendingAudioItem;
    /** True when an ad interrupted playback that has not been taken up again. */
    static boolean playbackInterrupted;

    /**
     * Called before an interstitial shows: when the activity is the player screen and its service
     * is playing, records what plays and pauses it. Otherwise nothing is recorded.
     */
    static void pausePlayback(Activity activity) {
        if (activity instanceof Audio136328) {
            AudioService audioService = ((Audio136328) activity).audioService;
            if (audioService != null && audioService.isPlaying()) {
                Context context = activity.getApplicationContext();
                pendingContext = context;
                pausedForAd = true;
                pendingAudioItem = audioService.getCurrentItem();
                playbackInterrupted = true;
                context.startService(
                    new Intent(audioService.getActionPause(), null, context, AudioService.class)
                );
            }
        }
    }

    /**
     * Called when the ad that paused playback closes: playback is no longer paused for an ad.
     * The item and context stay for the caller, which resumes with them and then clears them.
     */
    static void restorePlayback(Context context) {
        pausedForAd = false;
        playbackInterrupted = false;
    }
}
