package net.mivorio.dev260045.app515452;

/**
 * Called when track info arrives. Fills the track-info fields, then shows dialog 2 in place of
 * dialog 3.
 */
final class Radio131341$16 implements TrackInfoCallback {
    final Radio131341 radio;
    final AudioItem item;

    Radio131341$16(final Radio131341 mainActivity, final AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideRefreshSpinner();

        radio.trackInfoTitle = item.title;
        // When trackInfo is null, the artist, album and year fields are blanked so values from an
        // earlier track are not shown.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // The flag is set before updateMenuItems() so the menu reflects the dialog being shown.
        radio.showingTrackInfo = true;
        radio.updateMenuItems();
        radio.showDialog(2);
    }
}
