/*
 * Keeps registered service classes running and passes on package changes. scheduleAlarm can start
 * every registered class, then sets a repeating wakeup alarm that sends alarmAction back to this
 * receiver every 9000 ms, starting now. On each alarm a background task waits 2 s, checks each
 * class against the running-services list and starts the missing ones. Broadcasts about other
 * packages being added or removed become a local broadcast.
 */
package cn.velnebex.aider.ttpao.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.ttpao.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播接收器：通过重复闹钟定时检查登记的服务，未运行时重新启动；
 * 其他应用安装或卸载时发送本地广播
 */
public class KeepAliveService extends BroadcastReceiver {

    /**
     * The alarm intent's action is this class's name, which lets onReceive tell alarm ticks from
     * package broadcasts.
     */
    static final String alarmAction = KeepAliveService.class.getName();

    private static List<Class<?>> watchedServices = new ArrayList<>();
    /**
     * Synchronized and duplicate-checked, so registering the same class twice has no effect.
     */
    public static synchronized void registerService(Class<?> classType) {
        if (!watchedServices.contains(classType)) {
            watchedServices.add(classType);
        }
    }

    /**
     * 安排闹钟
     * @param runServicesNow 执行服务
     * @param context 上下文
     */
    public static void scheduleAlarm(boolean runServicesNow, final Context context) {
        if (runServicesNow) {
            for (Class<?> service : watchedServices) {
                context.startService(new Intent(context, service));
            }
        }

        Intent intent = new Intent(context, KeepAliveService.class);
        intent.setAction(alarmAction);

        // The same intent and request code 0 give the same PendingIntent on every call, so
        // rescheduling replaces the existing alarm instead of adding one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
        // the first trigger is immediate.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 9000L,
                pending);
    }

    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            // Checks up to 1000 running services; any exception leaves the result false, which
            // makes onReceive start the service.
            ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager.getRunningServices(1000);
            for (int i = 0; i < serviceList.size(); i++) {
                if ((serviceList.get(i).service.getClassName()).equals(className) == true) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception ex) {

        }
        return isRunning;
    }

    /**
     * 启动广播接收者，并处理对应的操作（启动服务等）
     * @param context 上下文环境
     * @param intent 意向
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // The 2 s wait happens inside the task handed to TaskRunner, not in onReceive
                // itself.
                SystemClock.sleep(2000);

                if (intent.getAction().equals(alarmAction)) {
                    Boolean update = false;

                    for (Class<?> service : watchedServices) {
                        if (!isServiceRunning(context, service.getName()))
                        {
                            update = true;

                            context.startService(new Intent(context, service));
                        }
                    }

                    // Re-arms the alarm only when a service had to be started; passing false keeps
                    // scheduleAlarm from starting the services again.
                    if (update) {
                        scheduleAlarm(false, context);
                    }
                }
            }
        });

        // Checked on the calling thread, apart from the alarm task; the data-string comparison
        // excludes this app's own package.
        if ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals
                (Intent.ACTION_PACKAGE_REMOVED)) && !(intent.getDataString().equals("package:cn.velnebex.aider.ttpao"))) {
            TaskRunner.execute(new Runnable()
            {
                @Override
                public void run() {
                    // The local broadcast has no extras, so receivers learn only that some other
                    // package changed.
                    Intent sendIntent = new Intent("local.LOCAL_APP_ADD_REMOVE_ACTION");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance
                            (context);
                    if (localBroadcastManager != null) {
                        localBroadcastManager.sendBroadcast(sendIntent);
                    }
                }
            });
        }
    }
}
