package net.mivorio.dev260045.app515452;

final class Radio131147$16
  implements TrackInfoCallback
{

  /**
   * Resets every track info field before showing dialog 2 so values from an earlier track never
   * leak in; the fields are blank when no info was found.
   */
  @Override
  public final void onInfoLoaded(TrackInfo trackinfo)
  {
    radio.removeDialog(3);
    radio.getInfo();
    radio.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      radio.trackInfoArtist = trackinfo.artist;
      radio.trackInfoAlbum = trackinfo.album;
      radio.trackInfoYear = trackinfo.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.getInfoLayout();
    radio.showingTrackInfo = true;
    radio.getInfoLayout2();
    radio.showDialog(2);
  }

  final Radio131147 radio;
  final AudioItem item;

  Radio131147$16(Radio131147 radio131147, AudioItem audioitem)
  {
    radio = radio131147;
    item = audioitem;
  }
}
