package net.mivorio.dev260045.app515452;

/**
 * Closes dialog 3 and fills the track info fields before showing dialog 2. A null trackinfo leaves
 * artist, album and year as empty strings.
 */
final class Radio131170TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131170 this$0;
    final AudioItem val$data;

    Radio131170TrackInfoLoadedCallback(Radio131170 radio131170, AudioItem audioitem) {
        this.this$0 = radio131170;
        this.val$data = audioitem;
    }

    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        this.this$0.clearTrackInfoTask();
        this.this$0.clearPendingTrack();
        new Radio131170TrackInfoErrorRunnable(this.this$0).run();
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$data.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.getArtist();
            this.this$0.trackInfoAlbum = trackinfo.getAlbum();
            this.this$0.trackInfoYear = trackinfo.getYear();
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$data.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearPendingTrack();
        this.this$0.showDialog(2);
    }
}
