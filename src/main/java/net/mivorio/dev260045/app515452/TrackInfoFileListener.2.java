package net.mivorio.dev260045.app515452;

final class TrackInfoFileListener implements StationInfoLoader.FileListener {
    final Radio131348 radio;
    final AudioItem item;
    TrackInfoFileListener(Radio131348 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }
    @Override
    public final void onError(String streamInfo, int errorCode) {
        // Only error codes -3 and -1 record the server's response text on the radio.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = streamInfo;
        }
    }
    @Override
    public final void onLoaded(StationInfo file) {
        radio.showTrackInfo(item, file);
    }
}
