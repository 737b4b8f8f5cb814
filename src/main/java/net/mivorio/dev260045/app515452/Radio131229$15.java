package net.mivorio.dev260045.app515452;

/**
 * Callback for a station info lookup on a track; it shows the result through the outer activity.
 */
final class Radio131229$15 implements StreamInfoTask2.FileListener {
    final Radio131229 outer;

    final AudioItem track;

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            // Only these two codes keep the returned page; any other error is dropped without a
            // trace.
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(StationInfo stationInfo) {
        Radio131229.showTrackInfo(outer, track, stationInfo);
    }

    Radio131229$15(Radio131229 outer, AudioItem audioitem) {
        this.outer = outer;
        track = audioitem;
    }
}
