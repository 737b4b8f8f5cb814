/*
 * The station screen for Radio131279. StationActivity carries most of the behaviour, and this
 * class gives it the resources, the playlist identity and the Radio131279_PlaylistManager hooks,
 * each getter forwarding to one of the manager's static methods. It also picks how track info is
 * looked up for an item. It exposes static steps that its helper classes call to clear the lookup
 * state and reset the dialog scroll. The state they share, trackInfoTask, pendingTrack,
 * lastBadHtml and trackInfoScrollY, is made of inherited fields.
 */
package net.mivorio.dev260045.app515452;

import android.content.Intent;

/**
 * Plays the station's playlist through the bound AudioService and keeps the on-screen list,
 * controls and track-info dialogs in step with the service's and the playlist manager's broadcasts
 * (see StationActivity). The track info is looked up with the shared tasks, whose results go to
 * this screen's helpers: Radio131279StreamInfoListener (a live stream's station info),
 * Radio131279TrackInfoLoadedCallback (a file's or an asset's tags),
 * Radio131279DefaultTrackInfoRunnable (the item's own info) and Radio131279TrackInfoErrorRunnable
 * (no info to show).
 */
public class Radio131279 extends StationActivity {
    /** What isSameAs compares: the loaded and the expanded list both carry it. */
    private static final String PLAYLIST_ID = "Radio131279/radio_playlist_515452_260045_131279";
    /**
     * The same name is returned by getPlaylistFile and passed to the manager's load intent, so
     * both refer to one file.
     */
    private static final String PLAYLIST_FILE = "Radio131279_playlist.json";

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
        // The arrays come back in the order files, titles, descriptions, types, and a new array is
        // built on each call.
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
    protected PlaylistStatus readManagerStatus() {
        return Radio131279_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131279_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131279_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131279_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131279_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131279_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        return Radio131279_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /**
     * Preparing dialog 3 starts the lookup, the helpers taking its result: a live stream's station
     * info goes to Radio131279StreamInfoListener and a file's or an asset's tags to
     * Radio131279TrackInfoLoadedCallback; an asset that can't be opened, or no item, ends with
     * Radio131279TrackInfoErrorRunnable's toast.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        // With no item, the error runnable is posted to the handler rather than run here, so its
        // toast comes from a later message.
        if (track == null) {
            handler.post(new Radio131279TrackInfoErrorRunnable(this));
        }
        else if (track.trackType.isLiveStream()) {
            // A stream whose URI equals lastBadHtml, the last one whose station lookup failed,
            // skips the lookup and gets an empty StationInfo. For example, if item X's lookup
            // failed once, the next request for X goes straight to postStationInfo(X,
            // StationInfo.empty()). Any other stream starts a new lookup.
            if (!track.uri.equals(lastBadHtml)) {
                lookUpStationInfo(track, new Radio131279StreamInfoListener(this, track));
            }
            else {
                postStationInfo(track, StationInfo.empty());
            }
        }
        else if (!lookUpTags(track, new Radio131279TrackInfoLoadedCallback(this, track))) {
            trackInfoTask = null;
            pendingTrack = null;
            handler.post(new Radio131279TrackInfoErrorRunnable(this));
        }
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** Radio131279StreamInfoListener: station info came for the item. */
    static void deliverStationInfo(Radio131279 radio, AudioItem item, StationInfo info) {
        radio.postStationInfo(item, info);
    }

    /**
     * Radio131279TrackInfoLoadedCallback, Radio131279DefaultTrackInfoRunnable: the lookup is over.
     */
    static void clearTrackInfoTask(Radio131279 radio) {
        // Static steps take the activity as a parameter, so the helper classes reach its inherited
        // fields through Radio131279.
        radio.trackInfoTask = null;
    }

    /**
     * Radio131279TrackInfoLoadedCallback, Radio131279DefaultTrackInfoRunnable: no item is waiting
     * for its info any more.
     */
    static void clearPendingTrack(Radio131279 radio) {
        radio.pendingTrack = null;
    }

    /**
     * Radio131279TrackInfoLoadedCallback, Radio131279DefaultTrackInfoRunnable: the dialog about to
     * show starts at its top.
     */
    static void resetTrackInfoScroll(Radio131279 radio) {
        radio.trackInfoScrollY = 0;
    }
}
