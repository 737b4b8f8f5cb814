package net.mivorio.dev260045.app515452;

final class Radio131294$17 implements Runnable {
    final Radio131294 outer;
    final AudioItem val$item;

    Radio131294$17(Radio131294 radio, AudioItem item) {
        outer = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoDialog();
        // The view is updated before the fields are filled and before showingTrackInfo is set.
        outer.updateTrackInfoView();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
