package net.mivorio.dev260045.app515452;

final class Radio131215$15
    implements StationInfoLoader.Listener
{
    final Radio131215 radio;
    final AudioItem item;

    Radio131215$15(Radio131215 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onFileResult(String s, int i)
    {
        // Only the result codes -3 and -1 keep the returned text as lastBadHtml; every other code
        // is ignored.
        if (i != -3 && i != -1)
        {
            return;
        }
        radio.lastBadHtml = s;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo)
    {
        // Shows the station info for the item this listener was created with.
        radio.showTrackInfo(item, stationinfo);
    }
}
