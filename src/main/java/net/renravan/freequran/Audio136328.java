/*
 * Shows one fixed playlist as a list with playback controls and turns taps into intents for
 * AudioService. AudioService and the playlist manager report back through broadcasts that the
 * receiver classes handle. The playlist either comes straight from PlaylistBuilder or is loaded or
 * expanded by Audio136328_PlaylistManager, which hands it over statically once its broadcast
 * arrives. The activity field playlist and the service's own playlist are kept in step by
 * syncServicePlaylist, setPlaylist and applyPlaylist, and isPlayingPlaylist gates most updates on
 * whether they match. Views are looked up lazily into fields that onStop clears, so the setters
 * find them again after a restart. Track info takes two dialogs: dialog 3 starts a metadata task,
 * and dialog 2 shows the trackInfo fields that are filled from its result.
 */
package net.renravan.freequran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists this playlist and drives playback through AudioService with play, pause,
 * prev, next, shuffle and repeat controls. It binds AudioService and registers its three broadcast
 * receivers in onStart, then releases them in onStop. Shuffle and repeat modes are persisted in
 * the shared "net.renravan.freequran.AudioActivity" preferences, while list scroll and playback
 * state go to the activity's own preferences.
 */
public class Audio136328 extends SherlockListActivity implements View.OnClickListener {

    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance shares one styler; onCreate asks it for the "classic" style to
     * apply to the action bar.
     */
    private static ActionBarStyler sStyler = new ActionBarStyler();
    private Audio136328$PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistRetriever playlistRetriever;
    private View trackInfoView;
    /**
     * The vertical scroll of the track info dialog. onSaveInstanceState records it and onCreate
     * reads it back, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * These five strings fill the sections of dialog 2. onPrepareDialog hides any section whose
     * string is null or empty, and all of them survive recreation through the instance-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Context menu group 6 sets it before showDialog(3),
     * showTrackInfo clears it, and onCreate treats a saved one as showing a track.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or stream-info task. onDestroy cancels it, and it is cleared whenever a
     * result or failure arrives.
     */
    Cancellable trackInfoTask;
    /**
     * Tags read for the track info dialog; updateTrackViews moves them into the trackInfo fields.
     */
    AudioMetadata trackInfoMetadata;
    /**
     * Volatile because the value is shared between threads. isNewTrackInfo compares against it to
     * decide whether a stream must be queried again, and it is saved under the key "LastBad7Html".
     */
    volatile String lastStreamInfoUri;
    /**
     * Decides whether the playlist goes through the manager (load, expand and save on stop and
     * restart) or is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * A one-shot request that refreshListView acts on and then clears; onCreate resets it to
     * false.
     */
    boolean pendingScrollToTrack;
    private boolean retainingInstance;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and dropped.
     */
    private Parcelable listState;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when that item was removed,
     * so the progress calls below check for it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request that arrived before the menu existed; onCreateOptionsMenu replays
     * it through showProgressOnRefresh.
     */
    private boolean showProgressOnRefresh;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
     */
    private boolean needsRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indices, and subtracted again in
     * scrollToTrack; it starts at 0.
     */
    private int headerOffset;
    Playlist playlist;
    PendingTrackTask pendingTask;
    SeekBar seekBar;
    TextView currentTimeView; // time for current song
    private TextView totalTimeView; // time for total duration
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A copy of the text last passed to setTrackTitle. Receivers compare it with the no-track
     * string, and it is saved as "StatusText" so the title survives recreation.
     */
    String statusText;
    /**
     * The bound playback service. It is null before connection and after onDestroy, so callers
     * check it first or go through isPlayingPlaylist.
     */
    AudioService audioService;
    private Audio136328$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Audio136328$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not yet looked up; onCreate fills it from ThemeUtil.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * serviceBinding is set while a bindService call is pending, so that onStart does not bind a
     * second time. onAudioServiceConnected and onStop clear it.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both adding the context menu entries and acting on them. They all start
     * true and nothing shown changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    boolean currentTimeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection playbackConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
    /**
     * startBlinking and stopBlinking drive this ticker through its handler, runnable, running flag
     * and delayMillis. The running flag keeps a second start from posting twice.
     */
    BlinkTicker progressTicker = new BlinkTicker(new ToggleVisibilityRunnable(this));
    /**
     * updateSeekBar posts this one second later whenever the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * Builds the share text as title, then an optional parenthesised artist, album and year joined
     * by ", ", then the URI when the track allows it. For example, title "A", artist "B", album
     * "C", no year, gives "A (B, C)". A track with no title uses its URI alone. The result is
     * always wrapped by the listening_to string, and a null track wraps an empty label.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackLabel = "";

        if (track != null) {

            trackLabel = track.getTitle();

            if (trackLabel != null && trackLabel.length() > 0) {

                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only if at least one of the three parts is non-empty, so
                // a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {

                    trackLabel += " (";

                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackLabel += album;
                            if (hasYear) {
                                trackLabel += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackLabel += year;
                            }
                        }
                    }

                    trackLabel += ")";

                }

                // For a titled track the URI is appended after a space only when shareWithUrl
                // allows it.
                if (track.shareWithUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += track.getUri();
                }
            }
            else {
                // An untitled track falls back to its URI, and to an empty label when the URI is
                // null or empty.
                String url = track.getUri();
                trackLabel = url != null && url.length() > 0 ? track.getUri() : "";
            }
        }

        return getString(
            R.string.listening_to,
            trackLabel
        );

    }

    /**
     * Checks the preconditions in order before starting SetRingtoneService: external storage is
     * mounted, a playlist exists, the position is a valid index, the track is not a live stream,
     * and a ringtone is asked for only on a device with telephony. Each failure shows its own long
     * toast. On success the item, the playlist folder and the ringtone type go to the service as
     * extras, and its result comes back to SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // An out-of-range position becomes null here, so it is reported as an unreadable
                // selection rather than throwing.
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {

                    // A live stream has no file to copy, so it is refused with a message naming
                    // the requested type.
                    if (selectedItem.getType().isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // This branch is reached for ringtones only, on devices where hasTelephony
                        // is false. Notification and alarm sounds still go ahead.
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {

                        // The folder goes along with the item, presumably so the service can
                        // locate an item given by a relative URI.
                        Intent setRingtoneService = new Intent(
                            this,
                            SetRingtoneService.class
                        );
                        setRingtoneService.putExtra(
                            "net.renravan.freequran.SetRingtoneService.AUDIO_ITEM",
                            selectedItem
                        );
                        setRingtoneService.putExtra(
                            "net.renravan.freequran.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder()
                        );
                        setRingtoneService.putExtra(
                            "net.renravan.freequran.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                        );

                        startService(setRingtoneService);
                    }

                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }

            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)
                ),
                Toast.LENGTH_LONG
            ).show();
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit travels
     * with the request: onCreate passes 0 while track info is showing and one day otherwise, and
     * onRestart passes one day. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "net.renravan.freequran.Audio136328.PlaylistManager.action.LOAD",
            null,
            this,
            Audio136328_PlaylistManager.class
        );
        intent.putExtra(
            "net.renravan.freequran.PlaylistManager.extra.FILENAME",
            "Audio136328_playlist.json"
        );
        intent.putExtra(
            "net.renravan.freequran.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds
        );
        startService(intent);
    }

    /**
     * Puts the current playlist into the list. It creates the adapter the first time and swaps the
     * playlist into the existing one afterwards. It then restores the scroll saved by
     * savePlaybackState and honours a pending scroll-to-track request. A null list view does
     * nothing.
     */
    void refreshListView(ListView listView) {

        if (listView != null) {

            // Only the first call creates a PlaylistListAdapter. Later calls reuse it so the list
            // keeps its adapter across reloads.
            if (getListAdapter() == null) {

                setListAdapter(
                    new PlaylistListAdapter(this, playlist)
                );

            }
            else {
                PlaylistListAdapter adapter = (PlaylistListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(
                    "listIndex",
                    0
                );
                int listTop = prefs.getInt(
                    "listTop",
                    0
                );
                // The keys listIndex and listTop default to 0, so with nothing saved the list
                // starts at the top.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // This runs only when a playlist and a service both exist. It starts track 0 if the
            // service is waiting to play, or if it is idle and holds a different playlist, and the
            // flag is cleared either way so it acts at most once.
            if (pendingScrollToTrack && playlist != null && audioService != null) {
                boolean inPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isWaitingToPlay() || (audioService.isIdle() && !inPlaylist)) {
                    playTrackAt(0);
                }
                pendingScrollToTrack = false;
            }

        }
    }

    /**
     * Stores the track info shown in the track info dialog.
     *
     * @param item the track
     * @param info stream metadata, or none
     */
    void setTrackInfo(AudioItem item, ItemCallback info) {
        // Without usable stream info, the dialog shows just the item title and an empty stream
        // section. The comparison is by identity with the shared empty callback.
        if (info != null && info != ItemCallback.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is shown below the item title after a blank line. For
            // example, item "R" and song "S" give "R", newline, newline, "S".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Builds five lines of stream statistics. Any non-zero status counts as online.
            // Listener counts and bitrate are formatted through their string resources.
            trackInfoShoutcast = new StringBuilder()
                .append(
                    info.getStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)
                )
                .append(newline)
                .append(
                    getString(
                        R.string.metadata_current_listeners,
                        Integer.valueOf(info.getCurrentListeners()),
                        Integer.valueOf(info.getUniqueListeners())
                    )
                )
                .append(newline)
                .append(
                    getString(
                        R.string.metadata_peak_listeners,
                        Integer.valueOf(info.getPeakListeners())
                    )
                )
                .append(newline)
                .append(
                    getString(
                        R.string.metadata_max_listeners,
                        Integer.valueOf(info.getMaxListeners())
                    )
                )
                .append(newline)
                .append(
                    getString(
                        R.string.metadata_bitrate,
                        Integer.valueOf(info.getBitrate())
                    )
                )
                .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year start empty here. updateTrackViews fills them later from
        // trackInfoMetadata when tags are found.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Shows the track info for the item on the UI thread.
     *
     * @param item the track
     * @param callback the metadata result
     */
    void showTrackInfo(AudioItem item, ItemCallback callback) {

        // The task and pending item are cleared first, so that a rotation from this point on
        // doesn't restart the fetch. onSaveInstanceState stores pendingTrackItem only while it is
        // non-null.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            // The dialog is shown from the UI thread by the posted runnable, since this method can
            // be reached from a task callback.
            uiHandler.post(new ShowTrackRunnable(this, item, callback));
        }

    }

    private void updateShuffleIcon(ShuffleMode shuffle) {
        ImageView shuffleIndicator = (ImageView) findViewById(
            R.id.indicator_shuffle
        );
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE, including values added later, shows the off icon.
            switch (shuffle) {
            case SHUFFLE :
                shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on
                    )
                );
                break;
            case SEQUENTIAL :
            default :
                shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off
                    )
                );
                break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and shuffles it. The service's playlist also gets
     * the mode, and it is shuffled too unless it already has the same order as the activity's.
     * After that the icon is updated, PLAYLIST_MODE is saved in the shared preferences, and any
     * non-empty message is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffle);
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = audioService != null ? audioService.getPlaylist() : null;
        if (service != null) {
            service.setShuffleMode(shuffle);
            // When the service holds this same playlist, or one already in the same order, it is
            // not reshuffled, so both views agree on the track order. With no activity playlist
            // the service always shuffles.
            if (
                shuffle == ShuffleMode.SHUFFLE
                &&
                (playlist != null ? !service.hasSameOrder(playlist) : true)
            ) {
                service.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        // getShuffleMode reads this key back, so the choice carries over to new playlists and
        // later launches.
        SharedPreferences settings = getSharedPreferences(
            "net.renravan.freequran.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    shuffle.name()
                );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(
            R.id.indicator_repeat
        );
        if (repeatIndicator != null) {
            switch (repeat) {
            case OFF :
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off
                    )
                );
                break;
            case ONE_TRACK :
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one
                    )
                );
                break;
            case ALL_TRACKS :
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all
                    )
                );
                break;
            default :
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off
                    )
                );
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, then updates the icon,
     * saves REPEAT_MODE in the shared preferences, and toasts any non-empty message.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        updateRepeatIcon(repeat);
        SharedPreferences settings = getSharedPreferences(
            "net.renravan.freequran.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    repeat.name()
                );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when the service is playing and isPlayingPlaylist holds. In
     * every other case the play button shows, including when the service plays another playlist.
     * The two buttons are always set to opposite visibility.
     */
    void updatePlaybackButtons(boolean isPlaying) {
        boolean enablePlay = false;
        if (isPlaying) {
            enablePlay = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last stream queried. A null URI therefore
     * never triggers a new stream query.
     */
    boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastStreamInfoUri);
    }

    /**
     * Whether a cached copy of the track exists.
     */
    boolean isCached(String uri) {
        // Asks the cache service for the file path and checks that the file exists. Without a
        // bound cache service, or with a null or empty URI, the answer is false.
        return audioCacheService != null
            && uri != null
            && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes trackIndex current, hands the whole playlist to the service with auto-play off, and
     * starts it with a play intent carrying TRACK_INDEX. The first tap also binds the service.
     * Later taps only refresh the seek bar.
     */
    void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is taken from the list adapter, so trackIndex is an adapter position; the
        // playlist's current index was set to the same number just above.
        AudioItem track = (AudioItem) getListAdapter().getItem(trackIndex);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.applyPlaylist();
            // Auto-play is turned off here because the play intent, not the playlist hand-over, is
            // what starts this track.
            audioService.setAutoPlay(false);
            Intent startPlaybackIntent = new Intent(
                audioService.getActionPlay(),
                null,
                this,
                audioService.getClass()
            );
            startPlaybackIntent.putExtra(
                "net.renravan.freequran.extra.TRACK_INDEX",
                trackIndex
            );
            startService(startPlaybackIntent);

            // Clearing the cached view makes updateSeekBar take the title from the service again,
            // since it calls setTrackTitle only while trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                // The same play intent is used for binding, and serviceBinding keeps onStart from
                // binding again while this bind is pending.
                serviceBinding = true;
                bindService(
                    startPlaybackIntent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE
                );
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * One Toast is created and reused, its text replaced on each call. Null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service,
     * keeping the service's current track where possible.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track. The service
        // keeps its current playlist, and this method returns without changes, when that playlist
        // is neither identical to the activity's nor a match for the new one. With no service
        // playlist the new one is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist is identical to the activity's, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item being
                    // played. Otherwise the current item is looked up in the new playlist, first
                    // as an item and then by its URI. A missing item leaves -1, and the new
                    // playlist's own current index is then not changed.
                    if (
                        index == -1
                        ||
                        !AudioItem.isSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()
                        )
                    ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // if not found, try by uri
                                index = newPlaylist.indexOf(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new playlist, leaves its own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so that the new playlist reports the same playing,
                // paused or stopped state that it replaces.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.applyPlaylist();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value. startSetRingtone calls it only with these
     * three.
     */
    private String getTypeLabel(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default :
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTotalTime(String text) {
        // The view is found on the first call and cached. onStop doesn't clear totalTimeView, so
        // this lookup normally happens once.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    final void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    final void expandPlaylist() {
        // Builds the source playlist from the asset folder with the saved modes and parks it in
        // the manager's static slot. The manager is then asked to expand it from the four track
        // resource arrays and to save the result to the playlist file. The result returns as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
            "net.renravan.freequran.Audio136328.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio136328_PlaylistManager.class
        );
        Playlist source = new PlaylistBuilder(this)
            .setPath("Audio136328/playlist_597391_584610_136328")
            .setSourceType(AudioSourceType.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName())
            .build();
        if (source != null) {
            // The playlist is stored statically before the intent is sent, because the manager
            // takes its source from that slot and not from the extras.
            Audio136328_PlaylistManager.setPlaylist(source);
            intent.putExtra(
                "net.renravan.freequran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio136328_track_files
            );
            intent.putExtra(
                "net.renravan.freequran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio136328_track_titles
            );
            intent.putExtra(
                "net.renravan.freequran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio136328_track_descriptions
            );
            intent.putExtra(
                "net.renravan.freequran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio136328_track_types
            );
            intent.putExtra(
                "net.renravan.freequran.PlaylistManager.extra.FILENAME",
                "Audio136328_playlist.json"
            );
            intent.putExtra(
                "net.renravan.freequran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
            );
            startService(intent);
            // The spinner is set to show now, or remembered for onCreateOptionsMenu if the menu
            // doesn't exist yet. The receiver removes it when the expansion ends.
            showRefreshProgress();
        }
        else {
            // If the builder returns null, the user is told and the list is refreshed with
            // whatever playlist is already present.
            Toast.makeText(
                this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG
            ).show();
            refreshListView(getListView());
        }
    }

    final void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the receivers' comparisons and
        // the saved state still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. Enum.valueOf never returns
     * null; it throws on an unknown name. The fallback through the playlist, the service and OFF
     * is therefore used only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences settings = getSharedPreferences(
            "net.renravan.freequran.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (settings != null) {
            repeat = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Mirrors getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. The fallback chain runs
     * only without a preferences object.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences settings = getSharedPreferences(
            "net.renravan.freequran.AudioActivity",
            Context.MODE_PRIVATE
        );
        if (settings != null) {
            shuffle = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Saves where the list is scrolled as the first visible position plus the pixel top of its
     * first child, for example index 12 with top -30. Without the pixel offset, restoring would
     * snap to a row boundary. The playlist's playback state and current index are saved too when
     * there is a playlist.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // An empty list has no child at index 0, so the offset falls back to 0.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Whether the audio service is playing this activity's playlist.
     */
    final boolean isPlayingPlaylist() {
        // True only when a service is bound, a playlist is loaded, and the two playlists match.
        // This is the gate for most of the progress and button updates.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    void stopBlinking() {
        // Removes any pending blink tick, marks the ticker stopped, and forces the time visible,
        // since the blink may have ended with the time hidden. This does nothing until the time
        // view has been looked up.
        if (progressTicker != null && currentTimeView != null) {
            BlinkTicker ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.runnable);
            ticker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is still treated as having telephony. Only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text from the service when it has a prepared track. That is its now-playing
     * text unless it equals the no-track string, plus the track URI when sharing it is allowed.
     * With no prepared service, the playlist's current track is labelled by buildTrackLabel. If
     * nothing produced text, the app title fills the listening_to string.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (
                nowPlaying != null
                && nowPlaying.length() > 0
                && !nowPlaying.equals(getString(R.string.no_track))
            ) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shareWithUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Here the text comes from the playlist alone, since the service either doesn't exist
            // or has nothing prepared.
            text = buildTrackLabel(playlist.getCurrentItem());
        }
        // Falls back to the app title for the current theme, so the share text is never empty.
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, ThemeUtil.getAppTitle(this, themeId))
            : text;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    private void showRefreshProgress() {
        // The action view replaces the refresh icon with the indeterminate progress layout. The
        // deferred flag is cleared because the request has now been honoured.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressOnRefresh = false;
        }
        else {
            // the menu is not ready yet, start when it is
            showProgressOnRefresh = true;
        }
    }

    /**
     * Zeroes the bar and the time label together, so the two never show different positions. It is
     * used when playback stops.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        showProgressOnRefresh = false;
    }

    final void updateSeekBar() {
        // The bar is looked up on every call because onStop nulls the field. When the service is
        // playing another playlist, or isn't bound, the bar is disabled so it can't be dragged.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's max is the service's duration, and POSITION_CHANGED broadcasts
                    // send positions in the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while the view is uncached, which
                    // playTrackAt and onStop bring about by nulling trackTitleView.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00. A duration of -1 likewise shows a total
                    // of 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The progress runnable is posted one second ahead only while playing, so
                        // a paused track's bar stays still.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlaybackButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends the activity's playlist to the manager's static slot and asks it to write the playlist
     * file. setPlaylist must come before startService, because the manager reads the slot when it
     * handles the request.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
            "net.renravan.freequran.Audio136328.PlaylistManager.action.SAVE",
            null,
            this,
            Audio136328_PlaylistManager.class
        );
        intent.putExtra(
            "net.renravan.freequran.PlaylistManager.extra.FILENAME",
            "Audio136328_playlist.json"
        );
        Audio136328_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the current time, if not already blinking.
     */
    void startBlinking() {
        // Posts the first tick after the ticker's delay. The running flag keeps a repeated call
        // from queuing a second chain of ticks.
        if (progressTicker != null) {
            BlinkTicker ticker = progressTicker;
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.runnable, ticker.delayMillis);
                ticker.running = true;
            }
        }
    }

    /**
     * Both icons come from the modes saved in preferences, not from the playlist, so they show
     * what the next playlist will use.
     */
    void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    void onAudioServiceConnected() {
        serviceBinding = false;
    }

    /**
     * The paused look: play button visible and the time label blinking.
     */
    void showPausedState() {
        updatePlaybackButtons(false);
        startBlinking();
    }

    /**
     * Scrolls the list to the playlist's current track.
     */
    void scrollToTrack() {
        // The list selection is the playlist index minus headerOffset. Invalid or unset indices
        // leave the list where it is.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            getListView().setSelection(playlist.getCurrentIndex() - headerOffset);
        }
    }

    /**
     * Redraws the rows, which mark the current track.
     */
    void highlightTrack() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    void updateControls() {
        updateModeIcons();
        updatePlaybackButtons(audioService != null && audioService.isPlaying());
    }

    void onCacheServiceLost() {
        audioCacheService = null;
    }

    /**
     * Shows the tags read for the track info dialog, once.
     */
    void updateTrackViews() {
        // The tags are consumed once: they are copied into the dialog fields, then the metadata is
        // dropped so a later call doesn't overwrite edited fields.
        if (trackInfoMetadata != null) {
            trackInfoArtist = trackInfoMetadata.getArtist();
            trackInfoAlbum = trackInfoMetadata.getAlbum();
            trackInfoYear = trackInfoMetadata.getYear();
            trackInfoMetadata = null;
        }
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hooks see the back press before the activity starts finishing.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Playback controls button listener.
     * Playback events are forwarded to AudioService.
     */
    @Override
    public void onClick(View button) {
        // Each control sends the service an intent for the matching action, using the service's
        // own action strings and class. Play first makes the service adopt this playlist. Previous
        // and next go to the service only while it is playing this playlist; otherwise they just
        // move the playlist's current index and redraw the list. The shuffle box toggles between
        // two modes, and the repeat box cycles through three.
        if (button != null) {
            int buttonId = button.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // Play always installs this screen's playlist first, so the index sent below
                    // refers to this list even if the service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();
                    // play current track
                    Intent playIntent = new Intent(
                        audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // The current index is sent, or 0 without a playlist. PLAYER_TYPE 0 matches
                    // the value onStart binds with.
                    playIntent.putExtra(
                        "net.renravan.freequran.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    playIntent.putExtra(
                        "net.renravan.freequran.extra.PLAYER_TYPE",
                        0
                    );
                    startService(playIntent);
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            }
            else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
            }
            else if (buttonId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getActionPrevious(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    // Nothing is playing from this playlist, so only the highlighted track moves.
                    // The next play then starts from it.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (buttonId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getActionNext(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (buttonId == R.id.indicator_shuffle_box) {
                // The toggle goes by the saved mode, not the playlist's, so it always flips what
                // the icon shows.
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {
                    setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (buttonId == R.id.indicator_repeat_box) {
                RepeatMode repeat = getRepeatMode();
                // The repeat box cycles through the modes in a fixed order: OFF, then ONE_TRACK,
                // then ALL_TRACKS, then back to OFF. Each step shows its own toast.
                switch (repeat) {
                case OFF :
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK :
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS :
                    setRepeatMode(
                        RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;
                }
            }
        }
    }

    /**
     * The context menu item id carries the list position that onCreateContextMenu stored, and the
     * group id picks the action. Groups 1 to 3 set a ringtone, notification or alarm sound. Group
     * 4 shares, and group 6 opens track info. Groups 11 to 19 download, cancel, play, pause, stop,
     * reset progress or delete a cached copy. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        // An item id of -1 carries no list position, so such items go to the superclass.
        if (id != -1) {
            // The stored adapter position plus headerOffset gives the playlist index, matching how
            // onCreateContextMenu validated it.
            int position = headerOffset + id;
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String trackLabel = buildTrackLabel(track);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(
                                    R.string.listening_to,
                                    ThemeUtil.getAppTitle(
                                        this,
                                        themeId
                                    )
                                );
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // show track info

                if (playlist != null) {

                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        // The item is remembered before the progress dialog opens, because
                        // onPrepareDialog for id 3 reads it to choose and start the fetch.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download and play the track

                if (playlist != null) {

                    AudioItem track = playlist.getItem(position);

                    // Only downloadable, non-live tracks can be cached. Other tracks ignore the
                    // request silently.
                    if (track != null && track.isDownloadable() && !track.getType().isLiveStream()) {

                        if (audioCacheService != null) {
                            // With the cache service bound, the download starts directly. The
                            // third argument is true here, where group 12 passes false, matching
                            // the AUTOPLAY extra sent in the unbound case.
                            audioCacheService.download(track.getUri(), false, true);
                        }
                        else {
                            // Without a binding, the same request goes out as a DOWNLOAD intent,
                            // with AUTOPLAY true for download-and-play.
                            Intent downloadIntent = new Intent(
                                "net.renravan.freequran.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            downloadIntent.putExtra(
                                "net.renravan.freequran.extra.FROM_URI",
                                track.getUri()
                            );
                            downloadIntent.putExtra(
                                "net.renravan.freequran.extra.AUTOPLAY",
                                true
                            );
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 12: // download the track

                if (playlist != null) {

                    AudioItem track = playlist.getItem(position);

                    if (track != null && track.isDownloadable() && !track.getType().isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(track.getUri(), false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "net.renravan.freequran.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            downloadIntent.putExtra(
                                "net.renravan.freequran.extra.FROM_URI",
                                track.getUri()
                            );
                            downloadIntent.putExtra(
                                "net.renravan.freequran.extra.AUTOPLAY",
                                false
                            );
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // cancel the download

                // Cancelling needs the bound cache service. With no binding the request is
                // dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.getUri());
                    }
                }
                break;

            case 14: // play the track

                playTrackAt(position);

                break;

            case 15: // play from track to end

                playTrackAt(position);

                break;

            case 16: // pause the current track

                // Pause acts only on the row that is the current track of the playlist the service
                // is playing. Any other row is ignored. The playlist is applied again and
                // auto-play turned off before the pause intent.
                if (
                    audioService != null
                    && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)
                ) {
                    audioService.applyPlaylist();
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                        audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case 17: // stop the current track

                if (
                    audioService != null
                    && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)
                ) {
                    audioService.applyPlaylist();
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                        audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case 18: // reset the track position

                if (audioService != null && playlist != null) {
                    boolean reset;
                    // For the current track of the active playlist, the service's start position
                    // is also zeroed. For any other row, only the cached progress is reset. With
                    // no cache service and a row that isn't playing, nothing is reset and the list
                    // isn't redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.applyPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.setStartPosition(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        reset = true;
                    }
                    else {
                        reset = false;
                    }

                    if (reset) {
                        // view may not redraw unless we tell it to
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete downloaded track

                if (playlist != null) {

                    AudioItem track = playlist.getItem(position);

                    if (track != null) {

                        // Like downloads, deletion goes through the bound service when there is
                        // one, and as a DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.getUri());
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                "net.renravan.freequran.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            deleteIntent.putExtra(
                                "net.renravan.freequran.extra.FROM_URI",
                                track.getUri()
                            );
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the layout, playback controls and list, restores
     * state from savedInstanceState and loads or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the list layout and the control stub, wires every control to onClick, styles
        // the action bar and background, and restores the dialog, title and refresh state from the
        // bundle. Then it gets the playlist. If the manager isn't running, an expandable playlist
        // is requested from it, and any other playlist is built directly. If the manager is
        // already running, its broadcast will bring the playlist, and only the spinner state is
        // restored.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub controlStub = (ViewStub)findViewById(
            R.id.music_controls
        );
        if (controlStub != null) {
            controlStub.setLayoutResource(
                R.layout.music_controls
            );
            // With NO_ID, the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(View.NO_ID);
            View inflatedController = controlStub.inflate();
            if (inflatedController == null) {
                controlStub.setVisibility(View.GONE);
            }
            else {
                // set the track title color, expanding short "#rgb" forms
                TextView trackTitle = (TextView) inflatedController.findViewById(
                    R.id.track_title
                );
                if (trackTitle != null) {
                    // Colors in short form are expanded by doubling each digit after '#'. For
                    // example "#abc" becomes "#aabbcc", and a four-digit "#argb" becomes eight
                    // digits. This value has seven characters, so it is parsed as is. A parse
                    // failure keeps the layout's color.
                    String colorString = "#bebebe";
                    try {
                        if (colorString.charAt(0) == '#') {
                            int contentLength = colorString.length();
                            switch (contentLength) {
                            case 4:
                            case 5:
                                String contentString = "#";
                                for (int j = 1; j < contentLength; j++) {
                                    char nextChar = colorString.charAt(j);
                                    contentString += nextChar;
                                    contentString += nextChar;
                                }
                                colorString = contentString;
                                break;
                            }
                        }
                        trackTitle.setTextColor(Color.parseColor(colorString));
                    }
                    catch (IllegalArgumentException e) {
                        // keep the default color
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ThemeUtil.getThemeId(this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ThemeUtil.applyStyle(
                bar,
                sStyler.getStyle(
                    this,
                    "classic"
                )
            );
        }
        ListView listView = getListView();
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtil.loadBackground(
                backgroundImage,
                getResources(),
                R.drawable.audio136328_background_image
            );
        }
        // default frosted glass translucency
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(2134061875);
        }
        boolean showingTrack = false;
        if (savedInstanceState != null) {
            // Either an open info dialog or a fetch still pending counts as showing a track. That
            // makes the playlist request below use a zero age limit.
            showingTrack = showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo"
            );
            lastStreamInfoUri = savedInstanceState.getString(
                "LastBad7Html"
            );
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle"
            );
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum"
            );
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist"
            );
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear"
            );
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast"
            );
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription"
            );
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY",
                0
            );
            statusText = savedInstanceState.getString(
                "StatusText"
            );
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressOnRefresh = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady"
            );
            needsRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction"
            );
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable"
            );
        }
        pendingScrollToTrack = false;
        // When the manager isn't running, this activity starts the work. An expandable playlist
        // asks the manager to load the saved file, and its broadcast delivers the result.
        // Otherwise the playlist is built at once from the asset folder with the saved modes.
        if (!Audio136328_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // show progress in the action bar and wait to hear from the
                // service
                needsRefreshAction = true;
                // A day normally. While a track is being described, the limit is 0.
                long maxAgeMilliseconds = 0;
                if (!showingTrackInfo && !showingTrack) {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS; // once per day
                }
                else {
                    // describing a track, always check for freshness
                    maxAgeMilliseconds = 0L;
                }
                requestPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                playlist = new PlaylistBuilder(this)
                    .setPath("Audio136328/playlist_597391_584610_136328")
                    .setContext(this)
                    .setSourceType(AudioSourceType.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();
                refreshListView(listView);
            }
        }
        else {
            // The manager is already working, for example after a rotation. A fresh launch works
            // out whether the playlist is expandable, while a recreated one keeps its restored
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needsRefreshAction = playlistExpandable;
            }

            // An expansion still running shows the spinner again, so the recreated screen still
            // indicates it.
            if (Audio136328_PlaylistManager.isExpanding(this)){
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(
            this,
            (LinearLayout) findViewById(R.id.contentLayout)
        );

        LaunchHelper.onLaunch(this);
        // Remembers the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View view,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu is built only for rows that map to a valid playlist index. Each entry stores
        // the raw adapter position as its item id, and onContextItemSelected adds headerOffset
        // back. The group numbers here must match the cases there.
        int position = adapterMenuInfo.position + headerOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                // Track info is offered only when the row has an item, which also supplies the
                // menu title.
                menu.add(
                    6,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, the same condition that
            // startSetRingtone enforces.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                    1,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(
                    2,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                    3,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                    4,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Three dialog ids are handled. Id 0 is the app's own dialog. Id 2 is the track info view,
        // with OK and cancel listeners. Id 3 is an indeterminate progress dialog whose cancel
        // listener stops the metadata fetch. Other ids go to the superclass.
        switch (id) {
        case 0:
            dialog = AppDialogs.create(this);
            break;
        case 2: // track info
            trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info,
                null
            );
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(
                android.R.string.ok,
                new TrackInfoDismissListener(this)
            )
            .setOnCancelListener(
                new TrackInfoCancelListener(this)
            )
            .create();
            break;
        case 3: // getting track info
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new MetadataCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(
            R.menu.audio_list_options_menu,
            menu
        );

        // With sharing enabled, the share item's provider gets an intent built now, which reflects
        // the track at the time the menu was created. Otherwise the item is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(
            R.menu.default_options_menu,
            menu
        );

        // The refresh item is kept only for expandable playlists, and a spinner deferred by
        // showRefreshProgress is started now that the item exists.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressOnRefresh) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        // Cancelling with interruption stops any metadata task, so it won't call back into a
        // destroyed activity. The cache service is unbound only here, not in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row plays it; a negative index after adding headerOffset is ignored.
        int trackIndex = headerOffset + position;
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getActionStop(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshListView can restore it
            // when PLAYLIST_EXPANDED arrives.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // The shuffle items leave handled false, so the item is also offered to ThemeUtil and
            // the superclass after the mode changes.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat items change the mode only when a playlist exists. Otherwise they fall
            // through to ThemeUtil and the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // This item always reports that there is no current track and does nothing else.
        case R.id.goto_current_track:
            // alert user that there is no current track
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG
            ).show();
            handled = true;
            break;
        default:
            break;
        }
        return (
            handled
            ||
            ThemeUtil.handleMenuItem(this, item)
            ||
            super.onOptionsItemSelected(item)
        );
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saving on every pause means the scroll and playback state are stored before the activity
        // can be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled each time it opens. Each of the five sections has a heading, a line
        // and a text, all shown when the matching field is non-empty and all hidden otherwise. An
        // empty title shows the no-title string instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText = (TextView) trackInfoView.findViewById(
                    R.id.title_text
                );
                if (trackInfoText != null) {
                    if (
                        trackInfoTitle != null
                        &&
                        trackInfoTitle.length() > 0
                    ) {
                        trackInfoText.setText(trackInfoTitle);
                    }
                    else {
                        trackInfoText.setText(
                            getString(
                                R.string.track_has_no_title
                            )
                        );
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (
                        (trackInfoArtist != null)
                        &&
                        (trackInfoArtist.length() > 0)
                    ) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (
                        (trackInfoAlbum != null)
                        &&
                        (trackInfoAlbum.length() > 0)
                    ) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (
                        (trackInfoYear != null)
                        &&
                        (trackInfoYear.length() > 0)
                    ) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (
                        (trackInfoShoutcast != null)
                        &&
                        (trackInfoShoutcast.length() > 0)
                    ) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (
                        (trackInfoDescription != null)
                        &&
                        (trackInfoDescription.length() > 0)
                    ) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // After the description is set, the saved scroll position is restored
                            // in a posted runnable, once the scroll view has laid out its new
                            // text.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                    new ScrollPositionRunnable(this, scrollView)
                                );
                            }
                        }
                    }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            // Dialog 3 chooses the fetch by track kind. A live stream is queried for stream info
            // only if its URI differs from the last one. An asset is read from the APK through an
            // AssetFileDescriptor. Any other track is read remotely. With no pending item, a
            // runnable reports that the track is missing.
            AudioItem item = pendingTrackItem;

            if (item != null) {

                if (item.getType().isLiveStream()) {
                    // For a stream already queried, no task runs and the dialog is fed the empty
                    // callback, so setTrackInfo shows the title alone.
                    if (isNewTrackInfo(item.getUri())) {
                        pendingTrackItem = item;
                        StreamInfoListener trackInfoReceiver = new StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoReceiver);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.getUri());
                    }
                    else {
                        showTrackInfo(item, ItemCallback.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    MetadataListener trackInfoReceiver = new MetadataListener(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoReceiver);
                        trackInfoTask = metadataTask;
                        try {
                            String itemPath = item.getUri();
                            // A playlist still loading (after a rotation) has the folder the
                            // builders are given.
                            String parentPath = playlist != null ? playlist.getFolder()
                                : "Audio136328/playlist_597391_584610_136328";
                            // The asset path is the folder, a slash, and the item URI. For example
                            // folder "F" and item "t" give "F/t". An empty or null folder leaves
                            // the URI alone.
                            String assetPath = parentPath != null && !"".equals(parentPath)
                                ? parentPath + "/" + itemPath
                                : itemPath;
                            AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                            metadataTask.execute(assetFD);
                        }
                        catch (IOException e) {
                            // If the asset can't be opened, the task is dropped and the item
                            // cleared before the error runnable is posted, so nothing stays
                            // pending.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new MetadataErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoReceiver);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.getUri());
                    }
                }
            }
            else if (uiHandler != null) {
                uiHandler.post(new MissingTrackRunnable(this));
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(
            R.id.shuffle_mode
        );
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                // The checked shuffle and repeat items are set from the saved preferences each
                // time the menu opens, so they agree with the indicator icons.
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (
                    shuffleMode == ShuffleMode.SEQUENTIAL
                    ?
                    R.id.shuffle_mode_off
                    :
                    R.id.shuffle_mode_on
                );
                MenuItem shuffleItem = shuffleSubmenu.findItem(
                    shuffleItemId
                );
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(
            R.id.repeat_mode
        );
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                // Any repeat mode without its own case checks the off item.
                switch(repeatMode) {
                case OFF:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(
                    repeatItemId
                );
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart, an expandable playlist is refreshed from the manager's last status. A
        // finished expansion is redone. A saved playlist is reloaded, subject to the one-day age
        // limit.
        if (playlistExpandable) {

            ActivityHooks.onRestart();

            PlaylistStatus status = Audio136328_PlaylistManager.getStatus(
                this
            );

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS; // once per day
                requestPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restore list view state
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // The saved list state is applied once and then cleared, so later resumes keep the
            // user's scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save list view state
        listState = getListView().onSaveInstanceState();
        // The list state is kept in the field too, and onRestoreInstanceState overwrites it from
        // the bundle.
        savedInstanceState.putParcelable("listState", listState);
        // A pending fetch is saved so a recreated activity still counts as showing a track. When
        // nothing is pending, the key is left out and reads back as null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                pendingTrackItem
            );
        }
        savedInstanceState.putString(
            "LastBad7Html",
            lastStreamInfoUri
        );
        savedInstanceState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo
        );
        // The scroll offset is read only while the dialog is open and laid out. Otherwise the last
        // recorded value is kept in the field but not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            // save dialog scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY
                );
            }
        }
        savedInstanceState.putString(
            "TrackInfoTitle",
            trackInfoTitle
        );
        savedInstanceState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum
        );
        savedInstanceState.putString(
            "TrackInfoArtist",
            trackInfoArtist
        );
        savedInstanceState.putString(
            "TrackInfoYear",
            trackInfoYear
        );
        savedInstanceState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast
        );
        savedInstanceState.putString(
            "TrackInfoDescription",
            trackInfoDescription
        );
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady",
            showProgressOnRefresh
        );
        savedInstanceState.putBoolean(
            "NeedRefreshAction",
            needsRefreshAction
        );
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable
        );
        savedInstanceState.putString(
            "StatusText",
            statusText
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when the service is already bound or a bind is still pending from
        // playTrackAt or an earlier onStart. The START intent carries PLAYER_TYPE 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                "net.renravan.freequran.audio.action.START",
                null,
                this,
                AudioService.class
            );
            serviceIntent.putExtra(
                "net.renravan.freequran.extra.PLAYER_TYPE",
                0
            );
            bindService(
                serviceIntent,
                playbackConnection,
                Context.BIND_AUTO_CREATE
            );
        }
        // The cache service is bound here but unbound only in onDestroy.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.renravan.freequran.broadcast.STATE_CHANGED"
            );
            filter.addAction(
                "net.renravan.freequran.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                "net.renravan.freequran.broadcast.POSITION_CHANGED"
            );
            filter.addAction(
                "net.renravan.freequran.broadcast.TRACK_CHANGED"
            );
            filter.addAction(
                "net.renravan.freequran.broadcast.ERROR"
            );
            // Each receiver is registered only when its field is null. onStop unregisters it and
            // nulls the field, so start and stop stay paired and nothing is registered twice.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio136328$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.renravan.freequran.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction(
                "net.renravan.freequran.SetRingtoneService.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio136328$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                "net.renravan.freequran.Audio136328.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio136328$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is brought up to date at once, because progress broadcasts sent while the
        // activity was stopped were not received.
        updateSeekBar();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio136328_PlaylistManager
                .isSaving(this)
            ) {
                savePlaylist();
            }
        }
        if (playlistRetriever != null) {
            playlistRetriever.cancel(true);
            playlistRetriever = null;
        }
        // The playback service is unbound and both flags reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped, so they are looked up again after
        // restart. The spinner comes down, and the deferred request is cleared with it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
