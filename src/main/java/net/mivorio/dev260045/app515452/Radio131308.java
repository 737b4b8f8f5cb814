/*
 * Fills in the hooks that StationActivity asks of a station: fixed resources, a playlist id and
 * file name, and pass-through calls to the static methods of Radio131308_PlaylistManager. Every
 * status, playlist and load intent therefore comes from that one manager. lookUpTrackInfo picks a
 * path by the item: none, a live stream, or something with tags. The helpers reach trackInfoTask,
 * trackInfoScrollY and pendingTrack through the four static methods at the end, and set the other
 * track-info fields directly.
 */
package net.mivorio.dev260045.app515452;

import android.content.Intent;

/**
 * The station screen of Radio131308 (see StationActivity). Its playlist is loaded, expanded and
 * saved by Radio131308_PlaylistManager and played by the bound AudioService, whose broadcasts keep
 * the title, time and buttons in step. A row's track info is looked up with the shared tasks, whose
 * answers go to the helpers Radio131308StreamInfoListener to Radio131308TrackInfoErrorRunnable;
 * they fill the track-info fields and show dialog 2.
 */
public class Radio131308 extends StationActivity {
    /**
     * The id names the list, while PLAYLIST_FILE is the name newLoadIntent passes to the manager's
     * load intent; the two are kept apart.
     */
    private static final String PLAYLIST_ID = "Radio131308/radio_playlist_515452_260045_131308";
    private static final String PLAYLIST_FILE = "Radio131308_playlist.json";

    @Override
    protected int getTitleRes() {
        return R.string.Radio131308_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131308;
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
        // Only position tells the four resources apart in this int array, so the order files,
        // titles, descriptions, types is part of the contract with whatever reads it.
        return new int[]{R.array.Radio131308_track_files, R.array.Radio131308_track_titles,
                R.array.Radio131308_track_descriptions, R.array.Radio131308_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131308_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131308_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // Each status query is a static call given this activity; the answer comes from the
        // manager, not from a field here.
        return Radio131308_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131308_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131308_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131308_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // getLoadedPlaylist takes no context, so the list it returns is shared by every instance
        // of this screen; setManagerPlaylist writes that same list.
        return Radio131308_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131308_PlaylistManager.setLoadedPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        return Radio131308_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /**
     * Starts the lookup of the pending track's info, as dialog 3 opens: the station's status page
     * for a live stream, the tags of an asset or a remote file. The helpers take the answers; what
     * they post closes dialog 3 after it has opened.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        // With no item there is nothing to look up, so only the error toast follows, and
        // pendingTrack is not touched in this branch.
        if (track == null) {
            handler.post(new Radio131308TrackInfoErrorRunnable(this));
        }
        else if (track.trackType.isLiveStream()) {
            // A stream whose status page failed before goes straight to the fallback without a new
            // request. track.uri must not be null here; lastBadHtml may be null, which simply
            // never matches.
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131308DefaultTrackInfoRunnable(this, track));
            }
            else {
                // The listener keeps this track, so its answer describes this item whatever
                // pendingTrack holds by then.
                lookUpStationInfo(track, new Radio131308StreamInfoListener(this, track));
            }
        }
        else if (!lookUpTags(track, new Radio131308TrackInfoLoadedCallback(this, track))) {
            // lookUpTags returned false, so no callback will ever answer and clear pendingTrack;
            // it is cleared here instead.
            pendingTrack = null;
            handler.post(new Radio131308TrackInfoErrorRunnable(this));
        }
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** Radio131308StreamInfoListener: the station info of the item's stream came. */
    static void onStationInfo(Radio131308 radio, AudioItem item, StationInfo info) {
        // The item is the one the listener captured, not the current pendingTrack.
        radio.showStationInfo(item, info);
    }

    /**
     * Radio131308TrackInfoLoadedCallback, Radio131308DefaultTrackInfoRunnable: the lookup is over.
     */
    static void clearTrackInfoTask(Radio131308 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * Radio131308TrackInfoLoadedCallback, Radio131308DefaultTrackInfoRunnable: the info about to
     * show starts at its top.
     */
    static void resetTrackInfoScroll(Radio131308 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Radio131308TrackInfoLoadedCallback, Radio131308DefaultTrackInfoRunnable: no track waits for
     * its info any more.
     */
    static void clearPendingTrack(Radio131308 radio) {
        radio.pendingTrack = null;
    }
}
