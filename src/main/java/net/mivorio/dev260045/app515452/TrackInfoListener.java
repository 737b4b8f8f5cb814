package net.mivorio.dev260045.app515452;

/**
 * On a track info reply, replaces dialog 3 with dialog 2 filled from the reply and item.
 */
final class TrackInfoListener
implements TrackInfoCallback
{
    TrackInfoListener(final Radio131387 outer, final AudioItem n)
    {
        super();

        owner = outer;
        item = n;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetStreamInfo();
        owner.infoTitle = item.title;
        // A null reply still shows the dialog, with blank artist, song and album.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoSong = trackInfo.song;
            owner.infoAlbum = trackInfo.album;
        }
        else {
            owner.infoArtist = "";
            owner.infoSong = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.setupStreamInfo();
        // Set after setupStreamInfo, so the flag is only true once the fields are set up.
        owner.trackInfoAvailable = true;
        owner.expandAllGroups();
        owner.showDialog(2);
    }

    private final Radio131387 owner;
    private final AudioItem item;
}
