/*
 * Runnable that shows track info for an item without looked-up details: it removes dialog 3,
 * clears the radio's pending lookup state, fills in only the item's title and description, blanks
 * the other fields and shows dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class TrackInfoFallbackTask
    implements Runnable
{

    final Radio131369 radio;

    final AudioItem item;

    TrackInfoFallbackTask(Radio131369 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingTrack();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.fillTrackInfoView();
        // Set after the view is filled and before the dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
