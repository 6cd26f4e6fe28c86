/*
 * Keeps the current user and fetches the user's round head image. saveUser sets the user on
 * MainApp before writing to the database, so the user in memory changes even when the write fails.
 * loadHeadIcon works on a TaskRunner thread and reports back through the caller's Handler with
 * messages 0 and 1.
 */
package cn.velnebex.aider.ttpao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.file.CachedFile;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.download.Downloader;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;

import java.io.File;

/**
 * The logged-in user: kept in MainApp and in account_list, and the user's head image cached on
 * storage under the uid.
 */
public final class UserCache {

    /**
     * Makes user the current user: marks it online and in use, sets it on MainApp and stores it
     * as the one row of account_list in use. Returns false when the database write failed; the
     * user is still current for this run.
     */
    public static boolean saveUser(UserInfo user) {
        // The flags are set on the caller's own object before it is stored anywhere.
        user.isOnline = 1;
        user.isUsing = 1;
        MainApp app = MainApp.getInstance();
        app.setUser(user);
        try {
            app.getDataManager().getAccountDao().saveCurrentUser(user);
            return true;
        } catch (Exception e) {
            ErrorLog.logError("save user error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Loads the user's head image on a worker thread. When the cached file of uid is missing it
     * first sends what 0 with that CachedFile, then downloads headIcon into it. Ends with what 1
     * and the round head bitmap, or null when none could be had.
     */
    public static void loadHeadIcon(final int uid, final String headIcon, final Handler handler) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                CachedFile cachedFile = FileUtils.findCacheFile(String.valueOf(uid));
                if (!cachedFile.exists) {
                    // Message 0 goes out before the download starts, so the handler hears of the
                    // pending file while the download still runs. No message 0 is sent when the
                    // file is already cached.
                    handler.sendMessage(handler.obtainMessage(0, cachedFile));
                    File file = new File(cachedFile.path);
                    if (!Downloader.download(headIcon, file)) {
                        // A failed download removes any partial file, so a later call tries again
                        // instead of decoding broken data. decodeFile then finds nothing and
                        // message 1 carries null.
                        file.delete();
                    }
                }
                Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.path);
                if (bitmap != null) {
                    // The decoded bitmap is used only here, so transform recycles it after making
                    // the round copy.
                    bitmap = BitmapUtil.transform(bitmap, true);
                }
                handler.sendMessage(handler.obtainMessage(1, bitmap));
            }
        });
    }
}
