/*
 * Converts dp to pixels with the display density, and formats the current local time as text.
 */
package cn.velnebex.aider.ttpao.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen density conversions, and the local time in the database's text form.
 */
public final class DensityUtil {

    /**
     * Converts dp to pixels, rounded to the nearest pixel; negative values stay negative.
     */
    public static int dipToPx(Context context, float dp) {
        // Example: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The local time as "yyyy-MM-dd HH:mm:ss", the form of SQLite's datetime('now','localtime').
     */
    public static String getCurrentTime() {
        // A new formatter is made each call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps ASCII digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
