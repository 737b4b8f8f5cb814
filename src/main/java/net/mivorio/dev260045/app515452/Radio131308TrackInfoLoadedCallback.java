package net.mivorio.dev260045.app515452;

/**
 * Callback for a track info lookup; fills the info fields and shows dialog 2.
 */
final class Radio131308TrackInfoLoadedCallback extends Object implements MetadataReceiver {

    final Radio131308 this$0;
    final AudioItem val$item;

    Radio131308TrackInfoLoadedCallback(Radio131308 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onError(TrackInfoTask<?, ?> task) {
        // Tags that can't be read are no track info.
        onComplete(task, null);
    }

    @Override
    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo) {
        // Track looked up one way or another so dismiss dialog 3
        this$0.removeDialog(3);
        Radio131308.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.getArtist();
            this$0.trackInfoAlbum = trackInfo.getAlbum();
            this$0.trackInfoYear = trackInfo.getYear();
        } else {
            // Empty strings rather than null, so the result dialog still shows with only title and
            // description.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every result so no value from an earlier station stays visible.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Radio131308.access$5000(this$0);
        // Always show results, also when no track info was found
        this$0.showingTrackInfo = true;
        Radio131308.access$5500(this$0);
        this$0.showDialog(2);
    }
}
