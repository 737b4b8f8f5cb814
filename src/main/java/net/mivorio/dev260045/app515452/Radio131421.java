/*
 * The overrides hand StationActivity this station's title, row layout, playlist id and file, track
 * arrays and Radio131421_PlaylistManager calls; each manager call is static and is given this
 * screen. lookUpTrackInfo starts a lookup or posts a helper for the pending row. The static
 * methods at the end take the screen as an argument. They either change fields it shares with
 * StationActivity (trackInfoTask, trackInfoScrollY, pendingTrack) or forward to showStationInfo,
 * and never touch the dialogs themselves.
 */
package net.mivorio.dev260045.app515452;

import android.content.Intent;

/**
 * Radio131421's station screen (see StationActivity). Its list comes through
 * Radio131421_PlaylistManager (the saved file, or the station's arrays expanded and saved anew) and
 * plays through the bound AudioService, whose broadcasts keep the title, time and buttons up to
 * date. A row's track info is looked up with the shared tasks and taken by this screen's helpers:
 * Radio131421StreamInfoListener (a live stream's station info), Radio131421TrackInfoLoadedCallback
 * (a file's or an asset's tags), Radio131421DefaultTrackInfoRunnable (the item's own title and
 * description) and Radio131421TrackInfoErrorRunnable (nothing to look up).
 */
public class Radio131421 extends StationActivity {
    /** The loaded and the expanded list both carry this id, which isSameAs compares. */
    private static final String PLAYLIST_ID = "Radio131421/radio_playlist_515452_260045_131421";
    /**
     * Returned by getPlaylistFile and passed to createLoadIntent for the load request.
     */
    private static final String PLAYLIST_FILE = "Radio131421_playlist.json";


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
        // Each manager query here and below passes this screen to a static method of the manager.
        return Radio131421_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131421_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131421_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131421_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131421_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The list is read and written through the manager's static methods, not kept in a field
        // of this screen.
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

    /**
     * Starts the lookup that the progress dialog waits for, a helper taking its end: a live
     * stream's station info goes to Radio131421StreamInfoListener, a file's or an asset's tags to
     * Radio131421TrackInfoLoadedCallback. A stream whose lookup failed before shows the item's own
     * info (Radio131421DefaultTrackInfoRunnable); no item, or an asset that can't be opened, ends
     * with Radio131421TrackInfoErrorRunnable's toast. Those two are posted, as the dialog is still
     * being shown.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            // pendingTrack is left as it is on this branch, unlike in the tag branch below.
            handler.post(new Radio131421TrackInfoErrorRunnable(this));
        }
        else if (track.trackType.isLiveStream()) {
            // A null lastBadHtml never matches, as equals(null) is false; a match skips the
            // network lookup entirely.
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131421DefaultTrackInfoRunnable(this, track));
            }
            else {
                lookUpStationInfo(track, new Radio131421StreamInfoListener(this, track));
            }
        }
        else if (!lookUpTags(track, new Radio131421TrackInfoLoadedCallback(this, track))) {
            // Cleared before the toast is posted, so no track is left waiting for its info.
            pendingTrack = null;
            handler.post(new Radio131421TrackInfoErrorRunnable(this));
        }
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** Radio131421StreamInfoListener: the station info came for the item. */
    static void deliverStationInfo(Radio131421 radio, AudioItem item, StationInfo info) {
        // Only forwards; being static, it lets a helper that holds the screen call it through that
        // reference.
        radio.showStationInfo(item, info);
    }

    /**
     * Radio131421TrackInfoLoadedCallback, Radio131421DefaultTrackInfoRunnable: the lookup is over.
     */
    static void clearTrackInfoTask(Radio131421 radio) {
        // Only sets the field to null; a task already running is not stopped here.
        radio.trackInfoTask = null;
    }

    /**
     * Radio131421TrackInfoLoadedCallback, Radio131421DefaultTrackInfoRunnable: the dialog about to
     * show starts at its top.
     */
    static void resetTrackInfoScroll(Radio131421 radio) {
        // Only the stored offset changes; no view is scrolled here.
        radio.trackInfoScrollY = 0;
    }

    /**
     * Radio131421TrackInfoLoadedCallback, Radio131421DefaultTrackInfoRunnable: no item waits for
     * its info any more.
     */
    static void clearPendingTrack(Radio131421 radio) {
        // A null pendingTrack is the same state lookUpTrackInfo leaves when lookUpTags cannot
        // start.
        radio.pendingTrack = null;
    }
}
