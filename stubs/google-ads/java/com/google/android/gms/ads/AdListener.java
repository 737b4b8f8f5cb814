// A stand-in for Google's ads SDK, which no package registry serves: it loads no ad.
package com.google.android.gms.ads;

/** The ad events; each does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
