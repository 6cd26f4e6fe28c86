/*
 * Reads device and system facts through MainApp's context: running processes and their importance,
 * memory figures, ringer mode, phone ids and a MIUI check. System services are fetched anew on
 * each call through small private getters, so nothing is cached between calls. Permission failures
 * while reading the ids are logged and turned into empty strings. cleanMemory works on the same
 * running-process list that getDialogState reads.
 */
package cn.velnebex.aider.ttpao.util;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.crash.ErrorLog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Facts about the device and the system, read through the application context.
 */
public final class DeviceInfo {

    private static Context context() {
        return MainApp.getInstance();
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * The state of the package's running process: its importance (always above 0) while a
     * process of the package runs, so a game sent behind a dialog or another page still counts;
     * 0 when none runs or pkgName is null.
     */
    public static int getDialogState(String pkgName) {
        if (pkgName == null) {
            return 0;
        }
        // The list can be null, which counts as no process running. The first process whose
        // package list holds pkgName decides the result, since one process can host several
        // packages.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager().getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList == null) {
                    continue;
                }
                for (String pkg : process.pkgList) {
                    if (pkgName.equals(pkg)) {
                        return process.importance;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * True on a MIUI system, which sets the system property ro.miui.ui.version.name.
     */
    public static boolean isMiui() {
        try {
            // SystemProperties is reached by reflection because it is not public API. get is
            // static, so invoke takes a null receiver, and an unset property comes back empty,
            // giving false.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String version = (String) properties.getMethod("get", String.class)
                    .invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(version);
        } catch (Exception e) {
            ErrorLog.logError("read system property error:" + e.getMessage());
            return false;
        }
    }

    /**
     * The system's SDK level.
     */
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A UUID derived from the device's ANDROID_ID, or "" when there is none.
     */
    public static String getUuid() {
        String androidId = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return "";
        }
        // nameUUIDFromBytes makes a name-based MD5 UUID, so the same ANDROID_ID always yields the
        // same string.
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The phone's device id, or "" when it is unknown or not permitted.
     */
    public static String getImei() {
        try {
            String imei = telephonyManager().getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            ErrorLog.logError("read device id error:" + e.getMessage());
            return "";
        }
    }

    /**
     * The SIM's subscriber id, or "" when it is unknown or not permitted.
     */
    public static String getImsi() {
        try {
            String imsi = telephonyManager().getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            ErrorLog.logError("read subscriber id error:" + e.getMessage());
            return "";
        }
    }

    private static TelephonyManager telephonyManager() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Available memory in bytes.
     */
    public static long getAvailableMemory() {
        return memoryInfo().availMem;
    }

    /**
     * Total memory in bytes.
     */
    public static long getTotalMemory() {
        return memoryInfo().totalMem;
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        // getMemoryInfo fills the object passed in, so a fresh one is made for each call.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager().getMemoryInfo(info);
        return info;
    }

    /**
     * Frees memory by killing the background processes of the other packages.
     */
    public static void cleanMemory() {
        ActivityManager am = activityManager();
        String ownPkg = context().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Lower importance values mean more important processes. This skips foreground and
            // visible ones, and processes with no package list.
            if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    || process.pkgList == null) {
                continue;
            }
            for (String pkg : process.pkgList) {
                // Every package a process hosts is killed except this app's own; a package running
                // in several processes is asked more than once.
                if (!ownPkg.equals(pkg)) {
                    am.killBackgroundProcesses(pkg);
                }
            }
        }
    }

    private static AudioManager audioManager() {
        return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True when the ringer is in normal (sounding) mode.
     */
    public static boolean isVoiceOpened() {
        return audioManager().getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Switches the ringer between normal and silent; returns the new state, true when sound is on.
     */
    public static boolean toggleVoice() {
        // Vibrate mode counts as not normal, so toggling from it turns sound on. The mode is read
        // back instead of assumed, so the result reports the ringer as it actually is after the
        // call.
        audioManager().setRingerMode(!isVoiceOpened() ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_SILENT);
        return isVoiceOpened();
    }
}
