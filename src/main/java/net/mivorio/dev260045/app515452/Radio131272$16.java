package net.mivorio.dev260045.app515452;

final class Radio131272$16
  implements TrackInfoCallback
{
  final Radio131272 radio;
  final AudioItem audioItem;

  Radio131272$16(Radio131272 paramRadio131272, AudioItem paramAudioItem)
  {
    this.radio = paramRadio131272;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
    this.radio.removeDialog(3);
    Radio131272.access$5300(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
    // A null result clears artist, album and year to empty text, so fields from the previous track
    // do not carry over.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, since this info comes from the track and not a
    // stream.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio131272.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio131272.access$5500(this.radio);
    this.radio.showDialog(2);
  }
}
