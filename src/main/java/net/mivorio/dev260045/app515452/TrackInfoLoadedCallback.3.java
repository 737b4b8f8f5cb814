package net.mivorio.dev260045.app515452;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Radio131402 outer;
	private final AudioItem item;

	TrackInfoLoadedCallback(Radio131402 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed and dialog 2 is shown; the dismiss timer is restarted so the new
		// dialog gets a full timeout.
		outer.removeDialog(3);
		outer.stopAutoDismissTimer();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.makeTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.startAutoDismissTimer();
		outer.showDialog(2);
	}
}
