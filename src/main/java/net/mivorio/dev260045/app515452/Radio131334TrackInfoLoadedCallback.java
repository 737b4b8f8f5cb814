package net.mivorio.dev260045.app515452;

final class Radio131334TrackInfoLoadedCallback implements MetadataReceiver
{

    final AudioItem val$item;
    final Radio131334 this$0;

    /**
     * Fills the track info fields from the lookup result, or empty strings when there is none,
     * then replaces the progress dialog 3 with dialog 2.
     */
    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearPendingTask();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.getArtist();
            this$0.trackInfoAlbum = trackinfo.getAlbum();
            this$0.trackInfoYear = trackinfo.getYear();
        } else
        {
            // Empty strings rather than null, so values from a previous track are cleared.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        // Set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrackItem();
        this$0.showDialog(2);
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task)
    {
        new Radio131334DefaultTrackInfoRunnable(this$0, val$item).run();
    }

    Radio131334TrackInfoLoadedCallback(Radio131334 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }
}
