/*
 * Receives a tag lookup for one AudioItem on Radio131215 and turns it into the screen's track
 * fields before opening dialog 2. An error is handed on as a null result, so both paths show the
 * item's own title and description.
 */
package net.mivorio.dev260045.app515452;

final class Radio131215TrackInfoLoadedCallback
    implements MetadataReceiver
{
    final Radio131215 radio;
    final AudioItem item;
    Radio131215TrackInfoLoadedCallback(Radio131215 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(TrackInfoTask<?, ?> task)
    {
        // Tags that can't be read are shown as no track info coming back.
        onComplete(task, null);
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo)
    {
        // Closes the progress dialog with id 3 before dialog 2 shows the result.
        radio.removeDialog(3);
        // pendingTask is dropped first; pendingItem stays set until every field is written.
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // When no track info comes back, the artist, album and year fields are cleared so values
        // from a previous item are not shown.
        if (trackInfo != null)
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
        // A tag lookup never carries shoutcast text, so that field is blanked on every path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Fields are set first so the refreshed views and dialog 2 show this item's data.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared just before showDialog(2), as the last state change of this callback.
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
