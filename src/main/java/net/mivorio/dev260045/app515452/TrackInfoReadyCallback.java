package net.mivorio.dev260045.app515452;

/** Callback to display info for a track. */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	private final Radio131244 owner;
    private final AudioItem item;

    /**
     * @param audioItem the AudioItem whose info is being fetched.
     */
    TrackInfoReadyCallback(Radio131244 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and any open info view dismissed before the new details are filled
        // in, so stale info is not shown.
        owner.removeDialog(3);
        owner.dismissTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's title and description with
        // blank artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.configureTrackInfo();
        owner.showingTrackInfo = true;
        owner.showTrackInfoButton();
        // All fields are set and configureTrackInfo runs before dialog 2 is shown, so the dialog
        // opens with current values.
        owner.showDialog(2);
    }
};
