package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

/** The app's name and theme colour, as screens show them. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's primary colour, or -1 when the theme has none. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // With true, references are followed, so a colour given through another attribute still
        // resolves. Any value type other than a colour int gives -1.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // -1 is also opaque white (0xFFFFFFFF), so a theme whose primary colour is white reads as
        // having none.
        return -1;
    }

    /** The app's name, in the given colour unless that is -1. */
    public static CharSequence getAppName(Context context, int color) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (color == -1) {
            return label;
        }
        SpannableString name = new SpannableString(label);
        // The span covers the whole label, from 0 to its length.
        name.setSpan(new ForegroundColorSpan(color), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return name;
    }
}
