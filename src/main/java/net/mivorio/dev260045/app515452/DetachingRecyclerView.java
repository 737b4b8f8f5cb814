package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Special subclass of {@link RecyclerView} that sets the adapter to {@code null} when detached from
 * its window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching the adapter lets it release its views once the list leaves the window; passing
        // true also discards the recycled view pool.
        swapAdapter(null, true);
    }
}
