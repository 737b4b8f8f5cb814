/*
 * Shows dialog 2 for an item using only its title and description, with the other track info
 * fields blanked and no metadata lookup.
 */
package net.mivorio.dev260045.app515452;

final class ShowTrackInfoTask implements Runnable {

	private final Radio131402 owner;
	private final AudioItem item;

	ShowTrackInfoTask(Radio131402 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The timer is stopped and then started, so its countdown begins again from this point.
		owner.stopAutoDismissTimer();
		owner.startAutoDismissTimer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.makeTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
