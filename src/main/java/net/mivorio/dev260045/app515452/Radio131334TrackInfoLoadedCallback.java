/*
 * Ends a tag lookup for one audio item on Radio131334. onComplete clears the pending task as soon
 * as dialog 3 is gone, writes all the fields, and clears the pending item only just before dialog
 * 2 opens. onError runs Radio131334DefaultTrackInfoRunnable at once, which clears both before
 * writing.
 */
package net.mivorio.dev260045.app515452;

final class Radio131334TrackInfoLoadedCallback implements MetadataReceiver
{

    final AudioItem item;
    final Radio131334 radio;

    /**
     * Fills the track info fields from the lookup result, or empty strings when there is none,
     * then replaces the progress dialog 3 with dialog 2.
     */
    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearPendingTask();
        // The title is the item's own, whatever the tags say.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else
        {
            // Empty strings rather than null, so values from a previous track are cleared.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always emptied on this path, even when tags were found.
        radio.trackInfoShoutcast = "";
        // The description too comes from the item, not the tags.
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // Set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.clearPendingTrackItem();
        radio.showDialog(2);
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task)
    {
        new Radio131334DefaultTrackInfoRunnable(radio, item).run();
    }

    Radio131334TrackInfoLoadedCallback(Radio131334 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
