package net.mivorio.dev260045.app515452;

/**
 * Closes dialog 3 and fills the track info fields before showing dialog 2. A null trackinfo leaves
 * artist, album and year as empty strings.
 */
final class Radio131170$16 implements net.mivorio.dev260045.app515452.TrackInfoCallback {
    final Radio131170 this$0;
    final AudioItem val$data;

    Radio131170$16(Radio131170 radio131170, AudioItem audioitem) {
        this.this$0 = radio131170;
        this.val$data = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Radio131170.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$data.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$data.description;
        Radio131170.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio131170.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
