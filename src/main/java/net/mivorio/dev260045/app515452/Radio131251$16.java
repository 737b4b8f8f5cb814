package net.mivorio.dev260045.app515452;

/**
 * Callback that fills the track-info fields from the lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class Radio131251$16 implements TrackInfoCallback {
    final Radio131251 radio;
    final AudioItem item;

    Radio131251$16(Radio131251 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio131251.access$5300(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the artist, album and year fields blank.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // This field is always cleared here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio131251.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio131251.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
