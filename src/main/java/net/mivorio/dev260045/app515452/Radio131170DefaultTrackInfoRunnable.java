/*
 * Shows dialog 2 on Radio131170 for an AudioItem with no lookup result. It closes dialog 3 and
 * drops the lookup task and the pending track through the screen's own methods. It then sets the
 * title and description from the item and blanks the rest.
 */
package net.mivorio.dev260045.app515452;

/**
 * Same steps as the track info callback, but with artist, album and year left blank.
 */
final class Radio131170DefaultTrackInfoRunnable
implements Runnable {
    final Radio131170 radio;
    final AudioItem item;

    Radio131170DefaultTrackInfoRunnable(Radio131170 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.clearPendingTrack();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
