/*
 * Relays AdMob interstitial callbacks to InterstitialManager and to the shared static state in
 * InterstitialHelperBase. A load failure drops the ad and reports the failure. Closing the ad
 * drops it and restores playback that was paused for the ad, resuming any pending audio item
 * through AudioService.
 */
package net.renravan.freequran;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
    final InterstitialManager helper;

    InterstitialAdListener(InterstitialManager manager) {
        this.helper = manager;
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        // onLoadFinished runs for both a failed and a successful load, before the failure is
        // handled.
        this.helper.onLoadFinished();
        this.helper.interstitialAd = null;
        this.helper.onLoadFailed();
    }

    @Override
    public final void onAdLoaded() {
        this.helper.onLoadFinished();
    }

    @Override
    public final void onAdClosed() {
        this.helper.interstitialAd = null;
        Context context = InterstitialHelperBase.pendingContext;
        // Playback is restored only when a context was saved and playback was paused for the ad.
        if (context != null && InterstitialHelperBase.pausedForAd) {
            InterstitialHelperBase.restorePlayback(context);
            if (InterstitialHelperBase.pendingAudioItem != null) {
                // The pending item goes to the service as an extra with the play-if-paused action.
                // It is then cleared, so it is sent at most once.
                Intent intent = new Intent("net.renravan.freequran.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("net.renravan.freequran.extra.AUDIO_ITEM", InterstitialHelperBase.pendingAudioItem);
                context.startService(intent);
                InterstitialHelperBase.pendingAudioItem = null;
            } else {
                // With no pending item, the interrupted flag is cleared instead.
                InterstitialHelperBase.playbackInterrupted = false;
            }
        }

        // The saved context is cleared on every close, whichever branch ran.
        InterstitialHelperBase.pendingContext = null;
        this.helper.onAdDismissed();
    }
}
