/*
 * Tracks which app is in the foreground and shows or hides the float circle when a listed game
 * gains or loses the top spot. Each call to checkForeground samples the top task; when its package
 * changes, it shifts currentPkg into previousPkg and, 500 ms later on the main thread, checks
 * whether the new package is in the package table with the game's float circle turned on. If so it
 * records that package as watched, updates its launch time, shows the circle and broadcasts a
 * game-start action. If the package that just left was the watched one, the circle is hidden
 * plainly or for a dialog, depending on the dialog state. The caller must keep calling
 * checkForeground for changes to be seen.
 */
package cn.velnebex.aider.ttpao.business;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.io.db.model.FloatSettings;
import cn.velnebex.aider.ttpao.util.DensityUtil;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.window.FloatCircle;

import java.util.List;

public final class ForegroundAppWatcher {

    private Context context;
    private MainApp app = MainApp.getInstance();
    private String  previousPkg;
    private String  currentPkg;
    private String  watchedPkg;
    private Handler handler;

    public ForegroundAppWatcher(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the package of the top task, or null when there is no task or any exception is
     * thrown.
     */
    private String getForegroundPackage() {
        String packageName = null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
            packageName = appTask.size() == 0 ? null : appTask.get(0).topActivity.getPackageName();
        } catch (Exception e) {
        }
        return packageName;
    }

    public final void checkForeground() {
        boolean packageChanged = false;
        String foregroundPackage = getForegroundPackage();
        // A null result is not counted as a change, so a failed lookup leaves all three fields as
        // they were.
        if (foregroundPackage != null && !foregroundPackage.equals(currentPkg)) {
            previousPkg = currentPkg;
            packageChanged = true;
            currentPkg = foregroundPackage;
        }
        if (packageChanged) {
            // handle the package switch after a short delay
            handler.postDelayed(new Runnable() {

                @Override
                public final void run() {
                    FloatSettings fs = app.getGameInfo();
                    // A package is watched only if it is in the package table and the game
                    // float circle flag is above 0.
                    if (app.getDataManager().getPkgNameDao().contains(currentPkg)
                            && fs != null && fs.getFloatCircleOpen() > 0) {
                        watchedPkg = currentPkg;
                        app.getDataManager().getPkgNameDao().updateLaunchTime(watchedPkg, DensityUtil.getCurrentTime());
                        FloatCircle.show();
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                        if (lbm != null) {
                            lbm.sendBroadcast(new Intent("local.START_INSTALLED_GAME_ACTION"));
                        }
                    }
                    // the watched package has just left the foreground
                    if (previousPkg != null && previousPkg.equals(watchedPkg)) {
                        int dialogState = DeviceInfo.getDialogState(watchedPkg);
                        new StringBuilder("switch forground app:").append(dialogState).append(" pkg:").append(watchedPkg);
                        if (dialogState == 0) {
                            FloatCircle.hide();
                        } else {
                            FloatCircle.hideForDialog();
                        }

                    }
                }
            }, 500);
        }
        // Checked on every call, changed or not: when the circle is hidden and the watched
        // package's dialog state is 0, a hide is posted to the main thread.
        if (FloatCircle.isHidden() && DeviceInfo.getDialogState(watchedPkg) == 0) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    FloatCircle.hide();
                }
            });
        }
    }
}
