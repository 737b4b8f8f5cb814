/*
 * Sets Radio131425's fallback track info for one item: it closes dialog 3, calls clearInfoLoader
 * and clearGettingTrackInfo, and opens dialog 2 with the item's title, the other fields empty.
 */
package net.mivorio.dev260045.app515452;

final class Radio131425DefaultTrackInfoRunnable
    implements Runnable
{

    Radio131425DefaultTrackInfoRunnable(Radio131425 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // The same fallback as a null result in onTrackInfoLoaded: only title and URL are filled,
        // the other fields are cleared.
        radio.removeDialog(3);
        radio.clearInfoLoader();
        radio.clearGettingTrackInfo();
        radio.trackInfoTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        // On this radio the description field holds the item's uri, not its description.
        radio.trackDescription = audioItem.uri;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio131425 radio;
    private final AudioItem audioItem;
}
