/*
 * Runnable that opens Radio131294's track-info dialog with only the item's title and description,
 * blanking artist, album, year and shoutcast; Radio131294TrackInfoLoadedCallback runs it when tag
 * reading fails.
 */
package net.mivorio.dev260045.app515452;

final class Radio131294DefaultTrackInfoRunnable implements Runnable {
    final Radio131294 outer;
    /**
     * The item whose own title and description are shown.
     */
    final AudioItem item;

    Radio131294DefaultTrackInfoRunnable(Radio131294 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTask();
        // The item is cleared before the fields are filled and before showingTrackInfo is set.
        outer.clearGettingTrackItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
