package net.mivorio.dev260045.app515452;

/**
 * Forwards stream-info results to the activity so it can show the track info dialog.
 */
final class TrackInfoFileListener implements StreamInfoTask2.FileListener
{
    final Radio131369 radio;

    final AudioItem item;

    TrackInfoFileListener(Radio131369 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String foo, int code) {
        // For codes -3 and -1 the text is kept in lastBadHtml on the activity.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = foo;
        }
    }

    @Override
    public final void onStationInfo(StationInfo bar) {
        radio.getArtAndShowTrackInfoDialog(item, bar);
    }
}
