package net.mivorio.dev260045.app515452;

// Runnable - showDefaultTrackInfo
// Shows the track info dialog with only the item's own title and description.
final class Radio131222DefaultTrackInfoRunnable implements Runnable {

	/** Instance of the current Radio131222 activity. */
    final Radio131222 radio;

    /** 
     * The AudioItem whose title and description are shown. 
     */
    final AudioItem item;

    /**
     * @param radio the owning Radio131222 instance
     * @param item	the AudioItem containing the title and description values for the track
     */
    Radio131222DefaultTrackInfoRunnable(Radio131222 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		// 3: loading dialog, 2: track info dialog
		radio.removeDialog(3);
		radio.clearInfoTask();
		// Flags are cleared before the fields are filled in, whereas the callback path clears them
		// afterwards.
		radio.clearTrackInfoItem();
		radio.trackInfoTitle = item.title;
		// Only the item's own title and description are available here; the other fields are
		// blanked.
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
