/*
 * Receives one tag lookup for a single item. Success writes the title, artist, album, year and
 * description into Radio131140's fields and opens dialog 2. Failure clears the lookup and the
 * pending track, then hands off to Radio131140TrackInfoErrorRunnable.
 */
package net.mivorio.dev260045.app515452;

// Fills in and shows the track info dialog once track info arrives
final class Radio131140TrackInfoLoadedCallback implements MetadataReceiver {

    Radio131140TrackInfoLoadedCallback(Radio131140 radio, AudioItem item) {
        super();
		this.radio = radio;
		this.item = item;
    }

    /** Tags that could not be read close the progress dialog with a toast. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        // Task and pending track are cleared here because the error runnable only closes dialog 3
        // and shows a toast.
        radio.clearTrackInfoTask();
        radio.clearPendingTrack();
        new Radio131140TrackInfoErrorRunnable(radio).run();
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen at the same
        // time.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        // Title and description always come from the item; only artist, album and year come from
        // the tags.
        if (trackInfo != null) {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Tag lookups carry no shoutcast data, so that field is blanked every time.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // Here clearPendingTrack runs after the fields are filled, but
        // Radio131140DefaultTrackInfoRunnable calls it before filling them.
        radio.clearPendingTrack();
        radio.showDialog(2);
    }

	private final Radio131140 radio;
	private final AudioItem item;

}
