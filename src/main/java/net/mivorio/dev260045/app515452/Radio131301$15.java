package net.mivorio.dev260045.app515452;

final class Radio131301$15 implements StationInfoLoader.FileListener {
    final Radio131301 owner;
    final AudioItem item;

    Radio131301$15(Radio131301 radio131301, AudioItem audioitem) {
        owner = radio131301;
        item = audioitem;
    }

    @Override
    public final void onDialogResult(String s, int i) {
        // 0xfffffffd is -3; only the results -3 and -1 keep the returned text as the last bad
        // HTML.
        if (i == 0xfffffffd || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo) {
        net.mivorio.dev260045.app515452.Radio131301.showTrackInfo(owner, item, stationinfo);
    }
}
