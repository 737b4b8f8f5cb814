package net.mivorio.dev260045.app515452;

/**
 * Fills the radio screen's track fields from loaded info, using empty strings when the info is
 * null.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio131193 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio131193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new metadata.
        radio.removeDialog(3);
        radio.removeBufferingDialog();
        radio.trackTitle = item.title;

        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        radio.trackComment = "";
        radio.trackDescription = item.description;

        radio.updateMetaData();
        radio.trackInfoAvailable = true;
        radio.setBufferingDialogMessage();
        radio.showDialog(2);
    }
}
