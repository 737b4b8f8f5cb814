package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the app's themes and picks colours that read well on them. */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /** The resource that a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference stays a reference and value.data is its resource id.
        // A theme that sets the attribute to a plain value gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The primary colour of a theme or style, black when it has none. */
    public static int getColor(Context context, int themeResId) {
        // Reads colorPrimary from the given theme or style, not from the context's own theme.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1: white gives 1.0, mid grey (128,128,128) gives about
        // 0.502, and both get black text at alpha 0xde.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? 0xde000000 : 0xffffffff;
    }

    /** The tint mixed half way from the base colour, opaque. */
    public static int getTintColor(int baseColor, int tint) {
        // Halves round down, and the alpha of both inputs is dropped: red 0xff0000 with blue
        // 0x0000ff gives (127, 0, 127).
        return Color.rgb((Color.red(baseColor) + Color.red(tint)) / 2,
                (Color.green(baseColor) + Color.green(tint)) / 2,
                (Color.blue(baseColor) + Color.blue(tint)) / 2);
    }
}
