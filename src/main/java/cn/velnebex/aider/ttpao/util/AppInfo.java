/*
 * Answers questions about other installed packages through the PackageManager and opens a
 * package's system settings page. Each lookup catches NameNotFoundException and turns a missing
 * package into false, null or an empty string, so callers never see that exception.
 */
package cn.velnebex.aider.ttpao.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

/**
 * Facts about installed packages.
 */
public final class AppInfo {

    public static boolean isInstalled(Context context, String pkgName) {
        try {
            // Flags 0 asks for no extra data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system settings page of the package.
     */
    public static void openAppSettings(Context context, String pkgName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", pkgName, null));
        // Needed because context may be an application context, and starting an activity from
        // outside an activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The package's icon, or null when it is not installed.
     */
    public static Drawable getIcon(Context context, String pkgName) {
        try {
            return context.getPackageManager().getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The package's label, or "" when it is not installed.
     */
    public static String getLabel(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The installed version name of the package, or "" when it is not installed.
     */
    public static String getVersionName(Context context, String pkgName) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
            // A package may declare no version name, which is reported as an empty string just
            // like a missing package.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
