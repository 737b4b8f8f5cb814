package net.mivorio.dev260045.app515452;

final class Radio131208$16 implements TrackInfoCallback {

	final Radio131208 radio;
	final AudioItem item;

	Radio131208$16(Radio131208 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio131208.access$5300(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio131208.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio131208.access$5500(this.radio);
		// showingTrackInfo is set before dialog 2 opens, which reads these fields.
		this.radio.showDialog(2);
	}
}
