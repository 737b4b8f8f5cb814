package net.mivorio.dev260045.app515452;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	private final Radio131287 owner;
	private final AudioItem item;

    TrackInfoLoadCallback(Radio131287 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown with the track details.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.markTrackInfoShowing();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
