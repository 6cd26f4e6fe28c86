/*
 * Reads this app's own PackageInfo afresh on each call and gives its version name and code, with
 * an empty string and zero as fallbacks.
 */
package cn.velnebex.aider.ttpao.util;

import android.content.pm.PackageInfo;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.crash.ErrorLog;

/**
 * This app's own version. Used by the crash handler too, so nothing here throws.
 */
public final class AppVersion {

    /**
     * The version name, or "" when it cannot be read.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version code, or 0 when it cannot be read.
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo() {
        try {
            MainApp app = MainApp.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (Exception e) {
            ErrorLog.logError("get package info error:" + e.getMessage());
            return null;
        }
    }
}
