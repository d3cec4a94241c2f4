/*
 * Connects Audio136328 to its cache service. On connect, it stores the service taken from the
 * local binder, marks it bound and selects the cache file. On disconnect, it clears the flag and
 * notifies the activity.
 */
package net.renravan.freequran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio136328 audio;

    AudioCacheServiceConnection(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast expects the service to return a LocalBinder. Any other binder type would throw
        // ClassCastException here.
        LocalBinder localBinder = (LocalBinder) binder;
        this.audio.audioCacheService = (AudioCacheService) localBinder.getService();
        this.audio.cacheServiceBound = true;
        // selectAudio is called only after the field and the flag are set, so the activity already
        // sees a bound service.
        this.audio.audioCacheService.selectAudio("Audio136328_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.cacheServiceBound = false;
        this.audio.onCacheServiceLost();
    }
}
