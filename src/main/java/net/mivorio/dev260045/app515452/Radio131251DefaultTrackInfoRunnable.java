/*
 * Runnable that opens Radio131251's track-info dialog with no lookup data. It clears the
 * track-info task and the tracked item before it writes any field.
 */
package net.mivorio.dev260045.app515452;

/**
 * Fallback that opens the track-info dialog with only the item's title and description, and every
 * lookup field left empty.
 */
final class Radio131251DefaultTrackInfoRunnable implements Runnable {
    final Radio131251 radio;
    final AudioItem item;

    Radio131251DefaultTrackInfoRunnable(Radio131251 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.clearInfoTrackItem();
        // The title and description always come from the item, and the four lookup fields are
        // forced blank, the same as the null-result branch of Radio131251TrackInfoLoadedCallback.
        this.radio.mTrackInfoTitle = this.item.title;
        this.radio.mTrackInfoArtist = "";
        this.radio.mTrackInfoAlbum = "";
        this.radio.mTrackInfoYear = "";
        this.radio.mTrackInfoShoutcast = "";
        this.radio.mTrackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.mShowingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
