/*
 * Robolectric tests for the ad code. An AdMob interstitial load and a content ad load are expected
 * to fail here, which the tests detect by a warning logged under the InterstitialHelperBase tag,
 * and neither may start a service. A content ad request must show an interstitial that is already
 * loaded rather than load one. The pause receiver must record the playing track only while
 * listeningForPause is set. The tests change static fields of AdManager and
 * InterstitialHelperBase, so resetSharedState restores them after each test to keep the tests
 * independent of order.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Taken when JUnit creates the instance for a test, before that test can swap it, so the
     * teardown can restore the static helper that
     * contentAdShowsLoadedInterstitialInsteadOfLoadingOne replaces.
     */
    private final InterstitialHelperBase adManagerInterstitial = AdManager.interstitialHelper;

    @After
    public void resetSharedState() {
        AdManager.interstitialHelper = adManagerInterstitial;
        // Unregistering is attempted only when a test set a broadcast manager. The fields are then
        // cleared so the next test starts with nothing registered and no one listening.
        if (InterstitialHelperBase.broadcastManager != null) {
            InterstitialHelperBase.unregisterPauseReceiver();
        }
        InterstitialHelperBase.broadcastManager = null;
        InterstitialHelperBase.audioContext = null;
        InterstitialHelperBase.pausedAudioItem = null;
        InterstitialHelperBase.listeningForPause = false;
    }

    @Test
    public void adMobLoadAgainstStandInFailsAndLeavesAudioPlaying() {
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");
        assertTrue(helper.loadInterstitial(activity));
        // Idling the main looper runs whatever the load posted to it, so its outcome is in place
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loadFailed());
        assertFalse(helper.isInterstitialLoaded());
        assertFalse(helper.showInterstitial(activity));
        // A null next started service shows that the failed load started no service, so audio is
        // not touched.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void contentAdSlotIsHiddenAndInterstitialLoadedNotShown() {
        LinearLayout slot = new LinearLayout(activity);
        AdManager.loadContentAd(activity, slot);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, slot.getChildCount());
        assertTrue(loadFailed());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void contentAdShowsLoadedInterstitialInsteadOfLoadingOne() {
        // This helper reports an interstitial as loaded, so loadContentAd must show it and never
        // start a new load.
        LoadedInterstitial loaded = new LoadedInterstitial();
        AdManager.interstitialHelper = loaded;
        AdManager.loadContentAd(activity, new LinearLayout(activity));

        assertTrue(loaded.shown);
        assertFalse(loaded.loadStarted);
    }

    @Test
    public void pauseReceiverRecordsServiceTrackOnlyWhileListening() {
        // A bare MivorioActivity for the helpers' audio context, with every abstract method
        // stubbed to do nothing.
        MivorioActivity screen = new MivorioActivity() {
            protected void setContentView() { }
            protected boolean isToolbarEnabled() { return false; }
            protected boolean getHandleCustomWindowColor() { return false; }
            protected boolean isParentReachable() { return false; }
            protected boolean isDetailActivity() { return false; }
            public String[] getParentClassNamesArray() { return null; }
            protected String getActivityTitleForAnalytics() { return null; }
            protected String getActivityTypeForAnalytics() { return null; }
        };
        AudioItem track = new AudioItem("http://example.org/live", "Live", "", TrackType.STREAM);
        // Every media source reports a 60000 ms duration and a 0 ms preparation delay, so the
        // one-track stream can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(new Playlist("p", Collections.singletonList(track)));
        InterstitialHelperBase.audioContext = screen;
        InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
        InterstitialHelperBase.registerPauseReceiver();

        // Play, then pause while not listening: the receiver is registered but must record
        // nothing.
        start(audio, AudioService.ACTION_PLAY);
        start(audio, AudioService.ACTION_PAUSE_IF_PLAYING);
        assertNull(InterstitialHelperBase.pausedAudioItem);

        InterstitialHelperBase.listeningForPause = true;
        // Resuming while listening records nothing either. Only the next pause records the track
        // and clears listeningForPause, so each round of listening catches a single pause.
        start(audio, AudioService.ACTION_PLAY_IF_PAUSED);
        assertNull(InterstitialHelperBase.pausedAudioItem);
        start(audio, AudioService.ACTION_PAUSE_IF_PLAYING);
        assertNull(screen.playlist);
        assertSame(track, InterstitialHelperBase.pausedAudioItem);
        assertFalse(InterstitialHelperBase.listeningForPause);
        audio.destroy();
    }

    /**
     * True when any warning was logged under the InterstitialHelperBase tag, which is how these
     * tests tell that a load failed.
     */
    private static boolean loadFailed() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialHelperBase")) {
            if (item.type == Log.WARN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the action as a start command, then idles the main looper so that local broadcasts
     * from the service reach the receiver before the caller asserts.
     */
    private static void start(ServiceController<AudioService> audio, String action) {
        audio.withIntent(new Intent(action)).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records whether the ad code showed an interstitial or started loading one. It always reports
     * itself enabled and loaded, with type NONE.
     */
    private static final class LoadedInterstitial extends InterstitialHelperBase {
        boolean shown;
        boolean loadStarted;

        protected boolean isInterstitialEnabled() { return true; }
        protected boolean loadInterstitial(Activity activity) { return loadStarted = true; }
        protected int getInterstitialType() { return AdTypes.NONE; }
        protected boolean showInterstitial(Activity activity) { return shown = true; }
        protected boolean isInterstitialLoaded() { return true; }
        protected void releaseInterstitial() { }
    }
}
