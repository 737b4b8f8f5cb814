package net.mivorio.dev260045.app515452;

/**
 * Fills the track info fields from a lookup result, using empty strings for anything the lookup
 * did not return, then shows dialog 2.
 */
final class Radio131229$16 implements TrackInfoCallback {

	final Radio131229 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the info dialog opens.
        outer.removeDialog(3);
        Radio131229.resetTrackInfo(outer);
        outer.trackInfoTitle = track.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Radio131229.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // The state is saved after all fields are filled, so a restored activity shows this track.
        Radio131229.saveTrackInfoState(outer);
        outer.showDialog(2);
    }

	Radio131229$16(Radio131229 outer, AudioItem audioitem) {
		this.outer = outer;
		track = audioitem;
    }

    final AudioItem track;
}
