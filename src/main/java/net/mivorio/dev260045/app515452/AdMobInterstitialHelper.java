/*
 * Loads and shows AdMob interstitial ads for the shared interstitial flow in
 * InterstitialHelperBase. loadInterstitial builds a new ad on each call, attaches a listener and
 * starts an asynchronous load with a request from buildAdRequest, so success or failure arrives
 * later through that listener. showInterstitial acts only once the ad reports loaded, and before
 * showing it asks AudioService to pause playback and fills the base class's static audio fields.
 * The listener's onAdClosed reads those same static fields to resume any paused audio and then
 * clears them, undoing what the show set up.
 */
package net.mivorio.dev260045.app515452;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Replaced on every load and set to null on close or load failure, so isInterstitialLoaded
     * turns false after either event.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each ID to the builder in list order and returns the same builder for chaining; a null
     * builder or an empty list leaves everything unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list) {
        if (builder != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                builder.addTestDevice(list.get(i));
            }
        }
        return builder;
    }

    /**
     * One device ID is added directly and a fixed list through addTestDevices before the consent
     * check decides whether the request is non-personalized.
     */
    private static AdRequest buildAdRequest() {
        List<String> testDevices;
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
        if (!"".isEmpty()) {
            if ("".isEmpty()) {
                testDevices = new ArrayList();
            } else {
                testDevices = Arrays.asList("".split("\\s*,\\s*"));
            }
            builder = addTestDevices(builder, testDevices);
        }
        // Without consent for personalized ads, request non-personalized ones
        if (!AdManager.hasPersonalizedAdsConsent()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }

    @Override
    protected final boolean isInterstitialEnabled() {
        // The AdMob helper always reports itself as enabled, unlike the disabled helpers that
        // return false.
        return true;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        if (activity != null) {
            new StringBuilder("initializeInterstitial: AdMob unitID - ").append(adUnitId);
            // The application context is used so the ad object does not hold on to the calling
            // activity.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    final AdRequest adRequest = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdLoaded() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            }
                        }

                        @Override
                        public final void onAdOpened() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            }
                        }

                        @Override
                        public final void onAdClosed() {
                            // The shown ad is dropped, so a later show needs a fresh
                            // loadInterstitial call.
                            interstitialAd = null;
                            // Audio is handled only when showInterstitial recorded a context and
                            // found the service running.
                            if (InterstitialHelperBase.audioContext != null && InterstitialHelperBase.audioServiceExists) {
                                InterstitialHelperBase.unregisterPauseReceiver();
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    // Asks AudioService to resume the item that was paused for the
                                    // ad, passing it back as an extra.
                                    Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY_IF_PAUSED", null, InterstitialHelperBase.audioContext, AudioService.class);
                                    intent.putExtra("net.mivorio.dev260045.app515452.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                    InterstitialHelperBase.audioContext.startService(intent);
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    // Nothing was paused, so pause listening is switched off here.
                                    InterstitialHelperBase.listeningForPause = false;
                                }
                            }
                            // Cleared on every close, whether or not audio was handled, so no
                            // activity stays referenced.
                            InterstitialHelperBase.audioContext = null;
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)) {
                            }
                            interstitialAd = null;
                            // The base class is notified after the reference is cleared, so any
                            // retry it starts sees no stale ad.
                            onInterstitialFailed();
                        }
                    });
                    interstitialAd.loadAd(adRequest);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getInterstitialType() {
        return AdTypes.ADMOB;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);
        // A missing or still-loading ad returns false without touching the shared audio state.
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        }
        // The broadcast manager is set first, before the pause receiver is registered.
        InterstitialHelperBase.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
        InterstitialHelperBase.audioContext = activity;
        InterstitialHelperBase.registerPauseReceiver();
        InterstitialHelperBase.listeningForPause = true;
        // startService returns null when no matching service exists, which sets audioServiceExists
        // to false.
        InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("net.mivorio.dev260045.app515452.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.audioServiceExists);
        // Without the service the audio state just set up is rolled back, but the ad is still
        // shown.
        if (!InterstitialHelperBase.audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            InterstitialHelperBase.audioContext = null;
            InterstitialHelperBase.listeningForPause = false;
            InterstitialHelperBase.unregisterPauseReceiver();
        }
        interstitialAd.show();
        return true;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final void releaseInterstitial() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void destroyInterstitial() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
