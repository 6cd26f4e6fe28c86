/*
 * Manages app downloads as a started service. Static helpers pack a DownloadInfo into an Intent,
 * and onStartCommand assigns a task id, builds a notification for that task and queues a
 * DownloadTask. startNextTask runs at most three tasks at once through TaskRunner. The first
 * progress report from a Downloader starts a one-second poll timer, whose messages make
 * handleMessage refresh every running task's notification and send UI broadcasts. Completion and
 * failure also return through the handler, which frees a slot, starts the next queued task and
 * stops the timer once none remain. ControlReceiver handles cancel and pause/resume broadcasts
 * that carry this instance's random token.
 */
package cn.velnebex.aider.ttpao.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.DensityUtil;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.util.TaskRunner;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.file.CachedFile;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.download.Downloader;
import cn.velnebex.aider.ttpao.io.remote.image.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 下载服务：
 * 通过Download工具类来做实际的下载，只是做一些状态更新，以及基本的UI发送（下载提示即状态栏）
 */
@SuppressWarnings("deprecation")
public class DownloadService extends Service implements Handler.Callback {

    /**
     * Set in onCreate and cleared in onDestroy; the static methods read it to reach live state and
     * treat null as no running service.
     */
    private static DownloadService instance;    //本类实例，提供给静态方法来获取该服务

    /**
     * New tasks get ids from 18 upward, one per new request; onStartCommand only treats an id
     * above 0 that already exists in downloadInfos as a resume.
     */
    private int nextTaskId = 18;    //任务Id，一般自增就好

    /**
     * Created together with pollTimer by the first progress report when either is null, and
     * cleared by stopTimers; both fields change under the service's monitor.
     */
    private TimerTask pollTask; //定时任务（主要用来下载任务轮询的时候使用）

    private NotificationManager notificationManager; //通知管理：用来处理通知栏的显示内容等
    /**
     * FIFO of tasks waiting for a free slot; onStartCommand offers to it and startNextTask polls
     * from it.
     */
    private Queue<DownloadTask> pendingTasks; //等待的下载任务（在下载队列中）
    /**
     * Ids of tasks holding one of the maxConcurrent slots; removals cast to Integer so the id is
     * removed as an element rather than as a list index.
     */
    private ArrayList<Integer> runningTasks; //执行中的下载任务（信息下载中）

    Handler handler;    //处理消息（和工具类做交互）
    private Timer pollTimer;   //轮询定时器（用来定时更新状态栏的进度）
    private ControlReceiver controlReceiver;    //服务控制广播接收（用来接收控制状态栏事件的到来和处理）

    /**
     * All three maps are keyed by task id except taskIdsByAppId, whose entry for an app is
     * overwritten by that app's newest task.
     */
    private HashMap<Integer, NotificationHolder> notificationHolders;   //包含通知对象以及通知视图的Map对象，以键值对Map形式存放
    private HashMap<Integer, DownloadInfo> downloadInfos;   //下载信息集合（以键值对存放）
    private HashMap<Integer, Integer> taskIdsByAppId;  //应用ID到任务ID的映射
    /**
     * Random for each service instance and put into every cancel PendingIntent; ControlReceiver
     * drops broadcasts whose token differs.
     */
    private final String controlToken = UUID.randomUUID().toString();   //控制广播的校验标识

    /**
     * 获取应用ID为0的下载任务ID，没有时返回0
     * @return
     */
    public static int getTaskId() {
        //先检查实例和映射是否为空，再去取值
        if (instance != null && instance.taskIdsByAppId != null
                && null != instance.taskIdsByAppId.get(0)) {
            // startDownload always uses appId 0, so this is the id of the newest task started
            // through it.
            return instance.taskIdsByAppId.get(0);
        } else {
            return 0;
        }
    }

    /**
     * 发送UI更新广播
     * @param taskId
     * @param flag
     * @param progress
     */
    private void sendUpdateBroadcast(int taskId, int flag, int progress) {
        Intent updateUI = new Intent("com.muji.ttpao.action.UPDATE_UI");
        updateUI.putExtra("flag", flag);
        updateUI.putExtra("id", taskId);

        // The completion and failure paths pass -1, so their broadcasts carry no progress extra.
        if (progress != -1) {
            updateUI.putExtra("progress", progress);
        }

        sendBroadcast(updateUI);
    }

