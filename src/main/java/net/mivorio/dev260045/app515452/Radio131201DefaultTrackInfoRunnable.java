/*
 * Opens dialog 2 for a Radio131201 AudioItem from the item alone. It closes dialog 3 and ends the
 * task and pending item through the screen's methods. It then blanks artist, album, year and
 * shoutcast and resets the scroll.
 */
package net.mivorio.dev260045.app515452;

/**
 * Opens the track info dialog using only the item's own title and description, with no lookup
 * result.
 */
final class Radio131201DefaultTrackInfoRunnable implements Runnable {
    final Radio131201 radio;
    final AudioItem item;
    Radio131201DefaultTrackInfoRunnable(Radio131201 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingTrackInfoItem();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // The loaded callback's onError also runs this directly, so a tag failure ends here too.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
