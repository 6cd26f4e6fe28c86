/*
 * Runs a foreground service whose Timer fires every 1500 ms, starting immediately. Each firing
 * asks ForegroundAppWatcher to check the foreground app and then calls tick. tick adds up elapsed
 * time under the service lock. Once the total reaches 300000 ms, it posts
 * AppSyncNotice.loadNotices to the main thread and resets the count. onDestroy cancels the timer
 * and unregisters the notice object.
 */
package cn.velnebex.aider.ttpao.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.velnebex.aider.ttpao.business.AppSyncNotice;
import cn.velnebex.aider.ttpao.business.ForegroundAppWatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时轮询的服务：
 * 定时检查前台运行的应用(1.5S/次)
 * 每5分钟加载一次同步通告
 */
public class CorePollService extends Service {

    private int elapsedMillis;  //轮询时间经过累计
    private Timer timer = new Timer();  //定时器对象

    ForegroundAppWatcher foregroundWatcher; //前台应用监视器
    private AppSyncNotice appSyncNotice;  //App同步通告
    private Handler mainHandler; //handler对象，主要作用是发送通知线程跟主线程的联系

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 每次定时器触发时累计1.5秒，满5分钟后在主线程加载同步通告
     */
    //由于加了synchronized修饰，所以该方法具有原子性、可见性
    synchronized final void tick() {
        // Called once per timer period on the timer thread, so 200 calls of 1500 ms reach the
        // 300000 ms threshold.
        elapsedMillis += 1500;
        if (elapsedMillis >= 300000) {
            // loadNotices is run by the main looper, not by the timer thread.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    appSyncNotice.loadNotices();
                }
            });

            elapsedMillis = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        foregroundWatcher = new ForegroundAppWatcher(this);
        appSyncNotice = new AppSyncNotice(this);

        //为了让它第一次加载时立即进入计时加载程序
        elapsedMillis = 300000;

        // The first run has delay 0 and elapsedMillis already at 300000, so the first tick loads
        // notices at once; later loads follow every 200 ticks.
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                foregroundWatcher.checkForeground();
                tick();
            }
        }, 0, 1500);

        //提升Service的优先级，发送一个前台通知
        Notification notification = new Notification();
        // Integer.MAX_VALUE is the id of this foreground notification.
        startForeground(Integer.MAX_VALUE, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further checks and ticks from its thread before the notice
        // object is unregistered.
        timer.cancel();
        appSyncNotice.unregister();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;    //Service停了会重启
    }
}
