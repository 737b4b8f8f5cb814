/*
 * Gives StationActivity this station's resources and static hooks into
 * Radio131147_PlaylistManager, and starts the track-info lookups. Every override is a fixed answer
 * or a one-line delegation, so the screen's flow lives in StationActivity; only lookUpTrackInfo
 * chooses between branches. The package-private methods at the end let the helper classes reset
 * trackInfoTask, trackInfoScrollY and pendingTrack, and reach postStationInfo, through named
 * steps.
 */
package net.mivorio.dev260045.app515452;

import android.content.Intent;

/**
 * Radio131147's station screen: lists its playlist, plays it through the bound AudioService, and
 * has its own playlist manager load, expand and save the list (see StationActivity). Track info
 * runs through the helpers Radio131147StreamInfoListener to Radio131147TrackInfoErrorRunnable,
 * which fill the track-info fields and take the steps below.
 */
public class Radio131147 extends StationActivity {
    private static final String PLAYLIST_ID = "Radio131147/radio_playlist_515452_260045_131147";
    /**
     * The file name newLoadIntent hands to the manager.
     */
    private static final String PLAYLIST_FILE = "Radio131147_playlist.json";

    @Override
    protected int getTitleRes() {
        return R.string.Radio131147_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131147;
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
        // The order is fixed: files, titles, descriptions, then types.
        return new int[]{R.array.Radio131147_track_files, R.array.Radio131147_track_titles,
                R.array.Radio131147_track_descriptions, R.array.Radio131147_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131147_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131147_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131147_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131147_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131147_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131147_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131147_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131147_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        // Passing PLAYLIST_FILE makes the load intent name the same file that getPlaylistFile
        // returns.
        return Radio131147_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /**
     * Looks up the pending track's info with the shared tasks, the helpers as their receivers: a
     * live stream's station info through Radio131147StreamInfoListener, a file's or an asset's tags
     * through Radio131147TrackInfoLoadedCallback. An asset that can't be opened shows the item's
     * own info (Radio131147DefaultTrackInfoRunnable); with no track to look up,
     * Radio131147TrackInfoErrorRunnable closes the spinner with a toast. The dialogs change from
     * the handler, after the spinner shows.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            // Even the no-track case goes through the handler, so the dialog removal and the toast
            // happen after this call returns.
            handler.post(new Radio131147TrackInfoErrorRunnable(this));
        }
        else if (track.trackType.isLiveStream()) {
            // A stream whose lookup already failed is shown at once with empty station info; e.g.
            // after a failure on uri U, the next request for U goes straight to showTrackInfo.
            if (!track.uri.equals(lastBadHtml)) {
                lookUpStationInfo(track, new Radio131147StreamInfoListener(this, track));
            }
            else {
                showTrackInfo(track, StationInfo.empty());
            }
        }
        else if (!lookUpTags(track, new Radio131147TrackInfoLoadedCallback(this, track))) {
            handler.post(new Radio131147DefaultTrackInfoRunnable(this, track));
        }
    }

    // The steps the helpers take once a lookup has ended.

    /** The lookup is over. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The next track-info dialog opens scrolled to its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** No track waits for its info any more. */
    void clearPendingTrack() {
        pendingTrack = null;
    }

    /**
     * Shows a live stream's station info: the song on air under the item's title, and the
     * station's status and listeners; StationInfo.empty() shows the item's own info.
     */
    void showTrackInfo(AudioItem track, StationInfo info) {
        // Helpers outside the activity reach StationActivity.postStationInfo through this entry.
        postStationInfo(track, info);
    }
}
