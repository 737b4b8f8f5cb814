package net.mivorio.dev260045.app515452;

/**
 * Listener for one AudioItem. Error codes -3 and -1 store the message in lastBadHtml; other codes
 * are ignored.
 */
final class Radio131170$15 implements net.mivorio.dev260045.app515452.StreamInfoTask2.FileListener {
    final Radio131170 this$0;
    final AudioItem val$data;

    Radio131170$15(Radio131170 radio131170, AudioItem audioitem) {
        this.this$0 = radio131170;
        this.val$data = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo) {
        Radio131170.access$3100(this.this$0, this.val$data, stationinfo);
    }
}
