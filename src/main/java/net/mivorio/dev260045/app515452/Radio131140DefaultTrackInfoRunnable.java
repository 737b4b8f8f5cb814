/*
 * Runs on Radio131140's handler: it closes dialog 3, ends the lookup state, fills the track-info
 * fields from the item alone and opens dialog 2.
 */
package net.mivorio.dev260045.app515452;

// Shows the track info dialog with only the item's own title and description
final class Radio131140DefaultTrackInfoRunnable implements Runnable {

    Radio131140DefaultTrackInfoRunnable(Radio131140 radio, AudioItem item) {
        super();
		this.radio = radio;
		this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first so it never stays open under dialog 2.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingTrack();
        // The fields are set by hand here because no track info lookup result is available.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll reset and flag come before showDialog(2), so the dialog opens at its top.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
	
	private final Radio131140 radio;
	private final AudioItem item;

}
