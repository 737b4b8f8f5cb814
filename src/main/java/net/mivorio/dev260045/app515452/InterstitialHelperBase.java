package net.mivorio.dev260045.app515452;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * One ad network's interstitial. Showing one pauses the audio; the static state below, shared by
 * all helpers, keeps what was paused so that closing the ad resumes it.
 */
public abstract class InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBase";

    /** The track paused for the shown ad, to resume on close; null when none was paused. */
    static AudioItem pausedAudioItem;
    /** The screen that shows the ad, which starts the audio actions. */
    static Context audioContext;
    static boolean audioServiceExists;
    /** True from the show until the audio service reports the pause. */
    static boolean listeningForPause;
    static LocalBroadcastManager broadcastManager;

    private static final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listeningForPause && AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                listeningForPause = false;
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
            }
        }
    };

    static void registerPauseReceiver() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pauseReceiver, filter);
    }

    static void unregisterPauseReceiver() {
        broadcastManager.unregisterReceiver(pauseReceiver);
    }

    protected abstract boolean isInterstitialEnabled();

    /** Starts loading an ad; false when no load was started. */
    protected abstract boolean loadInterstitial(Activity activity);

    /** The network, one of {@link AdTypes}. */
    protected abstract int getInterstitialType();

    /** Shows the loaded ad; false when none is loaded. */
    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isInterstitialLoaded();

    protected abstract void releaseInterstitial();

    protected void destroyInterstitial() {
    }

    /** Called by the network's helper once its shown ad is closed. */
    protected void onInterstitialClosed() {
        Log.d(TAG, "Interstitial closed, type " + getInterstitialType());
    }

    /** Called by the network's helper when its ad could not be loaded. */
    protected void onInterstitialFailed() {
        Log.w(TAG, "Interstitial failed to load, type " + getInterstitialType());
    }
}
