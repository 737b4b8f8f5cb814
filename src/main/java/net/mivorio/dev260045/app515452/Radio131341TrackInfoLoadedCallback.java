/*
 * Ends one tag lookup for an audio item on Radio131341, writing the activity's fields directly.
 * The task is cleared right after dialog 3 goes and dialog 2 opens last, so every field is written
 * before it appears. onError hands over to Radio131341DefaultTrackInfoRunnable, which runs at once
 * on the same thread.
 */
package net.mivorio.dev260045.app515452;

/**
 * Called when track info arrives. Fills the track-info fields, then shows dialog 2 in place of
 * dialog 3.
 */
final class Radio131341TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131341 radio;
    final AudioItem item;

    Radio131341TrackInfoLoadedCallback(final Radio131341 mainActivity, final AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onComplete(final TrackInfoTask<?, ?> task, final AudioInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        // Title and description always come from the item; only artist, album and year can come
        // from the tags.
        radio.trackInfoTitle = item.title;
        // When trackInfo is null, the artist, album and year fields are blanked so values from an
        // earlier track are not shown.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Emptied on every result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog's text starts at its top.
        radio.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared, as in the screen's own listener.
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public final void onError(final TrackInfoTask<?, ?> task) {
        new Radio131341DefaultTrackInfoRunnable(radio, item).run();
    }
}
