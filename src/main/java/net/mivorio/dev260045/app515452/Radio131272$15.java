package net.mivorio.dev260045.app515452;

final class Radio131272$15
  implements StationInfoFetcher.FileListener
{
  final Radio131272 radio;
  final AudioItem audioItem;

  Radio131272$15(Radio131272 paramRadio131272, AudioItem paramAudioItem)
  {
    this.radio = paramRadio131272;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onStationInfo(StationInfo paramStationInfo)
  {
    Radio131272.showTrackInfo(this.radio, this.audioItem, paramStationInfo);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
        switch (paramInt)
        {
        // Codes -3 and -1 keep the text passed with them; every other code is ignored.
        case -3:
        case -1:
            this.radio.lastBadHtml = paramString;
            break;
        case -2:
        case 0:
        default:
            break;
        }
  }
}
