package net.mivorio.dev260045.app515452;

/**
 * Shows the track info dialog with whatever the lookup returned once the progress dialog is
 * removed.
 */
final class Radio131355$16 implements TrackInfoCallback {
	final Radio131355 radio;
	private final AudioItem item;

	Radio131355$16(Radio131355 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.setButtonStates();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateMediaButtons();
		radio.showingTrackInfo = true;
		radio.updateRemoteClientRestricted();
		radio.showDialog(2);
	}
}
