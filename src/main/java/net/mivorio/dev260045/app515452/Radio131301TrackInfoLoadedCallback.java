/*
 * Turns the answer of a tag lookup for one audio item on Radio131301 into the track-info dialog. A
 * result always runs the same steps in the same order: remove dialog 3, clear the task, write the
 * fields, reset the scroll, set showingTrackInfo, clear the pending item, then show dialog 2. A
 * failure hands over to Radio131301DefaultTrackInfoRunnable, which runs at once on the calling
 * thread.
 */
package net.mivorio.dev260045.app515452;

final class Radio131301TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131301 owner;
    final AudioItem item;

    Radio131301TrackInfoLoadedCallback(Radio131301 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        new Radio131301DefaultTrackInfoRunnable(owner, item).run();
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        // Dialog 3 is removed before track info dialog 2 is shown.
        owner.removeDialog(3);
        owner.pendingTask = null;
        // The title and description always come from the item; only artist, album and year come
        // from the lookup.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.getArtist();
            owner.trackInfoAlbum = trackInfo.getAlbum();
            owner.trackInfoYear = trackInfo.getYear();
        } else {
            // A null result still opens the dialog, with empty artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Emptied on every result, even when tags were found, so no earlier value stays in the
        // dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog's text starts from its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
