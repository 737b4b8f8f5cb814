package net.mivorio.dev260045.app515452;

final class Radio131215$16
    implements TrackInfoCallback
{
    final Radio131215 radio;
    final AudioItem item;
    Radio131215$16(Radio131215 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes the progress dialog with id 3 before dialog 2 shows the result.
        radio.removeDialog(3);
        Radio131215.hideProgressIndicator(radio);
        radio.trackInfoTitle = item.title;
        // When no track info comes back, the artist, album and year fields are cleared so values
        // from a previous item are not shown.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Fields are set first so the refreshed views and dialog 2 show this item's data.
        Radio131215.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        Radio131215.stopRefreshProgress(radio);
        radio.showDialog(2);
    }
}
