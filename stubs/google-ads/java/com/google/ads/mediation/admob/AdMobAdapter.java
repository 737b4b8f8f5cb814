// A stand-in for Google's ads SDK, which no package registry serves: it loads no ad.
package com.google.ads.mediation.admob;

/** Names the AdMob network when extras are added to a request. */
public final class AdMobAdapter {
}
