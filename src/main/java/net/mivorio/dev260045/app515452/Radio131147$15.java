package net.mivorio.dev260045.app515452;

final class Radio131147$15
  implements StationInfoLoader.FileListener
{

  @Override
  public final void onResult(StationInfo stationinfo)
  {
    radio.showTrackInfo(item, stationinfo);
  }

  /**
   * Only statuses -3 and -1 record the html; every other status is ignored.
   */
  @Override
  public final void onStatus(String html, int status)
  {
    switch (status)
    {
    default:
      return;

    case -3: 
    case -1: 
      break;
    }
    radio.lastBadHtml = html;
  }

  final Radio131147 radio;
  final AudioItem item;

  Radio131147$15(Radio131147 radio131147, AudioItem audioitem)
  {
    radio = radio131147;
    item = audioitem;
  }
}
