package net.mivorio.dev260045.app515452;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Radio131208's station screen (see StationActivity). Its playlist is loaded, expanded and saved by
 * Radio131208_PlaylistManager and played by the bound AudioService, whose broadcasts keep the
 * title, time and buttons current. Track info is looked up with the shared tasks and shown by the
 * helpers Radio131208$15 to $18, which set the track info fields.
 */
public class Radio131208 extends StationActivity {
    private static final String PLAYLIST_ID = "Radio131208/radio_playlist_515452_260045_131208";
    private static final String PLAYLIST_FILE = "Radio131208_playlist.json";
    private static final String MANAGER_EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";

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
    protected String getManagerExtra() {
        return MANAGER_EXTRA;
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131208_PlaylistManager.readStatus(this);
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
        return Radio131208_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /** The list this station's manager expands carries no title. */
    @Override
    protected Playlist newTemplate() {
        Playlist template = super.newTemplate();
        template.title = null;
        return template;
    }

    /** No list is asked for while the manager loads or expands: that brings its list by broadcast. */
    @Override
    protected void openPlaylist() {
        openPlaylistUnlessManagerBusy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A list that the manager sent while the screen was stopped was missed: it is asked for again.
        if (playlist == null && !isManagerLoadingOrExpanding()) {
            loadPlaylist();
        }
    }

    /** The track info is not kept across the screen's recreation. */
    @Override
    protected void saveTrackInfo(Bundle outState) {
    }

    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
    }

    /** A loaded list leaves the refresh spinner alone; an expanded one stops it. */
    @Override
    protected void onPlaylistDelivered(boolean expanded) {
        if (expanded) {
            hideRefreshAction();
        }
    }

    @Override
    protected void onPlaybackStateChanged(AudioService.PlaybackState state) {
        if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Stopped) {
            setTimeText(TimeFormatter.format(0));
        }
        updateNowPlaying();
        notifyRows();
    }

    /** The title and the time change only while a track is loaded. */
    @Override
    protected void showServiceText() {
        if (audioService.isActive()) {
            setTrackTitle(audioService.getNowPlayingText());
            setTimeText(TimeFormatter.format(audioService.getPosition()));
        }
    }

    @Override
    protected void onPlayWithoutPlaylist() {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Share always shows, with its icon; the menu has no "go to the current track". */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        menu.removeItem(R.id.goto_current_track);
        return shown;
    }

    /** Share speaks of the service's track only while the service plays this station's list. */
    @Override
    protected AudioItem nowPlayingItem() {
        if (isPlayingPlaylist() && audioService.isActive()) {
            return audioService.getCurrentItem();
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * Looks up the pending track's info: its station's status page for a live stream, its tags
     * for a file or an asset. The helpers show what is found, or what the track itself says.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131208$18(this));
        } else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131208$17(this, track));
            } else {
                lookUpStationInfo(track, new Radio131208$15(this, track));
            }
        } else if (!lookUpTags(track, new Radio131208$16(this, track))) {
            pendingTrack = null;
            handler.post(new Radio131208$18(this));
        }
    }

    /** Shows a live stream's station info in place of the spinner: the song on air and the listeners. */
    void showTrackInfo(AudioItem track, StationInfo info) {
        showStationInfo(track, info);
    }
}
