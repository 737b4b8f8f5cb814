/*
 * Fills Radio131313's track-info fields from the item alone and shows dialog 2.
 * Radio131313TrackInfoLoadedCallback.onError runs it directly, on that callback's thread. Dialog 3
 * and the task are cleared first, then every field is written, so nothing from an earlier track
 * remains.
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows the track info dialog for an item with only its title and description.
 */
final class Radio131313DefaultTrackInfoRunnable implements Runnable {
	final Radio131313 radio;
    final AudioItem item;

    Radio131313DefaultTrackInfoRunnable(Radio131313 app, AudioItem audioItem) {
    	radio = app;
    	item = audioItem;
    }

    @Override
	public final void run() {
    	radio.removeDialog(3);
        radio.clearTrackInfoTask();
        // Unlike Radio131313TrackInfoLoadedCallback, the pending track is cleared before the
        // fields are filled.
        radio.clearPendingTrack();
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
