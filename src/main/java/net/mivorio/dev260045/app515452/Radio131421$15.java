package net.mivorio.dev260045.app515452;

/**
 * Keeps the failure text in lastBadHtml for error codes -3 and -1 only. Station info is passed on
 * to the radio for the item it was requested for.
 */
final class Radio131421$15
    implements StationInfoLoader.FileListener
{

    Radio131421$15(Radio131421 radio131421, AudioItem audioitem)
    {
        radio = radio131421;
        item = audioitem;
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only the responses for error codes -3 and -1 are kept
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo)
    {
        Radio131421.access$3100(radio, item, stationinfo);
    }

    final Radio131421 radio;
    final AudioItem item;
}
