/*
 * Closes dialog 3, clears the owner's track info task and pending track, then opens dialog 2 with
 * only the item's title and description, blanking artist, album, year and shoutcast fields and
 * resetting scroll; TrackInfoLoadCallback runs it on error.
 */
package net.mivorio.dev260045.app515452;

final class TrackInfoFallback implements Runnable {
	private final Radio131287 owner;
	private final AudioItem item;

    TrackInfoFallback(Radio131287 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		// The pending item is dropped before the fields are filled.
		owner.clearPendingTrack();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
