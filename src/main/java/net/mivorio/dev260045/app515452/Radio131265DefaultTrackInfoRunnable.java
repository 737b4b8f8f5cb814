package net.mivorio.dev260045.app515452;

final class Radio131265DefaultTrackInfoRunnable implements Runnable
{
	final Radio131265 this$0;
	final AudioItem val$audioItem;

	Radio131265DefaultTrackInfoRunnable(final Radio131265 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Same result as a null track info: only the title and description from the audio item are
		// shown.
		this$0.removeDialog(3);
		this$0.clearPendingTask();
		this$0.clearPendingItem();
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
