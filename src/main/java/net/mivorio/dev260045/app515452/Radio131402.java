/*
 * The overrides hand StationActivity this station's strings, layout, arrays and
 * Radio131402_PlaylistManager calls. lookUpTrackInfo sends a request to a lookup or to a posted
 * helper, and showTrackInfo fills the dialog for a stream. The auto-dismiss timer and
 * showingTrackInfo work as a pair: showTrackInfo and restoreTrackInfo start the timer once the
 * flag is true. The dialog's dismiss listener stops the timer and clears the flag, however the
 * dialog closed. makeTrackInfoDialog runs on create, on prepare and in showTrackInfo, so a dialog
 * 2 shown again gets the current strings.
 */
package net.mivorio.dev260045.app515452;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * The station screen of Radio 131402 (see StationActivity): plays its playlist through the bound
 * AudioService and keeps the list, the controls and the track-info dialogs in step with the
 * service's broadcasts.
 *
 * <p>Its tracks hold a playlist file, so Radio131402_PlaylistManager loads the list from its saved
 * file, or, with none saved, expands it from the station's arrays and saves it; refresh expands it
 * anew. Track info runs through the screen's helpers: Radio131402StreamInfoListener hears a live
 * stream's station lookup, Radio131402TrackInfoLoadedCallback a file's or an asset's tag lookup,
 * ShowTrackInfoTask shows a track with no info to be had (a stream whose lookup failed before, an
 * asset that can't be opened), and Radio131402TrackInfoErrorTask closes a progress dialog with no
 * track to look up. A track-info dialog closes by itself after a while.
 */
public class Radio131402 extends StationActivity {
    private static final String PLAYLIST_ID = "Radio131402/radio_playlist_515452_260045_131402";
    private static final String PLAYLIST_FILE = "Radio131402_playlist.json";
    /** How long a track-info dialog stays up unless it is closed first. */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;

    /** Closes the track-info dialog when its time is up. */
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            // Skipped once the dialog has closed, as the dismiss listener clears showingTrackInfo;
            // dismissing here runs that same listener.
            if (showingTrackInfo) {
                dismissDialog(TRACK_INFO_DIALOG);
            }
        }
    };

    @Override
    protected int getTitleRes() {
        return R.string.Radio131402_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131402;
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
        return new int[]{R.array.Radio131402_track_files, R.array.Radio131402_track_titles,
                R.array.Radio131402_track_descriptions, R.array.Radio131402_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131402_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131402_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131402_PlaylistManager.readStoredStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131402_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131402_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131402_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131402_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131402_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        return Radio131402_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /** A track-info dialog that comes back with the screen gets a full timeout again. */
    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
        super.restoreTrackInfo(savedInstanceState);
        if (showingTrackInfo) {
            startAutoDismissTimer();
        }
    }

    /** Dialog 2; closed by the user or by its timer, it is no longer up. */
    @Override
    protected Dialog createTrackInfoDialog() {
        // The OK button has no listener of its own; an AlertDialog button closes the dialog, which
        // runs the dismiss listener below.
        AlertDialog dialog = trackInfoDialogBuilder()
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // A no-op while trackInfoView is null; otherwise the current strings go in before the
        // dialog is returned.
        makeTrackInfoDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Removing the pending post keeps it from closing a later dialog: a dialog closed
                // by hand at 10 s would otherwise leave its post to fire at 30 s.
                stopAutoDismissTimer();
                showingTrackInfo = false;
            }
        });
        return dialog;
    }

    @Override
    protected void prepareTrackInfoDialog() {
        // Refilled on every prepare, so a dialog made for an earlier track shows the current
        // strings.
        makeTrackInfoDialog();
    }

    /**
     * Starts the pending track's lookup with the helpers as its receivers: a live stream's station,
     * or a file's or an asset's tags. What can't be looked up goes to the helpers at once, posted,
     * as the progress dialog is still being shown.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131402TrackInfoErrorTask(this));
        } else if (track.trackType.isLiveStream()) {
            // A null lastBadHtml never matches, as equals(null) is false; a stream that matches
            // shows its own info without a new lookup.
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new ShowTrackInfoTask(this, track));
            } else {
                lookUpStationInfo(track, new Radio131402StreamInfoListener(this, track));
            }
        } else if (!lookUpTags(track, new Radio131402TrackInfoLoadedCallback(this, track))) {
            // When lookUpTags cannot start, the item's own info is shown rather than an error
            // toast.
            handler.post(new ShowTrackInfoTask(this, track));
        }
    }

    /**
     * A live stream's station info: the song on air under the item's title, and the station's
     * status; with none (a failed lookup), the item's own info.
     */
    void showTrackInfo(AudioItem item, StationInfo info) {
        if (info == null) {
            // Run at once rather than posted, on whatever thread delivered the result.
            new ShowTrackInfoTask(this, item).run();
            return;
        }
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        // Stopped before the new start below, so only one autoDismiss post is pending: a result
        // arriving 20 s into a shown dialog gives a fresh 30 s rather than the 10 s left.
        stopAutoDismissTimer();
        trackInfoTitle = stationInfoTitle(item, info);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = stationInfoText(info);
        trackInfoDescription = item.description;
        // Runs after every string is set and before showDialog, so an existing dialog shows this
        // stream's values.
        makeTrackInfoDialog();
        showingTrackInfo = true;
        // Started after showingTrackInfo is true, since autoDismiss only closes the dialog while
        // that flag holds.
        startAutoDismissTimer();
        showDialog(TRACK_INFO_DIALOG);
    }

    /** The track-info dialog closes by itself when its time is up. */
    void startAutoDismissTimer() {
        // The same Runnable object is posted each time, so removeCallbacks(autoDismiss) removes
        // every pending post of it.
        handler.postDelayed(autoDismiss, TRACK_INFO_TIMEOUT_MILLIS);
    }

    void stopAutoDismissTimer() {
        handler.removeCallbacks(autoDismiss);
    }

    /**
     * Puts the track's info into the track-info dialog, once the dialog has been made; a field with
     * none is hidden.
     */
    void makeTrackInfoDialog() {
        if (trackInfoView != null) {
            showTrackInfoFields();
            // Each fill starts the view at its top.
            trackInfoView.scrollTo(0, 0);
        }
    }
}
