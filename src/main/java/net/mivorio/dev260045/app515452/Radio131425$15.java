package net.mivorio.dev260045.app515452;

// Referenced classes of package net.mivorio.dev260045.app515452:
//            Radio131425, StreamInfoTask, StationInfo, AudioItem

final class Radio131425$15
    implements net.mivorio.dev260045.app515452.StreamInfoTask.FileListener
{

    Radio131425$15(Radio131425 radio131425, AudioItem audioitem1)
    {
        radio = radio131425;
        audioItem = audioitem1;
    }

    @Override
    public final void onResultChanged(String newLocation, int newFileListLength)
    {
        // Only results -3 and -1 update the stream location; every other length leaves it
        // unchanged.
        if (newFileListLength != -3 && newFileListLength != -1)
        {
            return;
        }
        radio.streamLocation = newLocation;
    }

    @Override
    public final void onSelection(StationInfo info)
    {
        // The station the user picks is passed on together with the item this listener was made
        // for.
        net.mivorio.dev260045.app515452.Radio131425.access$3100(radio, audioItem, info);
    }

    private final Radio131425 radio;
    private final AudioItem audioItem;
}
