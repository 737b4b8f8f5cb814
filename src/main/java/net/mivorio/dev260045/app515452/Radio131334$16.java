package net.mivorio.dev260045.app515452;

final class Radio131334$16 implements TrackInfoCallback
{

    final AudioItem val$item;
    final Radio131334 this$0;

    /**
     * Fills the track info fields from the lookup result, or empty strings when there is none,
     * then replaces the progress dialog 3 with dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio131334.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings rather than null, so values from a previous track are cleared.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio131334.access$5000(this$0);
        // Set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Radio131334.access$5500(this$0);
        this$0.showDialog(2);
    }

    Radio131334$16(Radio131334 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }
}
