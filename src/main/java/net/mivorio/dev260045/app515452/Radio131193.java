/*
 * Supplies StationActivity with this station's resources, its playlist file and the static calls
 * of Radio131193_PlaylistManager, and keeps its own six track-info strings. A track-info request
 * reaches lookUpTrackInfo. That method either starts a station or tag lookup with a helper as
 * receiver, or posts a helper straight away. The helpers and deliverStationInfo fill the six
 * fields, and fillTrackInfoView copies them into the dialog's view. saveTrackInfo and
 * restoreTrackInfo carry those fields and the failed-stream address across a recreated activity,
 * alongside whatever the base class saves.
 */
package net.mivorio.dev260045.app515452;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * The station screen of Radio 131193 (see StationActivity): plays its playlist through the bound
 * AudioService and keeps the list, the controls and the track-info dialogs in step with the
 * service's broadcasts.
 *
 * <p>Its tracks hold a playlist file, so Radio131193_PlaylistManager loads the list from its saved
 * file, or expands it from the station's arrays and saves it; refresh expands it anew. Track info
 * runs through the screen's helpers: StreamInfoListener hears a live stream's station lookup,
 * TrackInfoLoadedCallback a file's or an asset's tag lookup, EmptyTrackInfoRunnable shows a track
 * with no info to be had, and TrackInfoErrorRunnable closes a progress dialog with no track to look
 * up. Dialog 2 shows the track info, dialog 3 is the progress ("buffering") dialog of a lookup; the
 * helpers fill this screen's own track fields below.
 */
public class Radio131193 extends StationActivity {
    /**
     * PLAYLIST_FILE is returned by getPlaylistFile and also passed to createLoadIntent, so both
     * name the same file.
     */
    private static final String PLAYLIST_ID = "Radio131193/radio_playlist_515452_260045_131193";
    private static final String PLAYLIST_FILE = "Radio131193_playlist.json";

    /** What the track-info dialog shows; the helpers fill it in. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    /** The station's status for a live stream; nothing for a file. */
    String trackComment;
    String trackDescription;
    /** True while the track-info dialog is up. */
    boolean trackInfoAvailable;
    /**
     * The address of the live stream whose station lookup last failed: asked for again, the stream
     * is shown at once without station info.
     */
    volatile String streamInfoMessage;

    @Override
    protected int getTitleRes() {
        return R.string.Radio131193_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio131193;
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
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return new int[]{R.array.Radio131193_track_files, R.array.Radio131193_track_titles,
                R.array.Radio131193_track_descriptions, R.array.Radio131193_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio131193_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Radio131193_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Radio131193_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Radio131193_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Radio131193_PlaylistManager.isLoading(this) || Radio131193_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Radio131193_PlaylistManager.isSaving(this) || Radio131193_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio131193_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist list) {
        Radio131193_PlaylistManager.setCurrentPlaylist(list);
    }

    @Override
    protected Intent newLoadIntent() {
        return Radio131193_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /** The pending lookup and the dialog's state, with this screen's own track fields. */
    @Override
    protected void saveTrackInfo(Bundle outState) {
        // super runs first, so the base class's entries sit in the same Bundle as these.
        super.saveTrackInfo(outState);
        // The six fields go into one array in a fixed order that restoreTrackInfo reads back by
        // index; adding a field means changing both methods.
        outState.putStringArray("TrackInfo", new String[]{trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription});
        outState.putString("StreamInfoMessage", streamInfoMessage);
    }

    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
        super.restoreTrackInfo(savedInstanceState);
        // The Bundle must come from saveTrackInfo: without the "TrackInfo" entry, getStringArray
        // returns null and the indexing below throws.
        String[] info = savedInstanceState.getStringArray("TrackInfo");
        trackTitle = info[0];
        trackArtist = info[1];
        trackAlbum = info[2];
        trackYear = info[3];
        trackComment = info[4];
        trackDescription = info[5];
        // A missing entry gives null, which means no failed stream is remembered and the next
        // live-stream request is looked up.
        streamInfoMessage = savedInstanceState.getString("StreamInfoMessage");
    }

    /** Dialog 2 shows this screen's track fields; dismissed in any way, it is no longer up. */
    @Override
    protected Dialog createTrackInfoDialog() {
        // The OK button has no listener of its own. AlertDialog still dismisses on it, which runs
        // the dismiss listener set below.
        AlertDialog dialog = trackInfoDialogBuilder()
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The view is filled once the dialog exists, so its first showing has the current fields;
        // fillTrackInfoView does nothing while trackInfoView is null.
        fillTrackInfoView();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                trackInfoAvailable = false;
            }
        });
        return dialog;
    }

    @Override
    protected void prepareTrackInfoDialog() {
        // The view is refilled from the fields on each call, so a dialog made for an earlier track
        // shows the latest values.
        fillTrackInfoView();
    }

    /**
     * Starts the pending track's lookup with the helpers as its receivers: a live stream's station,
     * or a file's or an asset's tags. What can't be looked up goes to the helpers at once, posted,
     * as the progress dialog is still being shown.
     */
    @Override
    protected void lookUpTrackInfo(AudioItem track) {
        // A null track starts no lookup; only the error helper is posted.
        if (track == null) {
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (track.trackType.isLiveStream()) {
            // equals needs a non-null track.uri, and a null streamInfoMessage never matches, so
            // the lookup goes ahead. Example: after a failure for stream A, a new request for A
            // posts the empty-info helper, while stream B is still looked up.
            if (track.uri.equals(streamInfoMessage)) {
                handler.post(new EmptyTrackInfoRunnable(this, track));
            } else {
                lookUpStationInfo(track, new StreamInfoListener(this, track));
            }
        } else if (!lookUpTags(track, new TrackInfoLoadedCallback(this, track))) {
            handler.post(new EmptyTrackInfoRunnable(this, track));
        }
    }

    /** Ends the lookup that the progress dialog waits on; one still running is cancelled. */
    void cancelTrackInfoTask() {
        if (trackInfoTask != null) {
            // The field is nulled after cancelling, so a second call does nothing.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * The progress dialog is getting no track's info any more: shown now, it has nothing to look
     * up and closes with a toast.
     */
    void clearPendingTrack() {
        pendingTrack = null;
    }

    /** A live stream's station info, or with none ({@link StationInfo#empty()}) the stream's own. */
    void deliverStationInfo(AudioItem item, StationInfo info) {
        // The check uses ==, so only the very instance returned by StationInfo.empty() counts as
        // empty. That fallback runs at once on this thread, not posted.
        if (info == null || info == StationInfo.empty()) {
            new EmptyTrackInfoRunnable(this, item).run();
            return;
        }
        // The waiting state is torn down first. The fields are then filled and copied into the
        // view before the dialog is shown, so it opens with this stream's values.
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        cancelTrackInfoTask();
        clearPendingTrack();
        trackTitle = stationInfoTitle(item, info);
        // Station info has no artist, album or year here, so those are blanked and the station
        // text goes into trackComment.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = stationInfoText(info);
        trackDescription = item.description;
        fillTrackInfoView();
        trackInfoAvailable = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /** Puts the track's info into the track-info dialog, once it has been made; a field with none is hidden. */
    void fillTrackInfoView() {
        if (trackInfoView != null) {
            showTrackInfoValues(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
            // Scrolling to the top keeps a long earlier entry from leaving the new one part-way
            // down.
            trackInfoView.scrollTo(0, 0);
        }
    }
}
