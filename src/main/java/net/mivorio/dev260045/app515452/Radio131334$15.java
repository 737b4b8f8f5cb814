package net.mivorio.dev260045.app515452;

/**
 * File listener that remembers the failing text for error codes -1 and -3 and forwards station
 * info to the activity.
 */
final class Radio131334$15 implements net.mivorio.dev260045.app515452.StreamInfoTask2.FileListener
{

    final AudioItem val$item;
    final Radio131334 this$0;

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            // Only these two codes keep the text; any other error code is ignored.
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onStationInfo(net.mivorio.dev260045.app515452.StationInfo stationinfo)
    {
        Radio131334.access$3100(this$0, val$item, stationinfo);
    }

    Radio131334$15(Radio131334 radio, AudioItem item)
    {
        this.this$0 = radio;
        val$item = item;
    }
}
