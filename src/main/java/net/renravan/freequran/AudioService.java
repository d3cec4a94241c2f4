/*
 * Owns one MediaPlayer at a time and the playlist the screen hands over through setPlaylist. Start
 * commands pick a track, then playCurrent releases the old player, chooses the data source and
 * prepares asynchronously; onPrepared seeks to a start position and plays, and onCompletion or
 * onError moves on or stops. Positions go to AudioCacheService, bound at creation, through
 * setProgress and come back through getCacheItem; while it is not bound, positions are neither
 * saved nor restored and remote tracks play from their URL. Every state change is written to the
 * playlist and broadcast.
 */
package net.renravan.freequran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that the screen hands over, one track at a time: an asset from the playlist
 * folder, the cached copy of a remote track when the cache holds one, else its URL. Started with
 * the audio actions, it broadcasts its state, position, now-playing text, track changes and
 * errors. The position a track is left at is kept in the audio cache, and playing it again starts
 * there. A track that ends is followed as the playlist's repeat mode says.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION = "net.renravan.freequran.audio.action.";
    private static final String BROADCAST = "net.renravan.freequran.broadcast.";
    private static final String EXTRA = "net.renravan.freequran.extra.";
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; the player must not be asked for position or
     * duration outside that span.
     */
    private boolean prepared;
    private Playlist playlist;
    /**
     * The track last handed to the player, kept after stop so a later play can tell whether the
     * track changed and whether a pause may resume.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by play when there is no playlist yet and cleared by playCurrent.
     */
    private boolean autoPlay;
    /**
     * -1 starts a track where it was left.
     */
    private int startPosition = -1;
    private ListView list;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's LocalBinder, so the cast yields the running
            // AudioCacheService itself.
            cacheService = (AudioCacheService) ((LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here until a reconnect, saved positions are ignored and cached files go unused.
            cacheService = null;
        }
    };

    /**
     * Plays a track of the playlist once its download was asked for with autoplay.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with AUTOPLAY set start playback; the track is found by its URI in
            // FROM_URI, and a URI the playlist lacks is ignored.
            if (playlist != null && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
                int index = playlist.indexOf(intent.getStringExtra(EXTRA + "FROM_URI"));
                if (index != -1) {
                    playlist.setCurrentIndex(index);
                    playCurrent();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onCreate() {
        // Binding is asynchronous, so cacheService stays null for plays started before the
        // connection arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("net.renravan.freequran.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("net.renravan.freequran.AudioCache.broadcast.ALREADY_IN_CACHE");
        // A broadcast that carries categories matches only if each of them is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The position is saved before the player is released, since savePosition needs a prepared
        // player.
        savePosition();
        releasePlayer();
        unregisterReceiver(downloadReceiver);
        unbindService(cacheConnection);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getActionPlay().equals(action)) {
            // Without TRACK_INDEX the index is -1, which play treats as the current track.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionPrevious().equals(action)) {
            if (playlist != null) {
                // playCurrent is called unconditionally, so a paused track is reloaded instead of
                // resumed.
                playlist.previous();
                playCurrent();
            }
        } else if (getActionNext().equals(action)) {
            // A manual advance that moveToNext refuses leaves the current track playing.
            if (playlist != null && playlist.moveToNext(TrackAdvance.MANUAL)) {
                playCurrent();
            }
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // Resumes only when the paused track is the one named in the intent; a different item
            // is ignored.
            if (state == PlaybackState.Paused && AudioItem.isSame(item, currentItem)) {
                resume();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until the next
        // command.
        return START_NOT_STICKY;
    }

    public String getActionPlay() {
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    public String getActionNext() {
        return ACTION + "NEXT";
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Points the playlist just handed over at the track and state of this service, so the screen
     * shows them.
     */
    public void preparePlaylist() {
        if (playlist != null) {
            // indexOf works by item here; a current item missing from the new playlist leaves its
            // index as it was.
            int index = playlist.indexOf(currentItem);
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playlist.setPlaybackState(state);
        }
    }

    /**
     * Makes the playlist just handed over the one that plays: a track that it does not hold stops.
     */
    public void applyPlaylist() {
        if (playlist != null) {
            // Example: while playing track X, a new playlist without X stops playback; a stopped
            // service, or a playlist that holds X, keeps the state.
            if (currentItem != null && state != PlaybackState.Stopped && playlist.indexOf(currentItem) == -1) {
                stop();
            }
            playlist.setPlaybackState(state);
        }
    }

    /**
     * The rows of this list are redrawn when the track changes.
     */
    public void setList(ListView list) {
        this.list = list;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    /**
     * Set when play was asked for before there was a playlist to play.
     */
    public boolean isWaitingToPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The cache is not updated here; savePosition stores the new position at the next
            // pause, stop or track change.
            player.seekTo(position);
            Intent broadcast = broadcastIntent("POSITION_CHANGED");
            broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(broadcast);
        }
    }

    /**
     * The next track prepared starts at this position instead of where it was left.
     */
    public void setStartPosition(int position) {
        startPosition = position;
    }

    /**
     * Plays the track at index, or the current one for an invalid index; a paused current track
     * resumes. Without a playlist the service waits to play.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            autoPlay = true;
            return;
        }
        // Example: index -1 with a valid current index 3 plays track 3; with no valid current
        // index it plays track 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        // A pause on the same track resumes from where the player is; anything else rebuilds the
        // player.
        if (state == PlaybackState.Paused && AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
            resume();
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old track's position is saved before its player is released, because savePosition
        // reads it from the player.
        savePosition();
        releasePlayer();
        // Computed before currentItem is replaced; only a real change sends TRACK_CHANGED and
        // redraws the list, while replaying the same track does not.
        boolean changed = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        autoPlay = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String uri = item.getUri();
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.getFolder() + "/" + uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The caller owns the descriptor and closes it once setDataSource has returned.
                descriptor.close();
            } else if (cacheService != null && cacheService.isCached(uri) && new File(cacheService.getFilePath(uri)).exists()) {
                player.setDataSource(cacheService.getFilePath(uri));
            } else {
                player.setDataSource(uri);
            }
            setState(PlaybackState.Preparing);
            Intent nowPlaying = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
            nowPlaying.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
            sendBroadcast(nowPlaying);
            if (changed) {
                sendBroadcast(broadcastIntent("TRACK_CHANGED"));
                if (list != null) {
                    list.invalidateViews();
                }
            }
            // Preparation ends in onPrepared, or in onError if it fails; until then the state
            // stays Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a rejected source ends in the same Stopped state and ERROR
            // broadcast as a playback error.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Example: setStartPosition(30000) before play starts once at 30 s and then resets;
        // otherwise a track left at 45000 ms resumes there, and 0 plays from the start.
        int position = startPosition >= 0 ? startPosition : getSavedPosition(currentItem);
        startPosition = -1;
        if (position > 0) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The saved position is reset to 0 so a finished track starts over next time; the save in
        // playCurrent cannot overwrite it, because the player is released first.
        if (cacheService != null && !currentItem.getType().isLiveStream()) {
            cacheService.setProgress(currentItem.getUri(), 0);
        }
        releasePlayer();
        // moveToNext with AUTOMATIC applies the repeat mode; false ends playback as Stopped.
        if (playlist != null && playlist.moveToNext(TrackAdvance.AUTOMATIC)) {
            playCurrent();
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = broadcastIntent("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, item.getTitle()));
        sendBroadcast(error);
    }

    private void pause() {
        // Pause is ignored while Preparing or Stopped, so a request during preparation lets the
        // track start anyway.
        if (state == PlaybackState.Playing) {
            player.pause();
            savePosition();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Without a prepared player nothing happens and the state stays as it was.
        if (isPrepared()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        savePosition();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private int getSavedPosition(AudioItem item) {
        // Live streams, or a missing cache service, start at 0; a track with no entry gets the
        // progress of CacheItem.empty().
        return cacheService != null && !item.getType().isLiveStream()
            ? cacheService.getCacheItem(item.getUri()).getProgress()
            : 0;
    }

    /**
     * Keeps the position of the prepared track in the cache; live streams have none.
     */
    private void savePosition() {
        if (isPrepared() && cacheService != null && !currentItem.getType().isLiveStream()) {
            cacheService.setProgress(currentItem.getUri(), player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is mirrored into the playlist before broadcasting, so a receiver reading the
        // playlist sees the new state.
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        Intent broadcast = broadcastIntent("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", 0);
        sendBroadcast(broadcast);
    }

    private Intent broadcastIntent(String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        // Every broadcast of this service carries the default category, so receivers' filters must
        // list it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
