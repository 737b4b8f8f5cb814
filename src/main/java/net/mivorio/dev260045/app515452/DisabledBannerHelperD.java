/*
 * Banner helper that stays off: it is reported disabled and never loads or shows a banner view.
 */
package net.mivorio.dev260045.app515452;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledBannerHelperD extends BannerHelperBase {
    @Override
    protected final int getBannerType() {
        return 0;
    }

    @Override
    protected final boolean isBannerEnabled() {
        return false;
    }

    @Override
    public final boolean showBannerInGroup(Activity activity, ViewGroup viewGroup, int position) {
        return false;
    }

    @Override
    protected final boolean loadBannerView(Activity activity, View view) {
        return false;
    }
}
