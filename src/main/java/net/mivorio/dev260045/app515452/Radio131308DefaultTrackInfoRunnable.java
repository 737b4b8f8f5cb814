/*
 * Opens track-info dialog 2 on Radio131308 for an item with nothing looked up; lookUpTrackInfo
 * posts it for a stream that failed before. It first closes dialog 3 and clears the task and
 * pending track, then sets every field so nothing from an earlier track remains.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fallback when a track lookup gives nothing; shows the item's own title and description with the
 * other fields empty.
 */
final class Radio131308DefaultTrackInfoRunnable extends Object implements Runnable {

    final Radio131308 radio;
    final AudioItem item;

    Radio131308DefaultTrackInfoRunnable(Radio131308 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio131308.clearTrackInfoTask(radio);
        Radio131308.clearPendingTrack(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio131308.resetTrackInfoScroll(radio);
        // Always show results, also when the lookup failed
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
