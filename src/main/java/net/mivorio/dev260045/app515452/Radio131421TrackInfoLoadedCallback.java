/*
 * Turns the result of a tag lookup for one item into Radio131421's track info. onComplete fills
 * the fields from the tags and opens dialog 2. onError falls back to
 * Radio131421DefaultTrackInfoRunnable, so both paths end with dialog 2 showing.
 */
package net.mivorio.dev260045.app515452;

final class Radio131421TrackInfoLoadedCallback
    implements MetadataReceiver
{

    Radio131421TrackInfoLoadedCallback(Radio131421 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track info fields. When trackInfo is null, artist, album and
     * year are set to empty strings instead of nulls. Dialog 2 is shown last, after
     * showingTrackInfo is set.
     */
    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio131421.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is emptied whatever the result; StationActivity then hides its row,
        // as it hides any empty value.
        radio.trackInfoShoutcast = "";
        // The description always comes from the item, not from the tags.
        radio.trackInfoDescription = item.description;
        Radio131421.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio131421.clearPendingTrack(radio);
        radio.showDialog(2);
    }

    /** Tags that can't be read show the item's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task)
    {
        // Runs in place on the thread that delivers onError; it is not posted.
        new Radio131421DefaultTrackInfoRunnable(radio, item).run();
    }

    final Radio131421 radio;
    final AudioItem item;
}
