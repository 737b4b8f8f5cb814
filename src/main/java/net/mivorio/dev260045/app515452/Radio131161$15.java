package net.mivorio.dev260045.app515452;

/**
 * Listener that records failed station lookups and passes found station info to the activity.
 */
final class Radio131161$15 implements StationInfoFetcher.FileListener {
	
	final Radio131161 outer;
	
	final AudioItem item;
	
	Radio131161$15(final Radio131161 radio131161, final AudioItem audioitem) {
        outer = radio131161;
        item = audioitem;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int whatError) {
        // Only codes -3 and -1 keep the offending HTML; other error codes are ignored.
        switch (whatError) {
		   case -3:
		   case -1:
			  outer.lastBadHtml=lastBadHtml;
			  break;
	    }  
    }
    
    @Override
    public final void onStationInfo(final StationInfo stationInfo) {
        Radio131161.access$3100(outer, item, stationInfo);
    }

}
