/*
 * Adds a home-screen shortcut to this app through the launcher's install broadcast, and counts
 * existing ones by querying the launcher's favorites provider.
 */
package cn.velnebex.aider.ttpao.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import cn.velnebex.aider.ttpao.crash.ErrorLog;

/**
 * The app's shortcut on the home screen.
 */
public final class ShortcutUtil {

    /**
     * How many home-screen shortcuts have this label and launch this package, read from the
     * launcher's favorites; 0 when there is none or the launcher cannot be asked.
     */
    public static int hasShortcut(Context context, String label, String pkgName) {
        // Launcher3's provider is asked from KitKat on and Launcher2's before it. Other launchers
        // are not queried, and a failing query yields 0.
        String authority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "com.android.launcher3.settings"
                : "com.android.launcher2.settings";
        Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"title"}, "title = ? AND intent LIKE ?",
                    new String[]{label, "%" + pkgName + "%"}, null);
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            ErrorLog.logError("query shortcut error:" + e.getMessage());
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Asks the launcher to add a shortcut with this label that starts the app.
     */
    public static void createShortcut(Context context, String label) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        // Asks the launcher not to add a second shortcut of the same name; whether that is
        // honoured depends on the launcher.
        install.putExtra("duplicate", false);
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
        context.sendBroadcast(install);
    }
}
