/*
 * Receives the tags read for an item and shows them. After closing dialog 3 and cancelling the
 * track-info task, it takes the title and description from the item, and the artist, album and
 * year from the tags, or blank when none arrived. It then fills the view, marks the info
 * available, clears the pending track and opens dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131193 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio131193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** Tags that can't be read show the item as a null result does. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        onComplete(task, null);
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.trackTitle = item.title;

        if (trackInfo != null) {
            radio.trackArtist = trackInfo.getArtist();
            radio.trackAlbum = trackInfo.getAlbum();
            radio.trackYear = trackInfo.getYear();
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        // The comment is always blank, even when tags were read.
        radio.trackComment = "";
        radio.trackDescription = item.description;

        radio.fillTrackInfoView();
        radio.trackInfoAvailable = true;
        radio.clearPendingTrack();
        radio.showDialog(2);
    }
}
