/*
 * Shows dialog 2 for an AudioItem without any metadata lookup: dialog 3 is removed, state is
 * reset, title and description come from the item, and artist, album, year and Shoutcast are left
 * empty.
 */
package net.mivorio.dev260045.app515452;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio131348 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(Radio131348 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.clearPendingTrack();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
