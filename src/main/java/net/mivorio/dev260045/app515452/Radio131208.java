/*
 * Gives StationActivity Radio131208's resources, its playlist file and the static calls of
 * Radio131208_PlaylistManager, and decides how each track-info request is served. lookUpTrackInfo
 * starts a station lookup for a live stream, or a tag lookup otherwise, each with a helper as
 * receiver. When neither can run, it posts a helper that either fills the fields from the track or
 * reports the failure. Station results come back through showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

import android.content.Intent;

/**
 * Radio131208's station screen (see StationActivity). Its playlist is loaded, expanded and saved by
 * Radio131208_PlaylistManager and played by the bound AudioService, whose broadcasts keep the
 * title, time and buttons current. Track info is looked up with the shared tasks and shown by the
 * helpers Radio131208StreamInfoListener to Radio131208TrackInfoErrorRunnable, which set the track
 * info fields.
 */
public class Radio131208 extends StationActivity {
    private static final String PLAYLIST_ID = "Radio131208/radio_playlist_515452_260045_131208";
    private static final String PLAYLIST_FILE = "Radio131208_playlist.json";

    @Override
    protected int getTitleRes() {
        return R.string.Radio131208_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131208;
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
        return new int[]{R.array.Radio131208_track_files, R.array.Radio131208_track_titles,
                R.array.Radio131208_track_descriptions, R.array.Radio131208_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131208_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131208_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131208_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131208_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131208_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131208_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131208_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131208_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        // The same PLAYLIST_FILE is given to createLoadIntent and returned by getPlaylistFile, so
        // both name one file.
        return Radio131208_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /**
     * Looks up the pending track's info: its station's status page for a live stream, its tags
     * for a file or an asset. The helpers show what is found, or what the track itself says.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            // With no pending track nothing is started; the error helper is posted to close dialog
            // 3 with a toast.
            handler.post(new Radio131208TrackInfoErrorRunnable(this));
        } else if (track.trackType.isLiveStream()) {
            // lastBadHtml holds the last stream whose lookup failed, so asking for that stream
            // again skips the lookup and shows its own title and description. equals needs a
            // non-null uri, and a null lastBadHtml never matches.
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131208DefaultTrackInfoRunnable(this, track));
            } else {
                lookUpStationInfo(track, new Radio131208StreamInfoListener(this, track));
            }
        } else if (!lookUpTags(track, new Radio131208TrackInfoLoadedCallback(this, track))) {
            // When no tag lookup starts, the pending track is dropped here and the error toast is
            // shown, not the item's own info as for a known-bad stream.
            pendingTrack = null;
            handler.post(new Radio131208TrackInfoErrorRunnable(this));
        }
    }

    /** Shows a live stream's station info in place of the spinner: the song on air and the listeners. */
    void showTrackInfo(AudioItem track, StationInfo info) {
        showStationInfo(track, info);
    }
}
