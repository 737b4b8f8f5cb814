package net.mivorio.dev260045.app515452;

final class Radio131294$16 implements TrackInfoCallback {
    final Radio131294 outer;
    final AudioItem val$item;

    Radio131294$16(Radio131294 radio, AudioItem item) {
        outer = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoDialog();
        outer.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.applyTrackInfo();
        // The flag is set before the view update so the view shows the new fields.
        outer.showingTrackInfo = true;
        outer.updateTrackInfoView();
        outer.showDialog(2);
    }
}
