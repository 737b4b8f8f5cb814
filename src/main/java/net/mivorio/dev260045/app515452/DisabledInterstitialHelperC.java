/*
 * Interstitial helper that does nothing: it is reported disabled and never loads or shows an ad.
 */
package net.mivorio.dev260045.app515452;

import android.app.Activity;

public final class DisabledInterstitialHelperC extends InterstitialHelperBase {
    @Override
    protected final boolean isInterstitialEnabled() {
        return false;
    }

    @Override
    protected final boolean loadInterstitial(Activity callingActivity) {
        return false;
    }

    @Override
    protected final int getInterstitialType() {
        return AdTypes.NONE;
    }

    @Override
    protected final void releaseInterstitial() {
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }
}
