/*
 * Takes a tag lookup's result for one captured AudioItem, writes Radio131272's track-info fields,
 * then opens dialog 2. The title and description always come from the item, and artist, album and
 * year come from a non-null result. onError runs Radio131272DefaultTrackInfoRunnable on the
 * calling thread. That gives the same fields as a null result but clears the pending item before
 * it fills them.
 */
package net.mivorio.dev260045.app515452;

final class Radio131272TrackInfoLoadedCallback
  implements MetadataReceiver
{
  final Radio131272 radio;
  final AudioItem audioItem;

  Radio131272TrackInfoLoadedCallback(Radio131272 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
    this.radio.removeDialog(3);
    // The info task is cleared at once, since this callback is its completion.
    this.radio.clearInfoTask();
    this.radio.trackInfoTitle = this.audioItem.title;
    // A null result clears artist, album and year to empty text, so fields from the previous track
    // do not carry over.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.getArtist();
      this.radio.trackInfoAlbum = trackInfo.getAlbum();
      this.radio.trackInfoYear = trackInfo.getYear();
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
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    // The pending item is cleared only after every field is written, just before the dialog opens.
    this.radio.clearPendingAudioItem();
    this.radio.showDialog(2);
  }

  /** Tags that can't be read open the dialog with the item's own title and description. */
  @Override
  public final void onError(TrackInfoTask<?, ?> task)
  {
    new Radio131272DefaultTrackInfoRunnable(this.radio, this.audioItem).run();
  }
}
