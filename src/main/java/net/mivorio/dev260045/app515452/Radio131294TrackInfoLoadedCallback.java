/*
 * Takes a tag lookup's result for one captured AudioItem and copies it into Radio131294's
 * track-info fields before opening dialog 2. The item gives the title and description, a non-null
 * result gives artist, album and year, and shoutcast is always blank. onError runs
 * Radio131294DefaultTrackInfoRunnable on the calling thread, which gives the same fields as a null
 * result but clears the item earlier.
 */
package net.mivorio.dev260045.app515452;

final class Radio131294TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131294 outer;
    final AudioItem item;

    Radio131294TrackInfoLoadedCallback(Radio131294 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        outer.removeDialog(3);
        // The task is cleared first, since this call ends the lookup.
        outer.clearPendingTask();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.getArtist();
            outer.trackInfoAlbum = trackInfo.getAlbum();
            outer.trackInfoYear = trackInfo.getYear();
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // The flag is set before dialog 2 is shown, so the dialog shows the new fields.
        outer.showingTrackInfo = true;
        outer.clearGettingTrackItem();
        outer.showDialog(2);
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        new Radio131294DefaultTrackInfoRunnable(outer, item).run();
    }
}
