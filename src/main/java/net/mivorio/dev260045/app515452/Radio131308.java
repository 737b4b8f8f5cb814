package net.mivorio.dev260045.app515452;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * The station screen of Radio131308 (see StationActivity). Its playlist is loaded, expanded and
 * saved by Radio131308_PlaylistManager and played by the bound AudioService, whose broadcasts keep
 * the title, time and buttons in step. A row's track info is looked up with the shared tasks,
 * whose answers go to the helpers Radio131308$15 to $18; they fill the track-info fields and show
 * dialog 2.
 */
public class Radio131308 extends StationActivity {
    private static final String PLAYLIST_ID = "Radio131308/radio_playlist_515452_260045_131308";
    private static final String PLAYLIST_FILE = "Radio131308_playlist.json";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";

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
    protected String getManagerExtra() {
        return EXTRA_PREFIX;
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131308_PlaylistManager.getStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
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

    /** No list is asked for while the manager loads or expands: that brings its list by broadcast. */
    @Override
    protected void openPlaylist() {
        openPlaylistUnlessManagerBusy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A list the manager sent while this screen was stopped was missed: it is asked for again.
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

    /** A list from the manager opens this screen from the player's notification. */
    @Override
    protected void takePlaylist(Playlist newList) {
        newList.ownerClassName = getClass().getName();
        super.takePlaylist(newList);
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
     * Starts the lookup of the pending track's info, as dialog 3 opens: the station's status page
     * for a live stream, the tags of an asset or a remote file. The helpers take the answers; what
     * they post closes dialog 3 after it has opened.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131308$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131308$17(this, track));
            }
            else {
                lookUpStationInfo(track, new Radio131308$15(this, track));
            }
        }
        else if (!lookUpTags(track, new Radio131308$16(this, track))) {
            pendingTrack = null;
            handler.post(new Radio131308$18(this));
        }
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** $15: the station info of the item's stream came. */
    static void access$3100(Radio131308 radio, AudioItem item, StationInfo info) {
        radio.showStationInfo(item, info);
    }

    /** $16, $17: the lookup is over. */
    static void access$5300(Radio131308 radio) {
        radio.trackInfoTask = null;
    }

    /** $16, $17: the info about to show starts at its top. */
    static void access$5000(Radio131308 radio) {
        radio.trackInfoScrollY = 0;
    }

    /** $16, $17: no track waits for its info any more. */
    static void access$5500(Radio131308 radio) {
        radio.pendingTrack = null;
    }
}
