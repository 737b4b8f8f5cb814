/*
 * Runnable that opens Radio131272's track-info dialog from the item alone. It clears the info task
 * and pending item, copies the item's title and description, blanks artist, album, year and
 * shoutcast, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class Radio131272DefaultTrackInfoRunnable
  implements Runnable
{
  final Radio131272 radio;
  final AudioItem audioItem;

  Radio131272DefaultTrackInfoRunnable(Radio131272 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearInfoTask();
    this.radio.clearPendingAudioItem();
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
