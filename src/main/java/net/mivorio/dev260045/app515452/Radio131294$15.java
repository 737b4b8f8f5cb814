package net.mivorio.dev260045.app515452;

final class Radio131294$15 implements StreamInfoTask.FileListener {
    final Radio131294 outer;
    final AudioItem val$item;

    Radio131294$15(Radio131294 radio, AudioItem item) {
        outer = radio;
        val$item = item;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the returned text as lastBadHtml; any other code is
        // ignored.
        if (i != -3 && i != -1)
            return;
        else
            outer.lastBadHtml = s;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo) {
        outer.showTrackInfo(val$item, stationinfo);
    }
}
