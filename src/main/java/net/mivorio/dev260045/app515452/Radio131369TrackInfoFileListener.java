/*
 * Built per live-stream lookup by Radio131369.lookUpTrackInfo. That method compares a later
 * track's uri with the lastBadHtml stored here to skip the lookup. A delivered StationInfo goes to
 * showTrackInfo, which posts the dialog work to the screen's handler.
 */
package net.mivorio.dev260045.app515452;

/**
 * Forwards stream-info results to the activity so it can show the track info dialog.
 */
final class Radio131369TrackInfoFileListener implements StreamInfoTaskReceiver
{
    final Radio131369 radio;

    final AudioItem item;

    Radio131369TrackInfoFileListener(Radio131369 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(StreamInfoTask task) {
        // Every failure keeps the stream's address in lastBadHtml on the activity; onComplete,
        // given null, then shows the item without station info.
        radio.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        radio.showTrackInfo(item, stationInfo);
    }
}
