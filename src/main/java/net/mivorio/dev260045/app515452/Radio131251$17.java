package net.mivorio.dev260045.app515452;

/**
 * Fallback that opens the track-info dialog with only the item's title and description, and every
 * lookup field left empty.
 */
final class Radio131251$17 implements Runnable {
    final Radio131251 radio;
    final AudioItem item;

    Radio131251$17(Radio131251 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio131251.access$5300(this.radio);
        Radio131251.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio131251.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
