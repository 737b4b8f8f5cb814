package net.mivorio.dev260045.app515452;

/**
 * Fills the track info fields for one item and opens dialog 2 after closing dialog 3.
 */
final class Radio131362$16 implements TrackInfoCallback {
    final Radio131362 radio;
    final AudioItem item;
    Radio131362$16(Radio131362 radio, AudioItem item) { this.radio = radio; this.item = item; }
    @Override
    public void onTrackInfo(TrackInfo info) {
            radio.removeDialog(3);
            radio.showBanner();
            radio.trackInfoTitle = item.title;
            // Without info, artist, album and year are set to empty strings so the dialog shows no
            // values left from a previous track.
            if (info != null) {
                    radio.trackInfoArtist = info.artist;
                    radio.trackInfoAlbum = info.album;
                    radio.trackInfoYear = info.year;
            }
            else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Every field is set before configureShowTrackInfo, which must see the complete new
            // values.
            radio.configureShowTrackInfo();
            radio.showingTrackInfo = true;
            radio.showIcons();
            radio.showDialog(2);
    }
}
