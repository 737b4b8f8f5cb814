package net.mivorio.dev260045.app515452;

/**
 * Fills the track info fields from a lookup result and swaps dialog 3 for dialog 2.
 */
final class Radio131201$16 implements TrackInfoCallback {
    final Radio131201 radio;
    final AudioItem item;

    Radio131201$16(Radio131201 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio131201.access$5300(this.radio);

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and the
        // other fields left empty.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, so stale text from a stream is never shown
        // for this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131201.access$5000(this.radio);
        radio.showingTrackInfo = true;
        Radio131201.access$5500(this.radio);
        radio.showDialog(2);
    }
}
