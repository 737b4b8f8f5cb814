/*
 * Turns a tag lookup for one AudioItem into Radio131201's track fields and dialog 2. A failed
 * lookup is handed to the default runnable, which fills the same fields from the item alone.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fills the track info fields from a lookup result and swaps dialog 3 for dialog 2.
 */
final class Radio131201TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131201 radio;
    final AudioItem item;

    Radio131201TrackInfoLoadedCallback(Radio131201 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        radio.removeDialog(3);
        // The finished task is released first; the pending item is cleared only after the fields
        // are set.
        radio.clearTrackInfoTask();

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and the
        // other fields left empty.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, so stale text from a stream is never shown
        // for this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // Cleared last, just before dialog 2 opens, whereas the default runnable clears it before
        // filling any field.
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        // This runs straight away on the caller's thread; it is not posted.
        new Radio131201DefaultTrackInfoRunnable(radio, item).run();
    }
}
