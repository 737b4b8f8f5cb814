/*
 * Holds one AudioItem for a station lookup on Radio131229. A failed lookup writes the item's
 * address to lastBadHtml, and a finished one passes the item and the result to showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

/**
 * Callback for a station info lookup on a track; it shows the result through the outer activity.
 */
final class Radio131229StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131229 outer;

    final AudioItem track;

    @Override
    public final void onError(StreamInfoTask task) {
        // The stream whose status page failed is remembered; every failure counts.
        outer.lastBadHtml = track.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
        // The track given at construction goes with the result, so a late reply is shown for the
        // stream it was asked about.
        outer.showTrackInfo(track, stationInfo);
    }

    Radio131229StreamInfoListener(Radio131229 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }
}
