/*
 * A StreamInfoTask receiver bound to one Radio131425 and to the item the lookup was started for.
 * An error stores that item's uri in the radio's lastBadHtml; a completion hands the item and the
 * StationInfo to showTrackInfoDialog. Neither callback reads the task.
 */
package net.mivorio.dev260045.app515452;

final class Radio131425StreamInfoListener
    implements net.mivorio.dev260045.app515452.StreamInfoTaskReceiver
{

    Radio131425StreamInfoListener(Radio131425 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(StreamInfoTask task)
    {
        // Every failure keeps the stream's address, so the next request for it skips the lookup;
        // onComplete, given null, then shows the item.
        radio.lastBadHtml = audioItem.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo info)
    {
        // The station the user picks is passed on together with the item this listener was made
        // for.
        radio.showTrackInfoDialog(audioItem, info);
    }

    private final Radio131425 radio;
    private final AudioItem audioItem;
}
