/*
 * Ends a tag lookup that Radio131313.lookUpTrackInfo started for one item. onComplete writes the
 * fields in a set order, closing dialog 3 and dropping the task first and showing dialog 2 last,
 * so the dialog opens on fully written values. onError hands over to
 * Radio131313DefaultTrackInfoRunnable, which runs at once.
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows the track info dialog for an item once its track info arrives.
 */
final class Radio131313TrackInfoLoadedCallback implements MetadataReceiver {
	final Radio131313 radio;
    final AudioItem item;

    Radio131313TrackInfoLoadedCallback(Radio131313 app, AudioItem audioItem) {
    	radio = app;
    	item = audioItem;
    }

    @Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
    	// Removes dialog 3 before showing dialog 2.
    	radio.removeDialog(3);
        radio.clearTrackInfoTask();

        // Title and description are taken from the item whatever the tags hold; only artist, album
        // and year come from info.
        radio.trackInfoTitle = item.title;
        // A null result clears the artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
        	radio.trackInfoArtist = info.getArtist();
        	radio.trackInfoAlbum = info.getAlbum();
        	radio.trackInfoYear = info.getYear();
        }
        else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // Emptied on every result, even when tags are present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // The pending track is cleared after showingTrackInfo is set.
        radio.clearPendingTrack();
        
        radio.showDialog(2);
    }

    // Tags that can't be read show the item's own title and description, through
    // Radio131313DefaultTrackInfoRunnable.
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        new Radio131313DefaultTrackInfoRunnable(radio, item).run();
    }
}
