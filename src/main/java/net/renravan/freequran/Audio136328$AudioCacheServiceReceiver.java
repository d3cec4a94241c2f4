package net.renravan.freequran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from the audio cache service.
 * The broadcasts are not acted on here.
 */
public class Audio136328$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio136328 activity;

    /**
     * No broadcast changes any state or view.
     */
    @Override
    public void onReceive(
            Context context,
            Intent intent
        ) {
    }
}
