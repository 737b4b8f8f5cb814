/*
 * Takes the tag lookup that Radio131279.lookUpTrackInfo starts for an item that is not a live
 * stream, and fills the track-info fields before opening dialog 2. The title and description come
 * from the captured item, and artist, album and year come from a non-null result. onError runs
 * Radio131279DefaultTrackInfoRunnable on the calling thread, which gives the same fields as a null
 * result.
 */
package net.mivorio.dev260045.app515452;

// Implement the track info callback interface
final class Radio131279TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131279 radio;
    final AudioItem item;

    Radio131279TrackInfoLoadedCallback(final Radio131279 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // The track info callback function
    @Override
    public final void onComplete(final TrackInfoTask<?, ?> task, final AudioInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown, so both are never on screen together.
        radio.removeDialog(3);
        // This matches what lookUpTrackInfo does itself when lookUpTags returns false.
        Radio131279.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the title and description only.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here because this info comes from the track, not
        // the stream.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131279.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // pendingTrack is cleared only once every field is written.
        Radio131279.clearPendingTrack(radio);
        radio.showDialog(2);
    }

    // Tags that can't be read open the same dialog with the item's own title and description.
    @Override
    public final void onError(final TrackInfoTask<?, ?> task) {
        new Radio131279DefaultTrackInfoRunnable(radio, item).run();
    }
}