    /**
     * 更新状态栏顶部的提示
     * @param notification
     * @param views
     * @param taskId
     */
    private void updateNotification(Notification notification, RemoteViews views, int taskId) {
        Intent stopDownload = new Intent("com.muji.ttpao.action.CONTROL_DOWNLOAD");
        stopDownload.putExtra("flag", 12);
        stopDownload.putExtra("id", taskId);

        // Reposting under the same task id replaces the task's existing notification with the
        // updated views.
        notification.contentView = views;
        notificationManager.notify(taskId, notification);
    }

    /**
     * 如果目前不是下载中，就开始下载
     * @param ctx
     * @param appId
     * @param title
     * @param downloadUrl
     * @param iconUrl
     */
    public static void startDownloadIfIdle(Context ctx, int appId, String title,
                                           String downloadUrl, String iconUrl) {
        // Only state 20, set when a task runs or resumes, blocks a new request; a paused,
        // finished, failed or cancelled task of the same app can be started again as a new task.
        boolean downloading = false;

        if (instance != null) {
            Integer id = instance.taskIdsByAppId.get(appId);
            if (id != null && null != instance.downloadInfos.get(id)) {
                downloading = instance.downloadInfos.get(id).state == 20;
            }
        }
        if (!downloading) {
            // A null displayName makes the app name serve both for display and for finding the
            // cached file, and the task is cancellable.
            enqueueDownload(ctx, appId, title, null, downloadUrl, iconUrl, true);
        } else {
            Toast.makeText(ctx, R.string.app_is_downloading, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将下载任务放到下载队列里面，传一些参数进来
     * 所以可以查看DownloadInfo数据对象，这个是进行下载的关键！
     * @param ctx 上下文
     * @param appId APP_Id
     * @param appName 应用名称
     * @param displayName 展示名称
     * @param downloadUrl 下载地址
     * @param iconUrl Icon地址
     * @param cancelable 是否能取消
     */
    private static void enqueueDownload(Context ctx, int appId, String appName, String displayName,
                                        String downloadUrl, String iconUrl, boolean cancelable) {
        Intent request = new Intent(ctx, DownloadService.class);
        DownloadInfo info = new DownloadInfo();
        info.appId = appId;
        info.appName = appName;
        // onStartCommand passes displayName to FileUtils.getCachedFile, so it also picks the
        // target file.
        info.displayName = displayName != null ? displayName : appName;
        info.cancellable = cancelable;
        info.downloadUrl = downloadUrl;
        info.iconUrl = iconUrl;

        // Only the fields written by writeToParcel make this trip; targetFile and downloader are
        // filled in again by onStartCommand.
        request.putExtra("download_info", info);
        ctx.startService(request);
    }

    /**
     * 开始下载
     * @param ctx
     * @param name
     * @param displayName
     * @param downloadUrl
     */
    public static void startDownload(Context ctx, String name, String displayName,
                                     String downloadUrl) {
        // These tasks use appId 0 and cannot be cancelled; appId 0 also selects the built-in
        // notification icon and is what getTaskId looks up.
        enqueueDownload(ctx, 0, name, displayName, downloadUrl, null, false);
    }

    /**
     * 下属任务更新进度
     * @param taskId
     * @param info
     * @param flag
     */
    private void updateProgress(Integer taskId, DownloadInfo info, int flag) {
        NotificationHolder holder = notificationHolders.get(taskId);
        if (holder == null) {
            return;
        }

        RemoteViews views = holder.views;
        Notification notification = holder.notification;

        // Float math: 512 of 2048 bytes gives 0.25 * 100 = 25; with both counts still 0 the
        // quotient is NaN, which the int cast turns into 0.
        int progress = (int) (info.downloadedBytes * 1.0f / info.totalBytes * 100.0f);
        views.setProgressBar(R.id.download_progressBar, 100, progress, false);

        updateNotification(notification, views, taskId);
        sendUpdateBroadcast(taskId, flag, progress);
    }

    private final int iconSize = DensityUtil.dipToPx(MainApp.getInstance(), 60.0F);
    private final int maxConcurrent = 3;
    private final int initialSlots = 1;

    /**
     * 开始执行下载
     */
    private void startNextTask() {
        // Starts at most one task per call, and only while fewer than three are running; callers
        // call it after every queueing or freed slot.
        if (runningTasks.size() < maxConcurrent && !pendingTasks.isEmpty()) {
            DownloadTask nextTask  = pendingTasks.poll();
            TaskRunner.execute(nextTask);

            int taskId = nextTask.taskId;
            runningTasks.add(taskId);
            // A queued task's notification, built in onStartCommand, is first posted here.
            notificationManager.notify(taskId, notificationHolders.get(taskId).notification);
        }
    }

    /**
     * 停止定时器
     * 这里可以看下Timer和TimerTask的关系。
     * 无论这两个同时存在与否，都需要将它们做检测，分别手动cancel掉
     */
    private synchronized void stopTimers() {
        // Synchronized with the block in onProgress so a new timer pair cannot be half-built while
        // this clears both fields; the next progress report creates a fresh pair.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    /**
     * 由轮询定时器触发：刷新所有执行中任务的状态和进度
     */
    private void refreshRunningTasks() {
        // Runs on the main thread for each one-second poll; every running task is forced back to
        // state 20 with its downloader running, then its notification and a flag-10 broadcast are
        // refreshed.
        for (Integer taskId: runningTasks) {
            DownloadInfo info = downloadInfos.get(taskId);
            info.state = 20;
            info.downloader.setRunning(true);
            updateProgress(taskId, info, 10);
        }
    }

    /**
     * 使用Handler的消息机制，在UI线程中处理轮询、下载完成和下载失败，并更新通知
     * @param msg The <code>Message</code> object
     * @return True: stop handle. False: continue handle.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // what 1 marks this service's messages; arg1 7 is the poll tick, 8 completion and 9
        // failure, and arg2 holds the task id, which the poll ignores.
        if (msg.what == 1) {
            int taskId = msg.arg2;
            switch (msg.arg1) {
                case 7:
                    refreshRunningTasks();
                    break;
                case 8:
                    DownloadInfo info = downloadInfos.get(taskId);
                    NotificationHolder holder = notificationHolders.get(taskId);
                    RemoteViews views = holder.views;
                    Notification notification = holder.notification;

                    // The cached file becomes a file Uri for the package installer; the same
                    // intent is launched now and also attached to the notification.
                    Uri apkUri = Uri.fromFile(new File(info.targetFile.path));
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // Required because the activity is started from a service context, which has
                    // no task of its own.
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    PendingIntent installPendingIntent = PendingIntent.getActivity(DownloadService.this, 0,
                            installIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    views.setProgressBar(R.id.download_progressBar, 100, 100, false);
                    views.setViewVisibility(R.id.layout, View.VISIBLE);
                    views.setViewVisibility(R.id.cancel_button, View.INVISIBLE);
                    views.setViewVisibility(R.id.complete_textView, View.VISIBLE);
                    notification.contentView = views;
                    // Assigning FLAG_AUTO_CANCEL replaces NO_CLEAR and ONGOING_EVENT set in
                    // onStartCommand, so the finished notification can be dismissed and disappears
                    // when tapped.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.contentIntent = installPendingIntent;

                    notificationManager.notify(taskId, notification);
                    startActivity(installIntent);

                    // 下载完成
                    info.downloadedBytes = 0;
                    // The info stays in downloadInfos with state 22, so a later request for the
                    // same app creates a new task id.
                    info.state = 22;
                    info.downloader.setRunning(false);
                    // Order matters: free the slot, let startNextTask take it, and stop the timer
                    // only if nothing else is running.
                    runningTasks.remove((Integer) taskId);
                    startNextTask();
                    if (runningTasks.size() == 0) {
                        stopTimers();
                    }

                    sendUpdateBroadcast(taskId, 11, -1);
                    break;
                case 9:
                    DownloadInfo downloadInfo = downloadInfos.get(taskId);
                    Toast.makeText(this, getText(R.string.download_fail), Toast.LENGTH_SHORT)
                            .show();
                    // On failure the notification is removed instead of showing a final state.
                    notificationManager.cancel(taskId);

                    downloadInfo.downloadedBytes = 0;
                    downloadInfo.state = 23;
                    downloadInfo.downloader.setRunning(false);
                    runningTasks.remove((Integer) taskId);
                    startNextTask();
                    if (runningTasks.size() == 0) {
                        stopTimers();
                    }

                    sendUpdateBroadcast(taskId, 14, -1);
                    break;
            }
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static helpers reach this instance from here until onDestroy.
        instance = this;
        pendingTasks = new LinkedList<>();
        // Handler(this) binds to the looper of the thread running onCreate, the main thread, so
        // handleMessage runs there.
        handler = new Handler(this);

        downloadInfos = new HashMap<>();
        runningTasks = new ArrayList<>();
        taskIdsByAppId = new HashMap<>();
        notificationHolders = new HashMap<>();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        IntentFilter filter = new IntentFilter("com.muji.ttpao.action.CONTROL_DOWNLOAD");
        controlReceiver = new ControlReceiver();
        registerReceiver(controlReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and cancels the timers so neither outlives the service.
        unregisterReceiver(controlReceiver);
        stopTimers();
        instance = null;
    }

    /**
     * 接收新的下载请求或恢复请求，创建通知并加入下载队列
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            DownloadInfo info;
            // resume_task is only sent by ControlReceiver's resume path; a resumed task keeps its
            // DownloadInfo, byte count and downloader but gets a new notification and a new
            // DownloadTask.
            int taskId = intent.getIntExtra("resume_task", 0);
            if (taskId > 0 && this.downloadInfos.get(taskId) != null) {
                //恢复已有的任务
                info = this.downloadInfos.get(taskId);
            } else {
                // Post-increment hands out the current value, so the first new task gets 18.
                taskId = nextTaskId++;
                info = intent.getParcelableExtra("download_info");
                CachedFile file = FileUtils.getCachedFile(info.displayName);
                // A stale cached file is deleted before this task adopts the path as its target.
                if (file.stale) {
                    new File(file.path).delete();
                }

                info.targetFile = file; //下载的目标文件
                info.downloader = new Downloader(); //下载工具类实例
                info.active = true;
                downloadInfos.put(taskId, info);
                // Negative appIds are never mapped, so startDownloadIfIdle and getTaskId cannot
                // find those tasks.
                if (info.appId >= 0) {
                    taskIdsByAppId.put(info.appId, taskId);
                }
            }

            // Casting to float before dividing keeps the fraction; with plain long division 512 /
            // 2048 would be 0.
            int progress = (int) ((float) info.downloadedBytes / info.totalBytes * 100);
            final RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_download);
            if (info.appId == 0) {
                views.setImageViewResource(R.id.icon_imageView, R.drawable.icon_smooth);
            } else if (TextUtils.isEmpty(info.iconUrl)) {
                views.setImageViewResource(R.id.icon_imageView, R.drawable.default_pic);
            } else {
                // The callback only records the bitmap in the shared RemoteViews, which shows it
                // the next time the notification is posted.
                ImageLoader.getInstance().load(info.iconUrl, iconSize, iconSize, new ImageLoader.Callback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            views.setImageViewBitmap(R.id.icon_imageView, bitmap);
                        }
                    }
                });
            }

            views.setTextViewText(R.id.name_textView, info.appName);
            views.setProgressBar(R.id.download_progressBar, 100, progress, false);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            Intent stopDownload = new Intent("com.muji.ttpao.action.CONTROL_DOWNLOAD");
            // The package, the token and the task id as request code tie this intent to one task;
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same id.
            stopDownload.setPackage(getPackageName());
            stopDownload.putExtra("flag", 12);
            stopDownload.putExtra("id", taskId);
            stopDownload.putExtra("token", controlToken);
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, taskId, stopDownload,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Above API 10 the intent is fired by the cancel button in the custom view, and only
            // for cancellable tasks; on older levels tapping the whole notification fires it.
            if (DeviceInfo.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                views.setViewVisibility(R.id.layout, View.VISIBLE);
                if (info.cancellable) {
                    views.setViewVisibility(R.id.cancel_button, View.VISIBLE);
                    views.setOnClickPendingIntent(R.id.cancel_button, stopPendingIntent);
                }
            } else {
                builder.setContentIntent(stopPendingIntent);
            }
            builder.setSmallIcon(R.drawable.icon_notify)
                    .setTicker(getText(R.string.download_state_downloading))
                    .setWhen(System.currentTimeMillis())
                    .setContent(views);

            Notification notification = builder.build();
            // These flags keep the notification in place while downloading; completion overwrites
            // them.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            NotificationHolder holder = new NotificationHolder();
            holder.notification = notification;
            holder.views = views;
            notificationHolders.put(taskId, holder);

            // Every request is queued first; startNextTask decides whether it runs now or waits
            // for a slot.
            pendingTasks.offer(new DownloadTask(taskId));
            startNextTask();
        } else {
            // Without an intent there is no request to handle, so the service stops.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static class DownloadInfo implements Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them; any change on one side must
         * be made on the other.
         */
        public static final Creator<DownloadInfo> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                DownloadInfo result = new DownloadInfo();

                result.state = source.readInt();
                result.downloadedBytes = source.readLong();
                result.totalBytes = source.readLong();
                result.appId = source.readInt();
                // Booleans travel as ints: writeToParcel writes 1 or 0, and any value above 0
                // reads back as true.
                result.active = source.readInt() > 0;
                result.cancellable = source.readInt() > 0;
                result.appName = source.readString();
                result.displayName = source.readString();
                result.downloadUrl = source.readString();
                result.iconUrl = source.readString();

                return result;
            }

            @Override
            public Object[] newArray(int size) {
                return new DownloadInfo[size];
            }
        };

        /**
         * Set to 20 when a task runs or resumes, 21 when ControlReceiver pauses it, 22 on
         * completion and 23 on failure or cancel.
         */
        int state;
        long downloadedBytes;   //已经下载的大小
        long totalBytes;    //下载总大小
        String  appName;   //APP名称
        boolean cancellable;    //是否可以取消下载
        int appId;  //APP_ID
        String displayName;    //显示Name名称
        String iconUrl; //Icon的URl地址
        String downloadUrl; //下载的URL地址
        /**
         * Cleared by the first pause/resume toggle, after which totalBytes keeps its last value.
         */
        boolean active; //为true时随进度更新下载总大小

        /**
         * targetFile and downloader are not parcelled; onStartCommand assigns both.
         */
        CachedFile targetFile;  //缓存的应用文件
        Downloader downloader;  //下载器实例

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(state);
            dest.writeLong(downloadedBytes);
            dest.writeLong(totalBytes);
            dest.writeInt(appId);
            dest.writeInt(active ? 1 : 0);
            dest.writeInt(cancellable ? 1 : 0);
            dest.writeString(appName);
            dest.writeString(displayName);
            dest.writeString(downloadUrl);
            dest.writeString(iconUrl);
        }
    }

