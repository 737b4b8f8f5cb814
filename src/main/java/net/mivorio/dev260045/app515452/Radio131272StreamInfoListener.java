/*
 * Takes one station-info lookup for Radio131272. A result goes to showTrackInfo with the item
 * captured at construction, and a failure stores that item's URI in lastBadHtml.
 */
package net.mivorio.dev260045.app515452;

final class Radio131272StreamInfoListener
  implements StreamInfoTaskReceiver
{
  final Radio131272 radio;
  final AudioItem audioItem;

  Radio131272StreamInfoListener(Radio131272 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
  {
    this.radio.showTrackInfo(this.audioItem, stationInfo);
  }

  @Override
  public final void onError(StreamInfoTask task)
  {
        // Every failure keeps the stream's address, so the next request for it skips the lookup.
        this.radio.lastBadHtml = this.audioItem.uri;
  }
}
