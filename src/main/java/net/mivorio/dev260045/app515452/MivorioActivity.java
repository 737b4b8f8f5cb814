package net.mivorio.dev260045.app515452;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: an AppCompat activity that lays out its content through
 * {@link #setContentView()}, shows its toolbar, and goes Up to its parent screen, the home screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** The playlist the screen shows. */
    protected Playlist playlist;

    /** Lays out the screen's content; the layout holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the screen reports its toolbar colours through {@link #onToolbarSwatchReady}. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** The class names of the screens that are this screen's parent, the first reachable one used. */
    public abstract String[] getParentClassNamesArray();

    /** The screen's name and kind for analytics; this app sends them to no analytics service. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's background colour and a text colour readable on it. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called when an ad whose loading was put off may load now. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getHandleCustomWindowColor()) {
                int color = AppInfo.getThemeColor(this);
                onToolbarSwatchReady(color, ThemeUtil.getContrastColor(color));
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        setTitle(titleResId);
    }

    /** The screens' menu step; every screen passes false for the last argument, which is unused. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent screen is in this app, so that Up can go to it. */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent classes is an activity of this app. The key names
         * the screens' design family; every screen of this app is in the one family, "material".
         */
        public boolean isReachable(MivorioActivity activity, String key) {
            return findParent(activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                for (String name : parents) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not in this app: try the next one
                    }
                }
            }
            return null;
        }
    }
}
