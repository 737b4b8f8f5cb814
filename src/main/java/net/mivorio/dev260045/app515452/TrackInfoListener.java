package net.mivorio.dev260045.app515452;

/**
 * On a track info reply, replaces dialog 3 with dialog 2 filled from the reply and item.
 */
final class TrackInfoListener
implements MetadataReceiver
{
    TrackInfoListener(final Radio131387 activity, final AudioItem audioItem)
    {
        super();

        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onComplete(final TrackInfoTask<?, ?> task, final AudioInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null reply still shows the dialog, with blank artist, song and album.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.getArtist();
            owner.trackYear = trackInfo.getYear();
            owner.trackAlbum = trackInfo.getAlbum();
        }
        else {
            owner.trackArtist = "";
            owner.trackYear = "";
            owner.trackAlbum = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.uri;
        owner.resetTrackInfoScroll();
        // Set after resetTrackInfoScroll, so the flag is only true once the fields are set up.
        owner.showingTrackInfo = true;
        owner.clearPendingTrack();
        owner.showDialog(2);
    }

    /** Tags that can't be read show the dialog as a null reply does. */
    @Override
    public final void onError(final TrackInfoTask<?, ?> task)
    {
        onComplete(task, null);
    }

    private final Radio131387 owner;
    private final AudioItem item;
}
