package net.mivorio.dev260045.app515452;

/**
 * Callback for a station info request on one audio item.
 */
final class Radio131362$15 implements StationInfoLoader.FileListener  {
    final Radio131362 radio;
    final AudioItem item;
    Radio131362$15(Radio131362 radio, AudioItem item) { this.radio = radio; this.item = item; }
    @Override
    public void onRawResponse(String bytes, int responseStatus) {
            // Codes -3 and -1 keep the raw response text on the activity; all other codes are
            // ignored.
            switch (responseStatus) {
            case -3:
            case -1:
                    radio.lastBadHtml = bytes;
            }
    }
    @Override
    public void onStationInfo(StationInfo info) {
            radio.showTrackInfo(item, info);
    }
}
