package net.mivorio.dev260045.app515452;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One ad network's banner, which shows in a screen's content-ad slot. */
public abstract class BannerHelperBase {
    /** The network, one of {@link AdTypes}. */
    protected abstract int getBannerType();

    protected abstract boolean isBannerEnabled();

    /** Puts the banner into the group at the given position; false when none is shown. */
    public abstract boolean showBannerInGroup(Activity activity, ViewGroup viewGroup, int position);

    protected abstract boolean loadBannerView(Activity activity, View view);
}
