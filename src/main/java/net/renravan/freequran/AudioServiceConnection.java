/*
 * Once the audio service binds, stores it on Audio136328, refreshes the seek bar, and reconciles
 * the activity's playlist with the one the service holds. A service that already has a non-empty
 * playlist keeps it, and the activity adopts it only if the two match. Otherwise the activity's
 * playlist is pushed to the service. Controls are refreshed last, on every connect.
 */
package net.renravan.freequran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio136328 audio;

    AudioServiceConnection(Audio136328 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        LocalBinder localBinder = (LocalBinder) binder;
        this.audio.audioService = (AudioService) localBinder.getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        this.audio.onAudioServiceConnected();
        // If the service is already paused when the activity binds, the paused state is shown
        // straight away.
        if (this.audio.audioService.getState() == PlaybackState.Paused) {
            this.audio.showPausedState();
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (this.audio.playlist.matches(servicePlaylist)) {
                    // On a match, the service's instance replaces the activity's own, and it is
                    // also set on the adapter, so all three share one object. On a mismatch,
                    // neither side's playlist changes.
                    this.audio.playlist = servicePlaylist;
                    this.audio.audioService.preparePlaylist();
                    this.audio.audioService.setList(this.audio.getListView());
                    PlaylistListAdapter adapter = (PlaylistListAdapter) this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // When the service's playlist is missing or empty, the activity's playlist becomes
                // the service's.
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.preparePlaylist();
                this.audio.audioService.setList(this.audio.getListView());
            }

            // The pending scroll and highlight run only when the activity has a playlist, after
            // the playlists are settled.
            if (this.audio.pendingScrollToTrack) {
                this.audio.scrollToTrack();
                this.audio.highlightTrack();
            }
        }

        this.audio.updateControls();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the audioService field keeps its reference.
        this.audio.serviceBound = false;
    }
}
