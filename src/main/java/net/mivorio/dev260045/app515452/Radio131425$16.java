package net.mivorio.dev260045.app515452;

// Referenced classes of package net.mivorio.dev260045.app515452:
//            Radio131425, TrackInfoCallback, TrackInfo, AudioItem

final class Radio131425$16
    implements TrackInfoCallback
{

    Radio131425$16(Radio131425 radio131425, AudioItem audioitem)
    {
        radio = radio131425;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo results)
    {
        // Closes dialog 3 before dialog 2 opens with the result.
        radio.removeDialog(3);
        net.mivorio.dev260045.app515452.Radio131425.access$5300(radio);
        radio.trackTitle = audioItem.title;
        // With no result, artist, album and genre are cleared, so values from an earlier track do
        // not show.
        if (results != null)
        {
            radio.trackArtist = results.artist;
            radio.trackAlbum = results.album;
            radio.trackGenre = results.genre;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackUrl = audioItem.url;
        net.mivorio.dev260045.app515452.Radio131425.access$5000(radio);
        // Set before showDialog so the dialog state is known as open when it is built.
        radio.trackInfoDialogOpen = true;
        net.mivorio.dev260045.app515452.Radio131425.access$5500(radio);
        radio.showDialog(2);
    }

    private final Radio131425 radio;
    private final AudioItem audioItem;
}
