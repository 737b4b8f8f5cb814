package net.mivorio.dev260045.app515452;

final class Radio131272$17
  implements Runnable
{
  final Radio131272 radio;
  final AudioItem audioItem;

  Radio131272$17(Radio131272 paramRadio131272, AudioItem paramAudioItem)
  {
    this.radio = paramRadio131272;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio131272.access$5300(this.radio);
    Radio131272.access$5500(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio131272.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
