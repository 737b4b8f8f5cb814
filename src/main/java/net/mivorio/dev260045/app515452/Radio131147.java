package net.mivorio.dev260045.app515452;

import android.content.Intent;

/**
 * Radio131147's station screen: lists its playlist, plays it through the bound AudioService, and
 * has its own playlist manager load, expand and save the list (see StationActivity). Track info
 * runs through the helpers Radio131147$15 to $18, which fill the track-info fields and take the
 * steps below.
 */
public class Radio131147 extends StationActivity {
    private static final String PLAYLIST_ID = "Radio131147/radio_playlist_515452_260045_131147";
    private static final String PLAYLIST_FILE = "Radio131147_playlist.json";
    private static final String MANAGER_EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /** A saved playlist younger than this is used as it is; an older one is expanded anew. */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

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
    protected String getManagerExtra() {
        return MANAGER_EXTRA;
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131147_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131147_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131147_PlaylistManager.setCurrentPlaylist(list);
    }

    /** The saved list, when it is young enough; an older one comes back as not loaded. */
    @Override
    protected Intent newLoadIntent() {
        Intent intent = Radio131147_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE_MILLIS);
        return intent;
    }

    /** No list is asked for while the manager loads or expands: that brings its list by broadcast. */
    @Override
    protected void openPlaylist() {
        openPlaylistUnlessManagerBusy();
    }

    /** A loaded list leaves the refresh spinner alone; an expanded one stops it. */
    @Override
    protected void onPlaylistDelivered(boolean expanded) {
        if (expanded) {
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

    /** The title shows only a track that is loaded; the time always shows. */
    @Override
    protected void showServiceText() {
        if (audioService.isActive()) {
            setTrackTitle(audioService.getNowPlayingText());
        }
        setTimeText(TimeFormatter.format(audioService.getPosition()));
    }

    /** While the service plays another list, or none, the controls stay as they are. */
    @Override
    protected void showNotPlaying() {
    }

    /** This screen does not follow the position broadcast; the time goes on with the clock. */
    @Override
    protected void onPositionChanged(int position) {
    }

    /**
     * Looks up the pending track's info with the shared tasks, the helpers as their receivers: a
     * live stream's station info through $15, a file's or an asset's tags through $16. An asset
     * that can't be opened shows the item's own info ($17); with no track to look up, $18 closes
     * the spinner with a toast. The dialogs change from the handler, after the spinner shows.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131147$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (!track.uri.equals(lastBadHtml)) {
                lookUpStationInfo(track, new Radio131147$15(this, track));
            }
            else {
                showTrackInfo(track, StationInfo.empty());
            }
        }
        else if (!lookUpTags(track, new Radio131147$16(this, track))) {
            handler.post(new Radio131147$17(this, track));
        }
    }

    // The steps the helpers take once a lookup has ended.

    /** The lookup is over. */
    void getInfo() {
        trackInfoTask = null;
    }

    /** The next track-info dialog opens scrolled to its top. */
    void getInfoLayout() {
        trackInfoScrollY = 0;
    }

    /** No track waits for its info any more. */
    void getInfoLayout2() {
        pendingTrack = null;
    }

    /**
     * Shows a live stream's station info: the song on air under the item's title, and the
     * station's status and listeners; StationInfo.empty() shows the item's own info.
     */
    void showTrackInfo(AudioItem track, StationInfo info) {
        postStationInfo(track, info);
    }
}
