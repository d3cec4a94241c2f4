package net.renravan.freequran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from SetRingtoneService.
 * The results are not shown to the user.
 */
public class Audio136328$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio136328 activity;

    /**
     * Simple constructor.
     *
     * @param activity parent activity reference
     */
    public Audio136328$SetRingtoneReceiver(
        Audio136328 activity
    ) {
        super();
        this.activity = activity;
    }

    /**
     * Both RINGTONE_SET and ERROR arrive here, but neither changes any state or view, so nothing
     * confirms the result to the user.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
