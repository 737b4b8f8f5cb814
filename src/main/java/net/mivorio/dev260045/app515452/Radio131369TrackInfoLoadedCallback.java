/*
 * Created by Radio131369.lookUpTrackInfo for a track whose tag lookup started; onError feeds
 * onComplete with null, so both ends take one path. That path is not posted: it runs on the thread
 * that delivers the result. It clears trackInfoTask at once, and clears pendingTrack only after
 * the strings are written and filled in.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fills the track info fields from loaded tags and then shows dialog 2 in place of dialog 3.
 */
final class Radio131369TrackInfoLoadedCallback implements MetadataReceiver
{

    final Radio131369 radio;

    final AudioItem item;

    Radio131369TrackInfoLoadedCallback(Radio131369 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /** Tags that can't be read show the item as a null result does. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task)
    {
        onComplete(task, null);
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo info)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are never shown.
        if(info != null)
        {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Tags carry no station text, so the shoutcast string is always emptied here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Done after every field is set, so the flip step sees the complete set of strings.
        radio.fillTrackInfoView();
        radio.showingTrackInfo = true;
        radio.clearPendingTrack();
        radio.showDialog(2);
    }
}
