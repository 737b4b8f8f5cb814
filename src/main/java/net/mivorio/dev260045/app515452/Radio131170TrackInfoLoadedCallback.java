/*
 * Receives a metadata lookup for one AudioItem on Radio131170. A result fills the screen's track
 * fields and opens dialog 2, while a failure ends the lookup and shows the error toast instead.
 */
package net.mivorio.dev260045.app515452;

/**
 * Closes dialog 3 and fills the track info fields before showing dialog 2. A null trackInfo leaves
 * artist, album and year as empty strings.
 */
final class Radio131170TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131170 radio;
    final AudioItem item;

    Radio131170TrackInfoLoadedCallback(Radio131170 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        // Unlike onComplete with null, a failure opens no dialog. The task and pending track are
        // cleared, then the error runnable runs at once on this thread rather than being posted.
        this.radio.clearTrackInfoTask();
        this.radio.clearPendingTrack();
        new Radio131170TrackInfoErrorRunnable(this.radio).run();
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        // The pending track is cleared only after every field is set, just before dialog 2 opens.
        this.radio.clearPendingTrack();
        this.radio.showDialog(2);
    }
}
