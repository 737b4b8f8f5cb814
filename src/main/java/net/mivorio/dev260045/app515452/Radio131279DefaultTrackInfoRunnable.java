/*
 * Runnable that opens Radio131279's track-info dialog from the item alone;
 * Radio131279TrackInfoLoadedCallback runs it when tag reading fails. It goes through Radio131279's
 * static steps to clear the task and pending track and to reset the scroll.
 */
package net.mivorio.dev260045.app515452;

// A Runnable interface used for multi-threading
final class Radio131279DefaultTrackInfoRunnable implements Runnable {
    final Radio131279 radio;
    final AudioItem item;

    Radio131279DefaultTrackInfoRunnable(final Radio131279 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Shows the track info dialog without extra track details
    @Override
    public final void run() {
        // Same dialog as the track info callback, but always without artist, album or year.
        radio.removeDialog(3);
        Radio131279.clearTrackInfoTask(radio);
        // The pending track is cleared here before the fields are filled, whereas the loaded
        // callback clears it after.
        Radio131279.clearPendingTrack(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Fields are filled before showDialog(2) so the dialog shows this item's values.
        Radio131279.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
