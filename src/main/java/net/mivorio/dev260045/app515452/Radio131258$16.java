package net.mivorio.dev260045.app515452;

final class Radio131258$16 implements TrackInfoCallback {
	final Radio131258 radio;
	final /* synthetic */ AudioItem val$item;

	Radio131258$16(Radio131258 radio, AudioItem item) {
		this.radio = radio;
		this.val$item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and dialog 2 opened only after all the track fields are set.
		this.radio.removeDialog(3);
		Radio131258.access$5300(this.radio);
		this.radio.trackStation = this.val$item.title;
		if (trackInfo != null) {
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackTitle = trackInfo.title;
			this.radio.trackAlbum = trackInfo.album;
		} else {
			// A null trackInfo still opens the dialog, with empty artist, title and album, so the
			// station name and URL are shown.
			this.radio.trackArtist = "";
			this.radio.trackTitle = "";
			this.radio.trackAlbum = "";
		}
		this.radio.trackComment = "";
		this.radio.trackUrl = this.val$item.url;
		Radio131258.access$5000(this.radio);
		// trackInfoReady is set before showDialog so the dialog can use the fields set above.
		this.radio.trackInfoReady = true;
		Radio131258.access$5500(this.radio);
		this.radio.showDialog(2);
	}
}
