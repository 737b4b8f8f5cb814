/*
 * Builds Radio131334's track-info dialog from the item alone when its tags can't be read;
 * Radio131334TrackInfoLoadedCallback.onError runs it directly. It closes dialog 3 and clears the
 * pending task and item first, then sets showingTrackInfo and opens dialog 2 last.
 */
package net.mivorio.dev260045.app515452;

final class Radio131334DefaultTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Radio131334 radio;

    /**
     * Shows dialog 2 with only the item's own title and description, with all lookup fields
     * cleared.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearPendingTask();
        radio.clearPendingTrackItem();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio131334DefaultTrackInfoRunnable(Radio131334 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
