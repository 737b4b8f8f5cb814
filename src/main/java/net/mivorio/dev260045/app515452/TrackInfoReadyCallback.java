package net.mivorio.dev260045.app515452;

/** Callback to display info for a track. */
final class TrackInfoReadyCallback implements MetadataReceiver {
	private final Radio131244 owner;
    private final AudioItem item;

    /**
     * @param audioItem the AudioItem whose info is being fetched.
     */
    TrackInfoReadyCallback(Radio131244 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /** Tags that can't be read open the dialog as a null result does. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        onComplete(task, null);
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        // Dialog 3 is removed and the finished lookup dropped before the new details are filled
        // in, so stale info is not shown.
        owner.removeDialog(3);
        owner.infoLoader = null;

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's title and description with
        // blank artist, album and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.getArtist();
            owner.trackAlbum = trackInfo.getAlbum();
            owner.trackInfoYear = trackInfo.getYear();
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        // All fields are set and the scroll reset before dialog 2 is shown, so the dialog opens
        // with current values.
        owner.showDialog(2);
    }
};