    /**
     * 下载任务：执行实际的下载，并通过Handler把完成、失败消息发回主线程
     */
    private final class DownloadTask implements Runnable {

        DownloadInfo info;
        int taskId;

        public DownloadTask (int taskId) {
            this.taskId = taskId;
            // The info is looked up at construction, so downloadInfos must hold the entry before
            // the task is created, as onStartCommand ensures.
            info = downloadInfos.get(taskId);
        }

        @Override
        public final void run() {
            info.state = 20;
            info.downloader.setRunning(true);

            RandomAccessFile fileTarget = null;
            try {
                // Mode "rwd" writes each content update synchronously to the storage device.
                fileTarget = new RandomAccessFile(new File(info.targetFile.path), "rwd");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ErrorLog.logError("create randomaccessfile error:" + e.getMessage());
            }
            // Starts at downloadedBytes, so a resumed task continues from its count, while cancel
            // and failure reset the count to 0.
            info.downloader.start(info.downloadUrl, fileTarget, info.downloadedBytes,
                    3, new Downloader.Callback() {
                @Override
                public void onProgress(long downloadedBytes, long totalBytes) {
                    info.downloadedBytes = downloadedBytes;
                    if (info.active) {
                        info.totalBytes = totalBytes;
                    }
                    // Downloads report on their own threads and the main thread stops the
                    // timers, so the timer fields change under the service's lock.
                    synchronized (DownloadService.this) {
                        // Only the first report after stopTimers, or the first overall, creates a
                        // pair; later reports see both fields set and skip this.
                        if (pollTimer == null || pollTask == null) {
                            pollTimer = new Timer();

                            pollTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.arg1 = 7;
                                    handler.sendMessage(msg);
                                }
                            };

                            // First tick after one second, then every second; ticks carry no task
                            // id because refreshRunningTasks covers all running tasks.
                            pollTimer.schedule(pollTask, 1000L, 1000L);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    // arg2 carries the task id that case 9 in handleMessage needs; the error is
                    // logged after the message is posted.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = 9;
                    msg.arg2 = taskId;
                    handler.sendMessage(msg);
                    if (e != null) {
                        ErrorLog.logError("download file fail:" + e.getMessage());
                    } else {
                        ErrorLog.logError("download file fail, can not connect ot the server");
                    }
                }

                @Override
                public void onComplete() {
                    // Completion goes to case 8, which shows the install notification and frees
                    // the slot.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = 8;
                    msg.arg2 = taskId;
                    handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * 控制类：是用于处理下载UI的控制广播（取消、暂停/继续）
     */
    final class ControlReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Intents carrying a token from an earlier service instance fail this check too.
            if (!controlToken.equals(intent.getStringExtra("token"))) {
                return;
            }
            int flag = intent.getIntExtra("flag", 0);
            int taskId = intent.getIntExtra("id", 0);
            DownloadInfo info = downloadInfos.get(taskId);

            NotificationHolder holder = notificationHolders.get(taskId);
            // Unknown ids, or ids without a notification, are ignored.
            if (info == null || holder == null) {
                return;
            }
            RemoteViews views = holder.views;
            Notification notification = holder.notification;

            switch (flag) {
                // Cancel: state 23, byte count reset, downloader stopped and notification removed,
                // before the slot is freed.
                case 12:
                    info.state = 23;
                    info.downloadedBytes = 0;
                    info.downloader.setRunning(false);
                    notificationManager.cancel(taskId);

                    try {
                        // Holds the main thread for 200 ms between stopping the downloader and
                        // freeing its slot.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runningTasks.remove((Integer) taskId);
                    startNextTask();
                    if (runningTasks.size() == 0) {
                        stopTimers();
                    }
                    break;
                // Toggles between pause and resume; the first toggle also clears active, which
                // freezes totalBytes.
                case 13:
                    info.active = false;
                    // A paused task (21) is set running and re-sent to onStartCommand with
                    // resume_task, which rebuilds its notification and queues a new DownloadTask;
                    // otherwise the task is paused and its slot freed.
                    if (info.state == 21) {
                        info.state = 20;
                        info.downloader.setRunning(true);
                        updateNotification(notification, views, taskId);

                        Intent resume = new Intent(DownloadService.this, DownloadService.class);
                        resume.putExtra("resume_task", taskId);
                        startService(resume);
                    } else {
                        info.state = 21;
                        info.downloader.setRunning(false);
                        updateNotification(notification, views, taskId);
                        runningTasks.remove((Integer) taskId);
                        startNextTask();
                        if (runningTasks.size() == 0) {
                            stopTimers();
                        }
                    }

                    // Runs in both branches and posts the current progress with flag 13.
                    updateProgress(taskId, info, 13);
                    break;
            }
        }
    }

    /**
     * 保存每个下载任务的通知对象和通知视图
     */
    private final class NotificationHolder {
        /**
         * views and notification are the same objects that later updates change and repost.
         */
        private RemoteViews views;
        private Notification notification;
    }
}
