package net.mivorio.dev260045.app515452;

import android.content.Intent;
import android.os.Bundle;

/**
 * Plays the station's playlist through the bound AudioService and keeps the on-screen list,
 * controls and track-info dialogs in step with the service's and the playlist manager's
 * broadcasts (see StationActivity). The track info is looked up with the shared tasks, whose
 * results go to this screen's helpers: Radio131279$15 (a live stream's station info), $16 (a
 * file's or an asset's tags), $17 (the item's own info) and $18 (no info to show).
 */
public class Radio131279 extends StationActivity {
    /** What isSameAs compares: the loaded and the expanded list both carry it. */
    private static final String PLAYLIST_ID = "Radio131279/radio_playlist_515452_260045_131279";
    private static final String PLAYLIST_FILE = "Radio131279_playlist.json";
    private static final String EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /** A saved list older than a day is expanded anew. */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    /** The title the controls show, kept so that it outlives the screen's recreation. */
    private String statusText;

    @Override
    protected int getTitleRes() {
        return R.string.Radio131279_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131279;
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
        return new int[]{R.array.Radio131279_track_files, R.array.Radio131279_track_titles,
                R.array.Radio131279_track_descriptions, R.array.Radio131279_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131279_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131279_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String getManagerExtra() {
        return EXTRA;
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131279_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131279_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131279_PlaylistManager.setCurrentPlaylist(list);
    }

    /** The saved list; one older than a day is reported as not loaded. */
    @Override
    protected Intent newLoadIntent() {
        Intent intent = Radio131279_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE);
        return intent;
    }

    /** No list is asked for while the manager loads or expands: that brings its list by broadcast. */
    @Override
    protected void openPlaylist() {
        openPlaylistUnlessManagerBusy();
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

    /** The menu's "go to the current track" goes nowhere. */
    @Override
    protected void goToCurrentTrack() {
    }

    /**
     * Preparing dialog 3 starts the lookup, the helpers taking its result: a live stream's station
     * info goes to $15 and a file's or an asset's tags to $16; an asset that can't be opened, or no
     * item, ends with $18's toast.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131279$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (!track.uri.equals(lastBadHtml)) {
                lookUpStationInfo(track, new Radio131279$15(this, track));
            }
            else {
                postStationInfo(track, StationInfo.empty());
            }
        }
        else if (!lookUpTags(track, new Radio131279$16(this, track))) {
            trackInfoTask = null;
            pendingTrack = null;
            handler.post(new Radio131279$18(this));
        }
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** $15: station info came for the item. */
    static void access$3100(Radio131279 radio, AudioItem item, StationInfo info) {
        radio.postStationInfo(item, info);
    }

    /** $16, $17: the lookup is over. */
    static void access$5300(Radio131279 radio) {
        radio.trackInfoTask = null;
    }

    /** $16, $17: no item is waiting for its info any more. */
    static void access$5500(Radio131279 radio) {
        radio.pendingTrack = null;
    }

    /** $16, $17: the dialog about to show starts at its top. */
    static void access$5000(Radio131279 radio) {
        radio.trackInfoScrollY = 0;
    }
}
