/*
 * Opens dialog 2 on Radio131229 for an AudioItem without a lookup result. It removes dialog 3 and
 * calls clearInfoLoader and clearGettingTrackInfo. It then takes the title and description from
 * the item, blanks the other fields and resets the scroll.
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows track info using only the track's own title and description.
 */
final class Radio131229DefaultTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearInfoLoader();
		// Unlike the lookup callback, this saves the state before the fields are filled, so the
		// saved state holds the reset values.
		outer.clearGettingTrackInfo();
        outer.trackInfoTitle = track.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
        outer.trackDescription = track.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Radio131229DefaultTrackInfoRunnable(Radio131229 outer, AudioItem track) {
		this.outer = outer;
        this.track = track;
    }

    final Radio131229 outer;

    final AudioItem track;
}
