/*
 * Fills the Radio131348 track-info fields when a TrackInfoTask finishes and shows dialog 2 in
 * place of dialog 3. Title and description always come from the AudioItem; artist, album and year
 * come from the fetched AudioInfo, or become empty strings when it is null, which onError always
 * passes.
 */
package net.mivorio.dev260045.app515452;

final class ShowTrackInfoCallback implements MetadataReceiver {
    final Radio131348 radio;
    final AudioItem item;
    ShowTrackInfoCallback(Radio131348 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }
    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always blank on this path, whatever the lookup returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.clearPendingTrack();
        radio.showDialog(2);
    }

    /** Tags that can't be read show the dialog as a lookup without tags does. */
    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        onComplete(task, null);
    }
}
