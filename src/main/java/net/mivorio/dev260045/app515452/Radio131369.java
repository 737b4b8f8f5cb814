/*
 * The overrides hand StationActivity this station's strings, layout, track arrays and
 * Radio131369_PlaylistManager calls; each manager call is static and is given this screen. A
 * track-info request comes in through lookUpTrackInfo, which starts a lookup or posts a helper.
 * showTrackInfo and the tag callback then write the trackInfo strings, clear trackInfoTask and
 * pendingTrack, call fillTrackInfoView and show dialog 2. lastBadHtml, pendingTrack,
 * trackInfoTask, trackInfoView and those strings are fields shared with StationActivity and the
 * helpers.
 */
package net.mivorio.dev260045.app515452;

import android.app.Dialog;
import android.content.Intent;

/**
 * The station screen of Radio 131369 (see StationActivity): lists its playlist, plays it through
 * the bound AudioService and follows the service's broadcasts. Its tracks hold a playlist file, so
 * its list is loaded, expanded and saved by Radio131369_PlaylistManager; refresh expands it anew.
 *
 * <p>Track info (dialog 2, with dialog 3 as the spinner of the lookup) runs through the screen's
 * helpers: Radio131369TrackInfoFileListener hears a live stream's station lookup,
 * Radio131369TrackInfoLoadedCallback a file's or an asset's tag lookup, TrackInfoFallbackTask shows
 * a stream with no station info, and TrackInfoErrorTask closes the spinner with a toast when there
 * is no track to look up or its asset can't be opened.
 */
public class Radio131369 extends StationActivity {
    /**
     * Returned by getPlaylistId; the file name below is returned by getPlaylistFile and also
     * passed to createLoadIntent.
     */
    private static final String PLAYLIST_ID = "Radio131369/radio_playlist_515452_260045_131369";
    private static final String PLAYLIST_FILE = "Radio131369_playlist.json";

    @Override
    protected int getTitleRes() {
        return R.string.Radio131369_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131369;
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
        return new int[]{R.array.Radio131369_track_files, R.array.Radio131369_track_titles,
                R.array.Radio131369_track_descriptions, R.array.Radio131369_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131369_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131369_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131369_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131369_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131369_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131369_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The list is read and written through the manager's static methods, not kept in a field
        // of this screen.
        return Radio131369_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131369_PlaylistManager.setLoadedPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        return Radio131369_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /** Dialog 2 is made with the track-info strings in it; the helpers put in new ones before it shows again. */
    @Override
    protected Dialog createTrackInfoDialog() {
        Dialog dialog = super.createTrackInfoDialog();
        // Does nothing while trackInfoView is still null.
        fillTrackInfoView();
        return dialog;
    }

    /**
     * Left empty: showTrackInfo and Radio131369TrackInfoLoadedCallback call fillTrackInfoView
     * themselves before showDialog(2).
     */
    @Override
    protected void prepareTrackInfoDialog() {
    }

    /**
     * Starts the pending track's lookup with the helpers as its receivers: a live stream's station,
     * or a file's or an asset's tags. What can't be looked up goes to the helpers, posted, as the
     * spinner is still being shown.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        // With no pending track there is nothing to look up; the error task is posted and
        // pendingTrack is left as it is.
        if (track == null) {
            handler.post(new TrackInfoErrorTask(this));
        } else if (track.trackType.isLiveStream()) {
            // A null lastBadHtml never matches, as equals(null) is false; a match skips the
            // network lookup for a stream that failed before.
            if (track.uri.equals(lastBadHtml)) {
                // Not posted here, but showTrackInfo posts the fallback itself, since empty() is
                // the object it checks for.
                showTrackInfo(track, StationInfo.empty());
            } else {
                lookUpStationInfo(track, new Radio131369TrackInfoFileListener(this, track));
            }
        } else if (!lookUpTags(track, new Radio131369TrackInfoLoadedCallback(this, track))) {
            // Cleared here, unlike in the null-track branch, before the error task is posted.
            pendingTrack = null;
            handler.post(new TrackInfoErrorTask(this));
        }
    }

    // The steps the helpers take once a lookup has ended.

    /** The lookup that the spinner waited on is over. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** No track waits for its info any more. */
    void clearPendingTrack() {
        pendingTrack = null;
    }

    /** Puts the track-info strings into the dialog's rows, once it has been made; a row with none is hidden. */
    void fillTrackInfoView() {
        if (trackInfoView != null) {
            showTrackInfoFields();
            // A new fill always starts the view at its top, whatever the last track's scroll was.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Shows a live stream's station info: the song on air under the item's title, and the station's
     * status and listeners. With none ({@link StationInfo#empty()}), the item's own info.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        // Compared by identity, so only the object empty() returns counts as no info; any other
        // StationInfo object, whatever it holds, goes on to the dialog.
        if (info == null || info == StationInfo.empty()) {
            handler.post(new TrackInfoFallbackTask(this, item));
            return;
        }
        // Posted, so the dialog work runs on the handler's thread after the current callback
        // returns, in the order below.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                clearTrackInfoTask();
                clearPendingTrack();
                // The title comes from stationInfoTitle and the station text from stationInfoText;
                // artist, album and year are emptied for a stream.
                trackInfoTitle = stationInfoTitle(item, info);
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = stationInfoText(info);
                trackInfoDescription = item.description;
                // Runs after every string is set and before showDialog, so a dialog made earlier
                // shows this stream's values.
                fillTrackInfoView();
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }
}
