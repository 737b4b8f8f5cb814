package net.mivorio.dev260045.app515452;

// Implement the FileListener interface
final class Radio131279$15 implements StationInfoFetcher.FileListener {
    final Radio131279 radio;
    final AudioItem item;

    Radio131279$15(final Radio131279 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Keeps the response of a failed request
    @Override
    public final void onResponse(final String html, final int result) {
        // Only result codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if (result == -3 || result == -1) {
            radio.lastBadHtml = html;
            return;
        }
    }

    @Override
    public final void onStationInfo(final StationInfo stationInfo) {
        // Station info is passed to the activity together with the item this listener was built
        // for.
        Radio131279.access$3100(radio, item, stationInfo);
    }
}
