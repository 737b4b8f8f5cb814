package net.mivorio.dev260045.app515452;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The station screens' ads: the banner of the content-ad slot, which no network fills, and the
 * interstitial, from AdMob.
 */
public final class AdManager {
    /** The build's placeholder for the ad unit; no ad service is set up to fill it. */
    private static final String INTERSTITIAL_UNIT_ID = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";

    private static final BannerHelperBase contentAdHelper = new DisabledBannerHelperA();
    /**
     * Package-visible and not final, so another interstitial helper can be put in its place.
     */
    static InterstitialHelperBase interstitialHelper = new AdMobInterstitialHelper(INTERSTITIAL_UNIT_ID);

    private AdManager() {
    }

    /**
     * Shows the banner in the screen's content-ad slot, or hides the slot when none shows. The
     * interstitial shows here once it is loaded; until then it is loaded.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        // The banner helper is asked only when enabled. A slot that gets no banner is emptied and
        // collapsed, so it takes no room in the layout.
        if (!(contentAdHelper.isBannerEnabled() && contentAdHelper.showBannerInGroup(activity, layout, 0))) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
        // When no interstitial is shown, one is loaded for a later call.
        if (!interstitialHelper.showInterstitial(activity)) {
            interstitialHelper.loadInterstitial(activity);
        }
    }

    /** Called when a screen comes back; the slot holds no banner, so there is nothing to refresh. */
    public static void onActivityRestart() {
    }

    /** No consent form is shown, so no consent to personalized ads has been given. */
    public static boolean hasPersonalizedAdsConsent() {
        return false;
    }
}
