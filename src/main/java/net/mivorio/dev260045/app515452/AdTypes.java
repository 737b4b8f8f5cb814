package net.mivorio.dev260045.app515452;

/** The ad networks that the banner and interstitial helpers report as their type. */
public final class AdTypes {
    /** No network: the slot is turned off. */
    public static final int NONE = 0;
    /**
     * AdMob, the network of the interstitial.
     */
    public static final int ADMOB = 1;

    private AdTypes() {
    }
}
