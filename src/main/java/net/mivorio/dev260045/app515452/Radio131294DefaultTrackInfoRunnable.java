package net.mivorio.dev260045.app515452;

final class Radio131294DefaultTrackInfoRunnable implements Runnable {
    final Radio131294 outer;
    final AudioItem val$item;

    Radio131294DefaultTrackInfoRunnable(Radio131294 radio, AudioItem item) {
        outer = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTask();
        // The item is cleared before the fields are filled and before showingTrackInfo is set.
        outer.clearGettingTrackItem();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
