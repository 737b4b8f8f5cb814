package net.mivorio.dev260045.app515452;

/**
 * Listener for station info requests made for one audio item.
 */
final class Radio131201$15 implements StationInfoLoader.FileListener {
    final Radio131201 radio;
    final AudioItem item;
    Radio131201$15(Radio131201 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFailure(String html, int responseCode) {
        // On failure, remember the response text of the bad response
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(StationInfo data) {
        Radio131201.access$3100(radio, item, data);
    }
}
