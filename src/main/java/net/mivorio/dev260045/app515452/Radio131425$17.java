package net.mivorio.dev260045.app515452;

// Referenced classes of package net.mivorio.dev260045.app515452:
//            Radio131425, AudioItem

final class Radio131425$17
    implements Runnable
{

    Radio131425$17(Radio131425 radio131425, AudioItem audioitem)
    {
        radio = radio131425;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // The same fallback as a null result in onTrackInfoLoaded: only title and URL are filled,
        // the other fields are cleared.
        radio.removeDialog(3);
        net.mivorio.dev260045.app515452.Radio131425.access$5300(radio);
        net.mivorio.dev260045.app515452.Radio131425.access$5500(radio);
        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackUrl = audioItem.url;
        net.mivorio.dev260045.app515452.Radio131425.access$5000(radio);
        radio.trackInfoDialogOpen = true;
        radio.showDialog(2);
    }

    private final Radio131425 radio;
    private final AudioItem audioItem;
}
