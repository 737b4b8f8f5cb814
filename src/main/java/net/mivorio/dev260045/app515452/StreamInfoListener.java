package net.mivorio.dev260045.app515452;

/**
 * Passes stream messages and station info for one item on to the radio screen.
 */
final class StreamInfoListener implements StationInfoReader.FileListener {
    final Radio131193 radio;
    final AudioItem item;

    StreamInfoListener(Radio131193 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMessage(String rawInfo, int code) {
        switch (code) {
            // Only these two codes keep the raw text as the stream info message; other codes are
            // ignored.
            case -3:
            case -1:
                radio.streamInfoMessage = rawInfo;
                break;
        }
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        radio.updateNotification(item, stationInfo);
    }
}
