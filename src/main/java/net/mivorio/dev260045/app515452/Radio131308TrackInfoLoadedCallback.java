/*
 * Answers a tag lookup started by Radio131308.lookUpTrackInfo for one item; onError reuses
 * onComplete with null, so failures and empty results end the same way. The steps are ordered:
 * close dialog 3, drop the task, write every field, reset the scroll, set showingTrackInfo, clear
 * the pending track, and only then show dialog 2, so the fields are set before the dialog appears.
 */
package net.mivorio.dev260045.app515452;

/**
 * Callback for a track info lookup; fills the info fields and shows dialog 2.
 */
final class Radio131308TrackInfoLoadedCallback extends Object implements MetadataReceiver {

    final Radio131308 radio;
    final AudioItem item;

    Radio131308TrackInfoLoadedCallback(Radio131308 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        // Tags that can't be read are no track info.
        onComplete(task, null);
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        // Track looked up one way or another so dismiss dialog 3
        radio.removeDialog(3);
        Radio131308.clearTrackInfoTask(radio);
        // The title always comes from the item, never from the tags.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            // Empty strings rather than null, so the result dialog still shows with only title and
            // description.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every result so no value from an earlier station stays visible.
        radio.trackInfoShoutcast = "";
        // The description likewise always comes from the item.
        radio.trackInfoDescription = item.description;

        Radio131308.resetTrackInfoScroll(radio);
        // Always show results, also when no track info was found
        radio.showingTrackInfo = true;
        Radio131308.clearPendingTrack(radio);
        radio.showDialog(2);
    }
}
