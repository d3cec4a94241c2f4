/*
 * Reacts to the playlist manager's broadcasts by installing the playlist it loaded or expanded
 * into the activity. The manager hands the playlist over through the static
 * Audio136328_PlaylistManager.getPlaylist, not through the intent. The receiver then re-applies
 * the shuffle and repeat modes saved in preferences, syncs the playlist to the audio service,
 * redraws the list and mode icons, and replaces the service's playlist when that is allowed. If no
 * playlist could be loaded, it asks the activity to expand one. Errors from expanding, and the end
 * of an expansion, take down the action-bar progress spinner.
 */
package net.renravan.freequran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcasted messages from the playlist manager
 * service: playlist loaded, expanded and errors.
 */
public class Audio136328$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * The activity whose playlist, list and service fields the receiver replaces; it is set once
     * at construction.
     */
    final Audio136328 activity;

    public Audio136328$PlaylistManagerReceiver(
        Audio136328 activity
    ) {
        super();
        this.activity = activity;
    }

    /**
     * Handle received playlist manager messages.
     *
     * @param context ignored
     * @param intent the broadcast
     */
    @Override
    public void onReceive(
            Context context,
            Intent intent
        ) {
        // Starts true and is cleared by the checks below when the service must not be handed this
        // playlist.
        boolean updateService = true;
        String action =
            intent.getAction();

        if (
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(
                        action
                    )
        )
        {
            // The check runs before activity.playlist is replaced, so it compares against the old
            // playlist. The service is left alone when it is absent, or when it holds a playlist
            // that doesn't match the one this screen had, for example one started from another
            // screen.
            if (
                activity.audioService == null
                ||
                activity.audioService.getPlaylist() != null
                && !activity.audioService.getPlaylist().matches(activity.playlist)
            ) {
                updateService = false;
            }

            // The modes are read from preferences first, because the playlist coming from the
            // manager carries whatever modes it was saved with.
            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();

            Playlist loaded = Audio136328_PlaylistManager.getPlaylist();

            // A null result leaves the current playlist, list and service untouched.
            if (loaded != null)
            {
                activity.playlist = loaded;
                // use current playlist setting rather than
                // playlist manager version
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                // syncServicePlaylist carries the service's current track over into the new
                // playlist and copies its playback state when the two playlists match. It leaves
                // the service alone when they don't.
                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());

                activity.updateModeIcons();

                // Saves the reloaded playlist straight back through the manager, now carrying the
                // current shuffle and repeat modes.
                activity.savePlaylist();

                // The playlist is applied here only when the check at the top passed, so a service
                // playing another playlist keeps it.
                if (updateService) {
                    // replace playlist at service
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }

                activity.updateSeekBar();

                // Re-arms the blinking time for a paused track, since the fresh list and seek bar
                // gave no other sign that playback is paused.
                if (
                        activity.audioService != null
                        &&
                        activity.isPlayingPlaylist()
                        &&
                        activity.audioService.getState() == PlaybackState.Paused
                ) {
                    activity.startBlinking();
                }
            }
        }
        else if (
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(
                        action
                )
            )
        {
            // expand the playlist and generate a new one
            activity.expandPlaylist();
        }
        else if (
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(
                        action
                )
            )
        {
            // This repeats the loaded case, minus savePlaylist and the seek bar update.
            // expandPlaylist already asks the manager to save after expanding.
            if (
                activity.audioService == null
                ||
                activity.audioService.getPlaylist() != null
                && !activity.audioService.getPlaylist().matches(activity.playlist)
            ) {
                updateService = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();

            Playlist expanded = Audio136328_PlaylistManager.getPlaylist();

            if (expanded != null)
            {
                activity.playlist = expanded;
                // use current playlist setting rather than
                // playlist manager version
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());

                activity.updateModeIcons();

                if (updateService) {
                    // replace playlist at service
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            // The spinner comes down even when no expanded playlist came back, so a failed
            // expansion never leaves it spinning.
            activity.hideRefreshProgress();
        }
        else if (
                !"net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                &&
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.ERROR"
                .equals(action)
            )
        {
            // reset expand related menu items
            String errorType =
                intent
                    .getStringExtra(
                        "net.renravan.freequran.PlaylistManager.extra.STATUS"
                    );

            // Without a STATUS extra the error is ignored. With one, Enum.valueOf requires it to
            // name a PlaylistStatus constant.
            if (errorType != null) {

                PlaylistStatus error =
                    PlaylistStatus
                        .valueOf(
                            errorType
                        );

                switch (error) {

                    // Only an expansion error changes the screen, by removing the refresh spinner
                    // that expandPlaylist showed. Other errors leave everything as it is.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default :
                        break;
                }
            }
        }
    }

}
