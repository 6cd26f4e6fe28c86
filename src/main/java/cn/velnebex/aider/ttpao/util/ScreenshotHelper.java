/*
 * Runs commands through su to check for root and to capture the screen to a PNG file. The single
 * shared instance holds no state. Both methods start a process, drain its output and wait for it
 * to end, so they block. Failures are logged and reported as false or null.
 */
package cn.velnebex.aider.ttpao.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.velnebex.aider.ttpao.crash.ErrorLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes screenshots of the whole screen through a root shell.
 */
public final class ScreenshotHelper {

    private static final ScreenshotHelper instance = new ScreenshotHelper();

    private ScreenshotHelper() {
    }

    public static ScreenshotHelper getInstance() {
        return instance;
    }

    /**
     * True when `su` runs a command as root (uid 0).
     */
    public final boolean hasRoot() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            // The output is read to its end before waitFor, so the process cannot stall on a full
            // output pipe. Success needs both exit code 0 and uid=0 in the output of id.
            String output = new String(FileUtil.readAll(process.getInputStream()));
            return process.waitFor() == 0 && output.contains("uid=0");
        } catch (Exception e) {
            ErrorLog.logError("su probe error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Saves a PNG of the screen under Pictures/Screenshots with `su -c screencap -p`, tells the
     * media scanner about it and returns its file Uri; null when the capture failed. Blocks until
     * the capture ends, so call it off the UI thread.
     */
    public final Uri takeScreenshot(Context context) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Screenshots");
            dir.mkdirs();
            // The file name holds the capture time down to the second.
            String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png";
            File file = new File(dir, name);
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "screencap -p " + file.getAbsolutePath()});
            FileUtil.readAll(process.getInputStream());
            // The exit code alone is not trusted; the file must also exist.
            if (process.waitFor() != 0 || !file.exists()) {
                return null;
            }
            Uri uri = Uri.fromFile(file);
            // The scan broadcast lets the media store list the new picture.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return uri;
        } catch (Exception e) {
            ErrorLog.logError("screenshot error:" + e.getMessage());
            return null;
        }
    }
}
