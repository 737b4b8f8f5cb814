/*
 * Shows track info for an item without reading its tags. It closes dialog 3, drops any running
 * track-info task and pending track, and fills only the title and description, leaving the other
 * fields blank. It then marks the info available and opens dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio131193 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio131193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.clearPendingTrack();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;

        radio.fillTrackInfoView();
        radio.trackInfoAvailable = true;
        radio.showDialog(2);
    }
}
