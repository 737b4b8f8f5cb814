package net.mivorio.dev260045.app515452;

final class Radio131258$17 implements Runnable {
	final Radio131258 radio;
	final /* synthetic */ AudioItem val$item;

	Radio131258$17(Radio131258 radio, AudioItem item) {
		this.radio = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// This follows the same sequence as the track info callback but always clears the track
		// details, leaving only the station title and URL.
		this.radio.removeDialog(3);
		Radio131258.access$5300(this.radio);
		Radio131258.access$5500(this.radio);
		this.radio.trackStation = this.val$item.title;
		this.radio.trackArtist = "";
		this.radio.trackTitle = "";
		this.radio.trackAlbum = "";
		this.radio.trackComment = "";
		this.radio.trackUrl = this.val$item.url;
		Radio131258.access$5000(this.radio);
		this.radio.trackInfoReady = true;
		this.radio.showDialog(2);
	}
}
