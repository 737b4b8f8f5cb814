/*
 * onComplete drops the pending task as soon as dialog 3 is gone, but drops the pending item only
 * just before dialog 2 opens, so the item stays set while the fields are written. onError hands
 * the item to Radio131362DefaultTrackInfoRunnable, run at once, which reaches the same dialog with
 * only the item's own title and description.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fills the track info fields for one item and opens dialog 2 after closing dialog 3.
 */
final class Radio131362TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131362 radio;
    final AudioItem item;
    Radio131362TrackInfoLoadedCallback(Radio131362 radio, AudioItem item) { this.radio = radio; this.item = item; }
    @Override
    public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
            radio.removeDialog(3);
            radio.clearPendingTask();
            radio.trackInfoTitle = item.title;
            // Without info, artist, album and year are set to empty strings so the dialog shows no
            // values left from a previous track.
            if (info != null) {
                    radio.trackInfoArtist = info.getArtist();
                    radio.trackInfoAlbum = info.getAlbum();
                    radio.trackInfoYear = info.getYear();
            }
            else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
            }
            // Tag results carry no station text, so shoutcast is always emptied on this path.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Every field is set before resetTrackInfoScroll, which must see the complete new
            // values.
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.clearPendingItem();
            radio.showDialog(2);
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public void onError(TrackInfoTask<?, ?> task) {
            new Radio131362DefaultTrackInfoRunnable(radio, item).run();
    }
}
