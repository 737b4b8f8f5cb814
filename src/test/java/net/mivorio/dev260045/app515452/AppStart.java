package net.mivorio.dev260045.app515452;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its users do, for the tests and the README's start command. */
final class AppStart {
    /**
     * Every screen started since the last closeAll, kept so they can all be torn down.
     */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private AppStart() {
    }

    /** The manifest's MAIN/LAUNCHER activity, started and shown. */
    static ActivityController<? extends Activity> home() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity; start would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launch);
    }

    /** Taps the station on the home screen's list and starts the screen that it opens. */
    static ActivityController<? extends Activity> station(Activity home, String className)
            throws ClassNotFoundException {
        ListView stations = home.findViewById(R.id.stations);
        // The list rows must follow the order of station_classes. The class name must be in it and
        // its row laid out, or getChildAt gives null.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.station_classes)).indexOf(className);
        stations.performItemClick(stations.getChildAt(position), position, position);
        // Robolectric only records the intent that the tap sends; the activity is built and
        // started here.
        return start(shadowOf(home).getNextStartedActivity());
    }

    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component that is an Activity subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so views are measured, laid out and drawable.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
        started.add(controller);
        // Runs the work posted during start-up before callers inspect the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Stops and destroys every screen started, so that none is left listening to the app-wide
     * broadcasts of the next test.
     */
    static void closeAll() {
        for (ActivityController<? extends Activity> controller : started) {
            // Lifecycle order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the screen's playlist at that position, or null when it is not laid out. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only bound rows have a holder; a row scrolled out of view gives null.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** Chooses an entry of a row's context menu, as a long press would offer it. */
    static void contextItem(Activity screen, int position, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and idling first lays the row out; otherwise row() returns null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(screen, position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own listener fills the menu as a long press would; there is no menu info
        // (null).
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matched by exact title text, and the first match is chosen.
            if (title.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    /** The song a station's status page (SHOUTCAST's 7.html) says is playing. */
    static String currentSong(String statusPage) throws IOException {
        try (InputStream in = new URL(statusPage).openStream()) {
            String status = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Drops everything up to the body tag plus six comma-ended fields, leaving the title
            // with its commas: "<html><body>3,1,5,100,2,128,A, B</body></html>" gives "A, B".
            // Entities stay as written.
            return status.replaceAll("^.*?<body>([^,]*,){6}", "").replace("</body></html>", "").trim();
        }
    }

    /** The text of a dialog's TextView. */
    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Closes a screen's track-info dialog (dialog 2) with its button, as the user does. Android
     * prepares a dialog at each showing, Robolectric only when it creates it: removing it has the
     * next showing prepared.
     */
    static void closeTrackInfo(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the removal, the next showDialog(2) reuses the dialog unprepared and shows stale
        // text.
        dialog.getOwnerActivity().removeDialog(2);
    }

    /** The text that the views under {@code view} show, one line each, in screen order. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden and gone subtrees are skipped, as are empty texts. Children are visited depth
        // first in child order.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    out.append(text(group.getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
