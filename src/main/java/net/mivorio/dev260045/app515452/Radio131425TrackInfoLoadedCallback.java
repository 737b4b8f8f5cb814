/*
 * Turns the result of a tag lookup for one item into Radio131425's track fields. onComplete writes
 * the tags, or empty strings when there are none, together with the item's title and uri, and
 * opens dialog 2. onError delegates to Radio131425DefaultTrackInfoRunnable, so both paths end with
 * the same fields set and dialog 2 shown.
 */
package net.mivorio.dev260045.app515452;

final class Radio131425TrackInfoLoadedCallback
    implements MetadataReceiver
{

    Radio131425TrackInfoLoadedCallback(Radio131425 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo results)
    {
        // Closes dialog 3 before dialog 2 opens with the result.
        radio.removeDialog(3);
        radio.clearInfoLoader();
        radio.trackInfoTitle = audioItem.title;
        // With no result, artist, album and year are cleared, so values from an earlier track do
        // not show.
        if (results != null)
        {
            radio.trackArtist = results.getArtist();
            radio.trackAlbum = results.getAlbum();
            radio.trackYear = results.getYear();
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The shoutcast field is emptied on both branches.
        radio.trackShoutcast = "";
        // As in the default runnable, the description field holds the item's uri.
        radio.trackDescription = audioItem.uri;
        radio.resetTrackInfoScroll();
        // Set before showDialog so the dialog state is known as open when it is built.
        radio.showingTrackInfo = true;
        radio.clearGettingTrackInfo();
        radio.showDialog(2);
    }

    /** Tags that can't be read open the dialog as no result does. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task)
    {
        new Radio131425DefaultTrackInfoRunnable(radio, audioItem).run();
    }

    private final Radio131425 radio;
    private final AudioItem audioItem;
}
