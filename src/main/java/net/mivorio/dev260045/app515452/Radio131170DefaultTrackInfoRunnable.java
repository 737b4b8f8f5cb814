package net.mivorio.dev260045.app515452;

/**
 * Same steps as the track info callback, but with artist, album and year left blank.
 */
final class Radio131170DefaultTrackInfoRunnable
implements Runnable {
    final Radio131170 this$0;
    final AudioItem val$data;

    Radio131170DefaultTrackInfoRunnable(Radio131170 radio131170, AudioItem audioitem) {
        this.this$0 = radio131170;
        this.val$data = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearPendingTrack();
        this.this$0.trackInfoTitle = this.val$data.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$data.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
