/*
 * Holds the Radio131387 screen and one AudioItem in final fields declared after the methods.
 * onError touches only owner.lastBadHtml, and onComplete passes the item and whatever StationInfo
 * arrives to owner.showTrackInfo.
 */
package net.mivorio.dev260045.app515452;

/**
 * Forwards station info fetch results for one item to the owning activity.
 */
final class Radio131387StreamInfoListener
implements StreamInfoTaskReceiver
{
	Radio131387StreamInfoListener(final Radio131387     outer,
                       final AudioItem item)
	{
        super();

		owner = outer;
        this.item = item;
	}

	@Override
	public final void onError(final StreamInfoTask task)
	{
		// Every failure records the stream's address as failed, so the next ask for it skips the
		// lookup.
		owner.lastBadHtml = item.uri;
	}

	@Override
	public final void onComplete(final StreamInfoTask task, final StationInfo stationInfo)
	{
		owner.showTrackInfo(item, stationInfo);
	}

	private final Radio131387     owner;

    private final AudioItem       item;
}
