package net.mivorio.dev260045.app515452;

final class Radio131265TrackInfoLoadedCallback implements MetadataReceiver
{
	final Radio131265 this$0;
	final AudioItem val$audioItem;

	Radio131265TrackInfoLoadedCallback(final Radio131265 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	/**
	 * Process retrieved track information.
	 *
	 * @param trackInfo Retrieved track information, or null
	 */
	@Override
	public final void onComplete(final TrackInfoTask<?, ?> task, final AudioInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the collected track info.
		this$0.removeDialog(3);
		this$0.clearPendingTask();
		this$0.trackInfoTitle = val$audioItem.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.getArtist();
			this$0.trackInfoAlbum = trackInfo.getAlbum();
			this$0.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			// Empty strings rather than null, so the info dialog always has values to show when no
			// track info was found.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.clearPendingItem();
		this$0.showDialog(2);
	}

	/**
	 * Tags that can't be read show the item's own title and description, as
	 * Radio131265DefaultTrackInfoRunnable does.
	 */
	@Override
	public final void onError(final TrackInfoTask<?, ?> task)
	{
		new Radio131265DefaultTrackInfoRunnable(this$0, val$audioItem).run();
	}
}
