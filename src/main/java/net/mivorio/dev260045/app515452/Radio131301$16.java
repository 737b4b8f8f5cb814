package net.mivorio.dev260045.app515452;

final class Radio131301$16 implements TrackInfoCallback {
    final Radio131301 owner;
    final AudioItem item;

    Radio131301$16(Radio131301 radio131301, AudioItem audioitem) {
        owner = radio131301;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before track info dialog 2 is shown.
        owner.removeDialog(3);
        net.mivorio.dev260045.app515452.Radio131301.resetTrackInfoState(owner);
        // The title and description always come from the item; only artist, album and year come
        // from the lookup.
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            // A null result still opens the dialog, with empty artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        net.mivorio.dev260045.app515452.Radio131301.setStationInfo(owner);
        owner.showingTrackInfo = true;
        net.mivorio.dev260045.app515452.Radio131301.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
