/*
 * Supplies StationActivity with this station's resources, ids and manager hooks, each a direct
 * forward to a static method of Radio131313_PlaylistManager, so status and the loaded list sit
 * with the manager rather than in fields here. lookUpTrackInfo chooses how a track-info request
 * ends, and the helpers finish it by writing the activity's track-info fields. They change
 * trackInfoTask, trackInfoScrollY and pendingTrack through the three small instance methods at the
 * end and set the other fields directly.
 */
package net.mivorio.dev260045.app515452;

import android.content.Intent;

/**
 * Radio 131313 (see StationActivity). Its list comes through Radio131313_PlaylistManager: the saved
 * file, or, with none, the station's arrays expanded (the playlist file read into the streams it
 * names) and saved. The list plays through the bound AudioService, whose broadcasts the controls
 * follow. Track info is looked up with the shared tasks; their results go to this screen's helpers:
 * Radio131313StreamInfoListener (a live stream's station info), Radio131313TrackInfoLoadedCallback
 * (the tags of a file or an asset), Radio131313DefaultTrackInfoRunnable (the item's own title and
 * description) and Radio131313TrackInfoErrorRunnable (nothing to look up).
 */
public class Radio131313 extends StationActivity {
    /** The id that the loaded and expanded lists all carry: isSameAs compares it. */
    private static final String PLAYLIST_ID = "Radio131313/radio_playlist_515452_260045_131313";
    /**
     * The name newLoadIntent hands to createLoadIntent; getPlaylistFile returns the same string,
     * so both always agree.
     */
    private static final String PLAYLIST_FILE = "Radio131313_playlist.json";

    @Override
    protected int getTitleRes() {
        return R.string.Radio131313_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131313;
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
        // Only position tells the four resources apart in this int array, so keep the order files,
        // titles, descriptions, types.
        return new int[]{R.array.Radio131313_track_files, R.array.Radio131313_track_titles,
                R.array.Radio131313_track_descriptions, R.array.Radio131313_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131313_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131313_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // The status is whatever the manager has stored, read with this activity as the context.
        return Radio131313_PlaylistManager.getStoredStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        // Each of the three predicates asks the manager afresh with this activity; no answer is
        // cached here.
        return Radio131313_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131313_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131313_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // getCurrentPlaylist takes no context, so the list is shared by every instance of this
        // screen; setManagerPlaylist replaces that same list.
        return Radio131313_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131313_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        return Radio131313_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /**
     * Starts the lookup of the item's info, its helper taking the result:
     * Radio131313StreamInfoListener a live stream's station info,
     * Radio131313TrackInfoLoadedCallback the tags of a file or an asset. A stream whose lookup
     * failed before shows its own info; no item, or an asset that can't be opened, ends with
     * Radio131313TrackInfoErrorRunnable's toast. What closes the spinner is posted, as the spinner
     * is not yet showing.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        // No item: only the toast follows, and pendingTrack is not touched in this branch.
        if (track == null) {
            handler.post(new Radio131313TrackInfoErrorRunnable(this));
        }
        else if (track.trackType.isLiveStream()) {
            // A stream whose status page failed before skips a new request; this branch calls
            // showTrackInfo directly with StationInfo.empty(), reusing the station-info path
            // instead of a separate fallback. track.uri must not be null, while a null lastBadHtml
            // just never matches.
            if (track.uri.equals(lastBadHtml)) {
                showTrackInfo(track, StationInfo.empty());
            }
            else {
                // The listener keeps this track, so the answer describes it whatever pendingTrack
                // holds by then.
                lookUpStationInfo(track, new Radio131313StreamInfoListener(this, track));
            }
        }
        else if (!lookUpTags(track, new Radio131313TrackInfoLoadedCallback(this, track))) {
            // lookUpTags returned false, so no callback will clear pendingTrack; it is cleared
            // here before the toast is posted.
            pendingTrack = null;
            handler.post(new Radio131313TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Radio131313StreamInfoListener: a live stream's info. Real station info puts the song on air
     * under the item's title and the station's status and listeners below; StationInfo.empty()
     * (compared by identity) leaves the item's own title and description.
     */
    void showTrackInfo(AudioItem track, StationInfo info) {
        // A fresh answer and the remembered failure both go through postStationInfo, so the same
        // code shows both.
        postStationInfo(track, info);
    }

    // The steps that the helpers Radio131313TrackInfoLoadedCallback and
    // Radio131313DefaultTrackInfoRunnable take on this screen.

    /** The spinner's lookup is over: cancelling no longer has a task to stop. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The dialog's views show the new values from their top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** No track waits for its info any more, so the saved state starts no lookup again. */
    void clearPendingTrack() {
        pendingTrack = null;
    }
}
