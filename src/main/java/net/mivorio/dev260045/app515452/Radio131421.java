package net.mivorio.dev260045.app515452;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Radio131421's station screen (see StationActivity). Its list comes through
 * Radio131421_PlaylistManager (the saved file, or the station's arrays expanded and saved anew) and
 * plays through the bound AudioService, whose broadcasts keep the title, time and buttons up to
 * date. A row's track info is looked up with the shared tasks and taken by this screen's helpers:
 * Radio131421$15 (a live stream's station info), $16 (a file's or an asset's tags), $17 (the
 * item's own title and description) and $18 (nothing to look up).
 */
public class Radio131421 extends StationActivity {
    /** The loaded and the expanded list both carry this id, which isSameAs compares. */
    private static final String PLAYLIST_ID = "Radio131421/radio_playlist_515452_260045_131421";
    private static final String PLAYLIST_FILE = "Radio131421_playlist.json";
    private static final String EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";

    /** The title the controls show, kept so that it outlives the screen's recreation. */
    private String statusText;

    @Override
    protected int getTitleRes() {
        return R.string.Radio131421_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131421;
    }

    @Override
    protected String getPlaylistId() {
        return PLAYLIST_ID;
    }

    @Override
    protected String getPlaylistFile() {
        return PLAYLIST_FILE;
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[]{R.array.Radio131421_track_files, R.array.Radio131421_track_titles,
                R.array.Radio131421_track_descriptions, R.array.Radio131421_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131421_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131421_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String getManagerExtra() {
        return EXTRA;
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131421_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131421_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131421_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        return Radio131421_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    protected void saveTrackInfo(Bundle outState) {
        super.saveTrackInfo(outState);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
        super.restoreTrackInfo(savedInstanceState);
        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
            setTrackTitle(statusText);
        }
    }

    /** The spinner stays only while the manager still expands (a refresh asked after this list). */
    @Override
    protected void onPlaylistDelivered(boolean expanded) {
        if (!isManagerExpanding()) {
            hideRefreshAction();
        }
    }

    /** Only an expansion that failed or was cancelled stops the refresh spinner. */
    @Override
    protected void onManagerError(String status) {
        if (isExpansionError(status)) {
            hideRefreshAction();
        }
    }

    /**
     * Shows a list from the manager, in the saved modes; a service that plays this station takes
     * it, on the track it plays. A service with no list is left without.
     */
    @Override
    protected void takePlaylist(Playlist received) {
        received.shuffleMode = getShuffleMode();
        received.repeatMode = getRepeatMode();
        received.ownerClassName = Radio131421.class.getName();
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null && received.isSameAs(svcList)) {
            int index = received.indexOf(audioService.getCurrentItem());
            if (index != -1) {
                received.setCurrentIndex(index);
            }
            audioService.setPlaylist(received);
        }
        playlist = received;
        refreshList();
        updateNowPlaying();
    }

    /** The text is kept, so that it outlives the screen's recreation. */
    @Override
    protected void setTrackTitle(String title) {
        statusText = title;
        super.setTrackTitle(title);
    }

    /** While the service plays another list, or none, the controls stay as they are. */
    @Override
    protected void showNotPlaying() {
    }

    /** The time goes on only while the track plays: a tick after a pause leaves it as it was. */
    @Override
    protected void onClockTick() {
        if (isPlayingPlaylist() && audioService.isPlaying()) {
            setTimeText(TimeFormatter.format(audioService.getPosition()));
            restartClock();
        }
    }

    /** Without a list, the service or both, play says what is missing. */
    @Override
    protected void playTrack(int index) {
        if (playlist == null || audioService == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return;
        }
        super.playTrack(index);
    }

    /** Previous and next do nothing before the list comes. */
    @Override
    protected void onStepWithoutPlaylist() {
    }

    /** The menu's "go to the current track" goes nowhere. */
    @Override
    protected void goToCurrentTrack() {
    }

    /** With no track, share names the station. */
    @Override
    protected CharSequence shareFallbackName() {
        return getString(R.string.Radio131421_activity_title);
    }

    /**
     * Starts the lookup that the progress dialog waits for, a helper taking its end: a live
     * stream's station info goes to $15, a file's or an asset's tags to $16. A stream whose lookup
     * failed before shows the item's own info ($17); no item, or an asset that can't be opened,
     * ends with $18's toast. Those two are posted, as the dialog is still being shown.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131421$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131421$17(this, track));
            }
            else {
                lookUpStationInfo(track, new Radio131421$15(this, track));
            }
        }
        else if (!lookUpTags(track, new Radio131421$16(this, track))) {
            pendingTrack = null;
            handler.post(new Radio131421$18(this));
        }
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** $15: the station info came for the item. */
    static void access$3100(Radio131421 radio, AudioItem item, StationInfo info) {
        radio.showStationInfo(item, info);
    }

    /** $16, $17: the lookup is over. */
    static void access$5300(Radio131421 radio) {
        radio.trackInfoTask = null;
    }

    /** $16, $17: the dialog about to show starts at its top. */
    static void access$5000(Radio131421 radio) {
        radio.trackInfoScrollY = 0;
    }

    /** $16, $17: no item waits for its info any more. */
    static void access$5500(Radio131421 radio) {
        radio.pendingTrack = null;
    }
}
