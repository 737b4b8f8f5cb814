/*
 * Runs audio playback as a started and bound service. An intent to onStartCommand picks an action,
 * and play builds a fresh MediaPlayer for the chosen playlist item and prepares it asynchronously.
 * Once audio focus is granted, onPrepared starts it. Every state change goes through setState,
 * which copies the state onto the playlist, moves the service into or out of the foreground, and
 * broadcasts the state, player type and item. When the requested playlist is not the one held, its
 * manager is asked to load it, and the static onPlaylistLoaded, reached through the running
 * reference, finishes the request on the main thread.
 */
package net.mivorio.dev260045.app515452;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a station's playlist with Android's MediaPlayer. Screens bind to it to read its state and
 * hand it their playlist, send it the audio actions as started-service intents, and follow it
 * through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * setState removes the foreground notification for Stopped and shows or refreshes it for the
     * other three.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Every action, extra and broadcast name below is built on this prefix.
     */
    private static final String PACKAGE = "net.mivorio.dev260045.app515452";
    /**
     * onStartCommand has no branch for ACTION_START, so such an intent only updates playerType
     * when it carries EXTRA_PLAYER_TYPE.
     */
    public static final String ACTION_START = PACKAGE + ".audio.action.START";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    /**
     * This never starts a new track: it only resumes a paused one, and only when EXTRA_AUDIO_ITEM
     * is absent or names the paused track.
     */
    public static final String ACTION_PLAY_IF_PAUSED = PACKAGE + ".audio.action.PLAY_IF_PAUSED";
    public static final String ACTION_PAUSE_IF_PLAYING = PACKAGE + ".audio.action.PAUSE_IF_PLAYING";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = PACKAGE + ".extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /**
     * buildNotification creates this channel on API 26 and up; NOTIFICATION_ID is the one
     * foreground notification, replaced in place on each non-stopped setState.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_manager";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static callbacks. */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Which kind of screen drives the player; it goes out with each state broadcast. */
    public int playerType;

    /**
     * The service writes playerState and repeatMode into this list and moves its current index
     * through next, previous and setCurrentIndex.
     */
    private Playlist playlist;
    /**
     * Set in play before preparing and cleared by stop and failed.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoResume = true;
    /**
     * True only after a transient focus loss paused playback; a permanent AUDIOFOCUS_LOSS leaves
     * it false, so a later gain does not resume.
     */
    private boolean pausedForFocusLoss;
    /**
     * Id of the playlist a play request waits for, null when none; awaitedTrackIndex is the index
     * to play once it arrives.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The static playlist callbacks post onto this main-looper handler, so they change fields
        // on the main thread whatever thread calls them.
        handler = new Handler(Looper.getMainLooper());
        // Published so the static callbacks can find this instance; the weak reference does not
        // keep a destroyed service reachable.
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which screens call the public
        // getters and setPlaylist.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releasing the player also abandons audio focus; clearing running makes later playlist
        // callbacks do nothing.
        releasePlayer();
        running = new WeakReference<AudioService>(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, so no branch matches and only START_NOT_STICKY is
        // returned.
        String action = intent != null ? intent.getAction() : null;
        // The player type is overwritten only when the extra is present, so later intents without
        // it keep the last value.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is requested only when both an id and a load intent came and the held list
            // has another id or none; e.g. id "A" while list "A" is held plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list to play is not here: its manager loads it and hands it over through
                // onPlaylistLoaded, which plays the track then.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                try {
                    // If the pending intent was cancelled, the wait is dropped, so a later
                    // onPlaylistLoaded for this id is ignored.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else {
                // Clearing the wait keeps an earlier pending load from replacing the playlist
                // after this direct play.
                awaitedPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            awaitedPlaylistId = null;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Nothing is played when next returns false.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A null item resumes whatever is paused; otherwise the item must be the same track as
            // the paused one.
            if (state == PlaybackState.Paused && (item == null || item.isSameTrack(currentItem))) {
                resume();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    /**
     * These return the static action constants for callers that only hold a bound instance.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play from; the track that is playing goes on until another is played. */
    public void setPlaylist(Playlist playlist) {
        // Copying the current state in keeps the new list's playerState in step with the service
        // from the start.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held, the shuffle mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist held, the mode is dropped, so a mode set before setPlaylist has no
            // effect.
            playlist.repeatMode = mode;
        }
    }

    /** Whether playback that another app's sound interrupted resumes by itself afterwards. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Only trackType is checked, so a live stream that is still preparing already counts as
        // streaming.
        return isActive() && currentItem != null && currentItem.trackType.isLiveStream();
    }

    /** Milliseconds into the current track, or -1 when no track is playing or paused. */
    public int getPosition() {
        // Preparing is left out because the player has no valid position before it is prepared.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Starts the current track over. */
    public void resetPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // Position 0 is broadcast at once, without waiting for the seek to finish.
            player.seekTo(0);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, 0);
            send(broadcast);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // title must be non-null; an empty title shows the uri instead.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Called by a playlist manager when it has loaded a playlist from its file. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Nothing happens when no service is running or the list is null, so a load that finishes
        // after the service is destroyed is dropped.
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id check runs on the main thread, so a load whose wait was cleared by a
                    // later play, stop or expansion is ignored.
                    if (loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.awaitedTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager when it has expanded a playlist anew: a saved copy that a play
     * request waited for is replaced, so its track index no longer holds and the request is dropped.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = running.get();
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the wait is cleared; the expanded list is not installed here, so the
                    // pending play never happens.
                    if (source.id != null && source.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                    }
                }
            });
        }
    }

    /** Plays the track at index, or the current track for -1; a paused track resumes. */
    private void play(int index) {
        // An empty or missing playlist only broadcasts an error and leaves the current track and
        // state as they were.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // A play request for the paused track resumes it in place instead of rebuilding the player
        // and starting over.
        if (state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
            resume();
            return;
        }
        // The old player is released, and focus abandoned, before the new one is built, so two
        // players never play at once.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one: folder "rock"
                // and uri "a.mp3" open "rock/a.mp3".
                String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // try-with-resources closes the descriptor once setDataSource has taken it.
                try (AssetFileDescriptor fd = getAssets().openFd(name)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
            return;
        }
        // Preparing is set only after prepareAsync succeeded; listeners then learn of the new
        // track and its text.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only a playing track is paused; in every other state this does nothing and sends no
            // broadcast.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Without granted focus the player is not started and the state stays as it was, e.g.
        // Preparing after onPrepared.
        if (requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // stopSelf ends the service unless a screen is still bound to it.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that a later play already replaced is ignored.
        if (mp == player) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, playback stops and the service ends.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            releasePlayer();
            // The state is set directly rather than through setState, so no Stopped broadcast or
            // foreground drop happens between tracks.
            state = PlaybackState.Stopped;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failed() {
        // The title is read before currentItem is cleared, so the error message can still name the
        // track.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // A gain resumes only when this service paused for a transient loss, auto-resume is on
            // and the state is still Paused.
            if (pausedForFocusLoss && autoResume && state == PlaybackState.Paused) {
                resume();
            }
            // Cleared on every gain, so one pause for lost focus leads to at most one resume.
            pausedForFocusLoss = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            // Every other change pauses playback; only a permanent AUDIOFOCUS_LOSS leaves
            // pausedForFocusLoss false.
            pausedForFocusLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private boolean requestFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // True only when focus is granted at once.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Focus is abandoned only when a player existed, so a second call does nothing.
            player = null;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // stopForeground(true) also removes the notification; other states rebuild it, so its
            // icon and title follow the new state.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        // The state goes out as its enum name, e.g. "Paused".
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        send(broadcast);
    }

    private void sendNowPlayingText() {
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getNowPlayingText() : "");
        send(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcast);
    }

    /** The playback notification; it opens the screen whose playlist is playing. */
    private android.app.Notification buildNotification() {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused);
        // A tap opens the playlist's owning screen by class name with fromNotification set; with
        // no owner, the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 is used every time, so with FLAG_UPDATE_CURRENT each build updates
            // the same pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
