package net.mivorio.dev260045.app515452;

// MetadataReceiver
final class Radio131222TrackInfoCallback implements MetadataReceiver {

	/** Instance of the Radio131222. */
    final Radio131222 radio;

    /** The instance of the current track AudioItem */
    final AudioItem item;

    /** 
     * @param radio the owning Radio131222 instance
     * @param item	the AudioItem whose info is requested.
     */
    Radio131222TrackInfoCallback(Radio131222 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
	/**
	 * Fills in the track info fields from the retrieved TrackInfo, if any, and shows the track info dialog.
	 */
	@Override
	public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
		// 3: loading dialog, 2: track info dialog
		radio.removeDialog(3);
		radio.clearInfoTask();
		// The title and description always come from the item itself; only artist, album and year
		// come from trackInfo.
		radio.trackInfoTitle = item.title;

		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			// Blanked when there is no trackInfo, so the dialog shows no values left from an
			// earlier track.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		// The flag is set and the fields filled in before showDialog(2) so the dialog shows the
		// new values.
		radio.showingTrackInfo = true;
		radio.clearTrackInfoItem();
		radio.showDialog(2);
	}

	/** Tags that can't be read show the dialog as a lookup without tags does. */
	@Override
	public final void onError(TrackInfoTask<?, ?> task) {
		onComplete(task, null);
	}
}
