package net.mivorio.dev260045.app515452;

/**
 * Fallback when a track lookup gives nothing; shows the item's own title and description with the
 * other fields empty.
 */
final class Radio131308DefaultTrackInfoRunnable extends Object implements Runnable {

    final Radio131308 this$0;
    final AudioItem val$item;

    Radio131308DefaultTrackInfoRunnable(Radio131308 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio131308.access$5300(this$0);
        Radio131308.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Radio131308.access$5000(this$0);
        // Always show results, also when the lookup failed
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
