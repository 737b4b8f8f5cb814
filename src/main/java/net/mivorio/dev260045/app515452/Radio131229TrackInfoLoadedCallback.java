/*
 * Takes a tag lookup's result for one captured AudioItem and copies it into Radio131229's
 * track-info fields before opening dialog 2. onError calls onComplete with null, so both outcomes
 * share one path. The title and description always come from the item. Artist, album and year come
 * from the result, or are blank when there is none. The shoutcast field is always blank.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fills the track info fields from a lookup result, using empty strings for anything the lookup
 * did not return, then shows dialog 2.
 */
final class Radio131229TrackInfoLoadedCallback implements MetadataReceiver {

	final Radio131229 outer;

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        // Dialog 3 is dismissed before the info dialog opens.
        outer.removeDialog(3);
        outer.clearInfoLoader();
        outer.trackInfoTitle = track.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.getArtist();
            outer.trackAlbum = trackInfo.getAlbum();
            outer.trackYear = trackInfo.getYear();
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = track.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // The state is saved after all fields are filled, so a restored activity shows this track.
        outer.clearGettingTrackInfo();
        outer.showDialog(2);
    }

    /** Tags that can't be read still open the dialog, with the track's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        onComplete(task, null);
    }

	Radio131229TrackInfoLoadedCallback(Radio131229 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
    }

    /**
     * The item this callback answers for; its title and description fill the dialog whatever the
     * lookup returned.
     */
    final AudioItem track;
}
