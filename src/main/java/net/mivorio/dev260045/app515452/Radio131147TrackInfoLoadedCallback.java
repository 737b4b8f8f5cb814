/*
 * Receives the tag lookup that Radio131147.lookUpTrackInfo starts for a file or asset. Success and
 * failure run the same path, which closes dialog 3, clears the lookup, fills the fields and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app515452;

final class Radio131147TrackInfoLoadedCallback
  implements MetadataReceiver
{

  /**
   * Resets every track info field before showing dialog 2 so values from an earlier track never
   * leak in; the fields are blank when no info was found.
   */
  @Override
  public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.clearTrackInfoTask();
    // Even when tags were read, the title comes from the item.
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.getArtist();
      radio.trackInfoAlbum = trackInfo.getAlbum();
      radio.trackInfoYear = trackInfo.getYear();
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Tag lookups carry no shoutcast data, so that field is blanked every time.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    // The pending track is cleared only after the fields are filled, just before dialog 2 opens.
    radio.clearPendingTrack();
    radio.showDialog(2);
  }

  /** Tags that can't be read are no info found. */
  @Override
  public final void onError(TrackInfoTask<?, ?> task)
  {
    onComplete(task, null);
  }

  final Radio131147 radio;
  final AudioItem item;

  Radio131147TrackInfoLoadedCallback(Radio131147 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
