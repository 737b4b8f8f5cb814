package net.mivorio.dev260045.app515452;

/**
 * Listener for a station info lookup on an audio item.
 */
final class Radio131308$15 extends Object implements StreamInfoTask2.FileListener {

    final Radio131308 this$0;
    final AudioItem val$item;

    Radio131308$15(Radio131308 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onResult(String html, int result) {
        switch (result) {
            // Only results -3 and -1 keep the html; others are ignored.
            case -3:
            case -1:
                // Remember the html that gave one of these results
                this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        Radio131308.access$3100(this$0, val$item, stationInfo);
    }
}
