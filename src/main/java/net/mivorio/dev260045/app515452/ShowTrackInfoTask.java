package net.mivorio.dev260045.app515452;

final class ShowTrackInfoTask implements Runnable {

	private final Radio131402 outer;
	private final AudioItem item;

	ShowTrackInfoTask(Radio131402 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the track info from the item alone, leaving every fetched field empty.
		outer.removeDialog(3);
		outer.stopAutoDismissTimer();
		outer.startAutoDismissTimer();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.makeTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
