package net.mivorio.dev260045.app515452;

/** Fallback runnable showing only the item's own title and description. */
final class TrackInfoFallbackRunnable implements Runnable {
	private final Radio131244 owner;
    private final AudioItem item;

    /**
     * @param audioItem the item whose info is being fetched.
     */
    TrackInfoFallbackRunnable(Radio131244 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
    	owner.infoLoader = null;
    	// Unlike the ready callback, the pending item is cleared before the fields are set.
    	owner.gettingTrackInfo = null;

        owner.trackInfoTitle = item.title;
        // Blanks are used rather than null so the configured view never shows stale values from an
        // earlier track.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
};
