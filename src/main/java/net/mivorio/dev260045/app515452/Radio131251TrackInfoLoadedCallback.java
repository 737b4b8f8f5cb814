/*
 * Takes a tag lookup's result for one captured AudioItem and writes it into Radio131251's
 * track-info fields before opening dialog 2. The title and description always come from the item,
 * and artist, album and year come from a non-null result. onError hands off to
 * Radio131251DefaultTrackInfoRunnable on the calling thread. That runnable gives the same fields
 * as a null result, but it clears the tracked item before it fills them, not after.
 */
package net.mivorio.dev260045.app515452;

/**
 * Callback that fills the track-info fields from the lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class Radio131251TrackInfoLoadedCallback implements MetadataReceiver {
    final Radio131251 radio;
    final AudioItem item;

    Radio131251TrackInfoLoadedCallback(Radio131251 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        this.radio.removeDialog(3);
        // The task reference is dropped first, since this call means the lookup has finished.
        this.radio.clearTrackInfoTask();
        this.radio.mTrackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the artist, album and year fields blank.
        if (trackInfo != null) {
            this.radio.mTrackInfoArtist = trackInfo.getArtist();
            this.radio.mTrackInfoAlbum = trackInfo.getAlbum();
            this.radio.mTrackInfoYear = trackInfo.getYear();
        } else {
            this.radio.mTrackInfoArtist = "";
            this.radio.mTrackInfoAlbum = "";
            this.radio.mTrackInfoYear = "";
        }
        // This field is always cleared here.
        this.radio.mTrackInfoShoutcast = "";
        this.radio.mTrackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.mShowingTrackInfo = true;
        this.radio.clearInfoTrackItem();
        this.radio.showDialog(2);
    }

    /** Tags that can't be read open the dialog with the item's own title and description. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        new Radio131251DefaultTrackInfoRunnable(this.radio, this.item).run();
    }
}
