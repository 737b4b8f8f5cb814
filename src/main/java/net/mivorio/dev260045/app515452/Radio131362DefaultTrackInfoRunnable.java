/*
 * Radio131362TrackInfoLoadedCallback.onError runs it at once for an item whose tags could not be
 * read. It ends the request itself: dialog 3 is closed and the screen's pending task and item are
 * dropped before any field is written.
 */
package net.mivorio.dev260045.app515452;

/**
 * Shows track info for an item when no lookup data exists: only title and description, other
 * fields emptied.
 */
final class Radio131362DefaultTrackInfoRunnable implements Runnable {
    final Radio131362 radio;
    final AudioItem item;
    Radio131362DefaultTrackInfoRunnable(Radio131362 radio, AudioItem item) { this.radio = radio; this.item = item; }

    @Override
    public void run() {
            radio.removeDialog(3);
            radio.clearPendingTask();
            radio.clearPendingItem();
            radio.trackInfoTitle = item.title;
            // Emptied rather than left as they were, so no earlier track's artist, album, year or
            // shoutcast text shows.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Called after all fields are assigned, in the same order as the callback variant.
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
    }

};
