/*
 * Each test starts SetRingtoneService with an intent carrying an AudioItem, a folder and a sound
 * type, waits until the service sends one of its two local broadcasts, and then checks which
 * broadcast came first, which system sound setting now names the media store entry, what bytes
 * were written to that entry and what row was inserted. setUp must run before the service starts,
 * because it registers the broadcast collector and routes the entry's output stream into a buffer.
 * tearDown unregisters the collector and destroys whichever service the test started.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Setting a track as a sound, sent as the screens send it; Robolectric's RingtoneManager stands in. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names, e.g. P + "RINGTONE_SET" is the
     * success action.
     */
    private static final String P = "net.mivorio.dev260045.app515452.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; tests read index 0 as the service's first answer, and setSound
     * stops waiting once this is non-empty.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    /** Where the media store entry's bytes go: the first entry inserted gets id 1. */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * The output stream below is registered for this exact URI, so bytes the service writes to an
     * entry with another id would not reach the buffer.
     */
    private final Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
    private ServiceController<SetRingtoneService> service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With the default category in the filter, broadcasts that carry it still match; an intent
        // carrying a category the filter lacks would not.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
        // Writes the service makes through the content resolver to the entry land in the buffer,
        // so the test can compare the bytes it copied.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, written);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
        // Null when the test never reached setSound's assignment, e.g. when building or starting
        // the service threw.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        // The asset case passes no folder, so the folder extra is null.
        setSound(new AudioItem("radio131125_jingle.wav", "Jingle", "", TrackType.ASSET), null, RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
        assertEquals(entry.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        try (InputStream asset = app.getAssets().open("radio131125_jingle.wav")) {
            assertArrayEquals(asset.readAllBytes(), written.toByteArray());
        }
        ContentValues values = inserted();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Comparing against false instead of unboxing makes a missing flag fail as an unequal null
        // rather than throw.
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void remoteTrackIsFetchedAndBecomesTheAlarmSound() throws Exception {
        byte[] body = "ID3 a short alarm".getBytes("UTF-8");
        // Port 0 takes any free port and backlog 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/wake.mp3";
            // setSound returns only after a broadcast, so the fetch has already ended when the
            // finally block stops the server.
            setSound(new AudioItem(uri, "Wake", "", TrackType.FILE), "ignored", RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }

        assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
        assertEquals(entry.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // Only the setting for the requested type changes: an alarm leaves the ringtone unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertArrayEquals(body, written.toByteArray());
        assertTrue(inserted().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The display name is the last path segment of the fetched URI.
        assertEquals("wake.mp3", inserted().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void aTrackThatCannotBeReadEndsInError() throws Exception {
        // No such asset exists, so reading fails; the test expects ERROR, no notification setting
        // and no media store insert.
        setSound(new AudioItem("missing.mp3", "Missing", "", TrackType.ASSET), "sounds", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(P + "ERROR", broadcasts.get(0));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** Starts the service as a screen does and waits for its broadcast. */
    private void setSound(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // Flags 0 and start id 1; the controller is kept so tearDown can destroy the service.
        service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so a broadcast the service posted there gets delivered,
        // then sleeps 10 ms so background work can go on; after ten seconds with nothing received
        // the test fails.
        while (broadcasts.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    private ContentValues inserted() {
        // Reads only the first insert; each passing test makes one.
        return shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    }
}
