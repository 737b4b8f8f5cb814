package net.mivorio.dev260045.app515452;

final class Radio131334DefaultTrackInfoRunnable
    implements Runnable
{

    final AudioItem val$item;
    final Radio131334 this$0;

    /**
     * Shows dialog 2 with only the item's own title and description, with all lookup fields
     * cleared.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearPendingTask();
        this$0.clearPendingTrackItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio131334DefaultTrackInfoRunnable(Radio131334 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }
}
