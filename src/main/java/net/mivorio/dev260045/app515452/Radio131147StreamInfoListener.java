/*
 * Receives the station-info lookup that Radio131147.lookUpTrackInfo starts for a live stream, tied
 * to that one item.
 */
package net.mivorio.dev260045.app515452;

final class Radio131147StreamInfoListener
  implements StreamInfoTaskReceiver
{

  @Override
  public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
  {
    // Success shows the info through the activity's showTrackInfo.
    radio.showTrackInfo(item, stationInfo);
  }

  /**
   * A failed lookup records the stream's address; every failure counts.
   */
  @Override
  public final void onError(StreamInfoTask task)
  {
    radio.lastBadHtml = item.uri;
  }

  final Radio131147 radio;
  final AudioItem item;

  Radio131147StreamInfoListener(Radio131147 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
