/*
 * Keeps the player activity's views in step with what the audio service broadcasts. Each broadcast
 * passes one gate first: it is ignored unless isPlayingPlaylist says the service plays a playlist
 * matching the activity's own. After that, the action string picks one of three updates. State
 * changes set the play and pause buttons, the time blinking, the seek bar and the title. Position
 * changes move the seek bar and the time label. Now-playing text and error messages replace the
 * title through setTrackTitle, which also records the text in statusText.
 */
package net.renravan.freequran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handle broadcasted transitions and state changes
 * from the AudioService.  Updates views to reflect
 * any state change.
 */
public class Audio136328$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The receiver reads and writes this activity's package-private fields directly (audioService,
     * seekBar, statusText), so it is useful only while that activity has it registered between
     * onStart and onStop.
     */
    final Audio136328 activity;

    /**
     * Simple constructor.
     *
     * @param activity parent activity reference
     */
    public Audio136328$AudioServiceReceiver(Audio136328 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Grab action from broadcasted message and trigger
     * updates accordingly, only while the service plays
     * this activity's playlist.
     *
     * @param context ignored
     * @param intent action interpreted here
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action =
            intent.getAction();
        // Broadcasts are dropped when the service is playing some other playlist, so another
        // playlist's progress or title never shows on this screen.
        if (activity.isPlayingPlaylist()) {
            if (
                "net.renravan.freequran.broadcast.STATE_CHANGED"
                    .equals(action)
            ) {

                String state =
                        intent
                        .getStringExtra(
                            "net.renravan.freequran.extra.STATE"
                        );

                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // on null or unknown names. Preparing and Playing show the pause button and stop
                // the blinking. Paused shows the play button and blinks the time. Stopped resets
                // the progress.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(
                                activity.audioService.getNowPlayingText()
                            );
                        }
                        // Passing true shows the pause button here, because updatePlaybackButtons
                        // also requires isPlayingPlaylist, which the gate above has already
                        // confirmed.
                        activity.updatePlaybackButtons(true);
                        activity.stopBlinking();
                        // seekBar can be null after onStop clears it, so the bar is only reset
                        // when present, while the time label re-finds its own view.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // reset progress view
                        activity.resetSeekBar();
                        activity.updatePlaybackButtons(false);
                        activity.stopBlinking();
                        // The title is cleared only when it is not already the no-track text, so a
                        // screen that says no track keeps saying it after a stop.
                        if (
                            activity.statusText != null
                            &&
                            !activity.statusText.equals(
                                activity.getString(R.string.no_track)
                            )
                        ) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlaybackButtons(true);
                        activity.stopBlinking();
                        break;

                    case Paused:
                        activity.updatePlaybackButtons(false);
                        activity.startBlinking();
                        break;

                    default:
                        break;
                }

                // This runs after every state change, whatever the state, so the list rows redraw
                // their marks for the current and playing track.
                BaseAdapter adapter =
                    (BaseAdapter)
                    activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if (
                "net.renravan.freequran.broadcast.POSITION_CHANGED"
                    .equals(action)
            ) {
                if (activity.seekBar != null) {
                    // A missing extra counts as position 0. The value goes unchanged to the seek
                    // bar, whose max updateSeekBar took from getDuration, and TimeFormat renders
                    // the same number for the time label.
                    int currentPosition =
                        intent.getIntExtra(
                            "net.renravan.freequran.extra.SEEK_POSITION",
                            0
                        );
                    activity
                    .seekBar
                    .setProgress(
                        currentPosition
                    );
                    activity.setCurrentTime(
                        TimeFormat.format(
                            currentPosition
                        )
                    );
                }
            }
            else if (
                "net.renravan.freequran.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)
            ) {

                String nowPlaying =
                    intent.getStringExtra(
                        "net.renravan.freequran.extra.NOW_PLAYING_TEXT"
                    );
                // For example, with text "X" while the service is stopped and the title showing
                // "Y", the title becomes empty. Null or empty text always shows the no-track
                // string instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // clear text when stopped
                    if (
                        activity.audioService != null
                        && activity.audioService.getState() == PlaybackState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(
                            activity.getString(R.string.no_track)
                        )
                    ) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlaying);
            }
            else if (
                !"net.renravan.freequran.broadcast.TRACK_CHANGED".equals(action)
                &&
                "net.renravan.freequran.broadcast.ERROR".equals(action)
            ) {

                // TRACK_CHANGED is excluded by the condition above and gets no handling, so only
                // ERROR reaches this branch. A null message leaves the title unchanged.
                String errorMessage =
                        intent
                                .getStringExtra(
                                        "net.renravan.freequran.extra.ERROR_MESSAGE"
                                );

                if (
                        errorMessage
                                !=
                                null
                ) {
                    activity
                            .setTrackTitle(
                                    errorMessage
                            );
                }
            }
        }
    }
}
