/*
 * Posted by Radio131147.lookUpTrackInfo when lookUpTags starts no lookup; it ends the lookup state
 * and shows dialog 2 built from the item alone.
 */
package net.mivorio.dev260045.app515452;

final class Radio131147DefaultTrackInfoRunnable
  implements Runnable
{

  /**
   * Shows dialog 2 with only the item's own title and description; every other track field is
   * blanked.
   */
  @Override
  public final void run()
  {
    // Dialog 3 is closed and the lookup state cleared before the fields are filled.
    radio.removeDialog(3);
    radio.clearTrackInfoTask();
    radio.clearPendingTrack();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio131147 radio;
  final AudioItem item;

  Radio131147DefaultTrackInfoRunnable(Radio131147 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
