/*
 * Fetches notices from the server, stores unread reply and comment counts with local broadcasts,
 * and posts a system notification for each notice flagged to pop. Tapping a notification sends a
 * broadcast back to this same receiver, which then starts an app download or opens a web page. The
 * constructor registers the receiver, so unregister must be called once the instance is no longer
 * used. A random token made per instance rides in every notification intent and is checked on
 * receipt, so only taps on this instance's own notifications are handled.
 */
package cn.velnebex.aider.ttpao.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.request.RemoteRequester;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.ListResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.NoticePojo;
import cn.velnebex.aider.ttpao.page.WebAppPage;
import cn.velnebex.aider.ttpao.service.DownloadService;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.UUID;

public class AppSyncNotice extends BroadcastReceiver {

    private static final int defaultNotifyId = 17;
    private static final int defaultRequestCode = 4;
    /**
     * Notification id for the next popped notice: it starts at 17 and rises by one per notice, so
     * the first two notices get 17 and 18.
     */
    private int notifyIdCounter = defaultNotifyId;
    /**
     * Request code for the next PendingIntent. Every notice intent has the same action and
     * package, and extras do not count when intents are compared, so without distinct codes
     * FLAG_CANCEL_CURRENT would cancel the earlier notification's tap action.
     */
    private int requestCodeCounter = defaultRequestCode;
    /**
     * Type codes compared with NoticePojo.type: a tap acts only on 1 and 4, and 5 marks a notice
     * that carries unread counts.
     */
    private static final int TYPE_APP_UPDATE  = 1;
    private static final int TYPE_SECOND = 2;
    private static final int TYPE_THIRD  = 3;
    private static final int TYPE_WEB_PAGE    = 4;
    private static final int TYPE_NOTICE_POP  = 5;

    private static final String EXTRA_NOTICE_KEY = "notice_intent";
    private static final String EXTRA_TOKEN_KEY = "notice_token";

    /**
     * Fixed for the life of this instance, so notifications from an earlier instance carry a
     * different token and are ignored.
     */
    private final String noticeToken = UUID.randomUUID().toString();

    private Context context;
    private MainApp app = MainApp.getInstance();
    private RemoteRequester api;
    private NotificationManager notificationManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays 0 when the reflective lookup fails, and 0 turns off the icon swap.
     */
    private int     iconId;

    public AppSyncNotice(Context context) {
        this.context = context;
        api = new RemoteRequester();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        // The receiver listens for the same action that each notification's PendingIntent
        // broadcasts, so taps come back to onReceive.
        this.context.registerReceiver(this, new IntentFilter("com.muji.ttpao.action.NOTICE_PUSH_ACTION"));
        iconId = findSystemIconId();
    }

    // looks up the id of the icon view in the system notification layout
    private static int findSystemIconId() {
        try {
            // Reads the public static int field through reflection, which is why getInt gets a
            // null target; any failure (missing class or field, access denied) falls through to 0.
            Class internalIdClass = Class.forName("com.android.internal.R$id");
            Field iconField = internalIdClass.getField("icon");
            iconField.setAccessible(true);
            return iconField.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sends the request, and all work happens later in the callback; each call can post new
     * notifications and advance both counters.
     */
    public final void loadNotices() {
        api.send(new ResponseCallback<ListResponse<NoticePojo>>() {

            @Override
            public final void onSuccess(BaseResponse response) {
                // Treats the response as a list of notices; notices are handled in list order.
                for (NoticePojo pop : ((ListResponse<NoticePojo>) response).list) {
                    // Unread counts are only kept while logged in, and a count of 0 leaves the
                    // stored value unchanged.
                    if (pop.type == TYPE_NOTICE_POP && app.isLoggedIn()) {
                        if (pop.newReplyCount > 0) {
                            localBroadcastManager.sendBroadcast(new Intent("local.NEW_REPLY_ARRIVAL_ACTION"));
                            MainApp.getInstance().getPrefs().edit().putInt("pref_unread_poster_count", pop.newReplyCount).commit();
                        }
                        if (pop.newCommentCount > 0) {
                            localBroadcastManager.sendBroadcast(new Intent("local.NEW_COMMENT_ARRIVAL_ACTION"));
                            MainApp.getInstance().getPrefs().edit().putInt("pref_unread_comment_count", pop.newCommentCount).commit();
                        }
                    }
                    if (pop.needPop > 0) {
                        // After Integer.MAX_VALUE the ++ below wraps to a negative value, and
                        // these checks restart the counters at 4 and 17 before the next use.
                        if (requestCodeCounter < 0) {
                            requestCodeCounter = defaultRequestCode;
                        }
                        if (notifyIdCounter < 0) {
                            notifyIdCounter = defaultNotifyId;
                        }
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.muji.ttpao.action.NOTICE_PUSH_ACTION");
                        // Limits the broadcast to this app's own package.
                        notifyIntent.setPackage(context.getPackageName());
                        notifyIntent.putExtra(EXTRA_NOTICE_KEY, pop);
                        notifyIntent.putExtra(EXTRA_TOKEN_KEY, noticeToken);
                        // The code is used and then incremented, so the first notice uses 4 and
                        // the next uses 5.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeCounter++, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.icon_notify)
                                .setContentTitle(pop.title)
                                .setContentText(pop.content)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(pendingIntent);
                        // Each notice gets its own notify id, so notices show side by side instead
                        // of replacing each other; the tag keeps them apart from the download ids.
                        Notification notification = notifyBuilder.build();
                        // Puts a different image into the icon view id found by findSystemIconId,
                        // where the notification has a content view and that id was found.
                        if (notification.contentView != null && iconId != 0) {
                            notification.contentView.setImageViewResource(iconId, R.drawable.icon_smooth);
                        }
                        // The tag "notice" and the id together identify the notification.
                        notificationManager.notify("notice", notifyIdCounter++, notification);
                        // Records a show event keyed by the notice id.
                        MobclickAgent.onEvent(context, "message_show", String.valueOf(pop.id));
                    }
                }
            }

            // Failures are dropped: nothing is shown and there is no retry until loadNotices is
            // called again.
            @Override
            public final void onFailure(Exception e) {

            }
        });
    }

    /**
     * Must be called at most once per instance; Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    public final void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing token extra gives null, and equals(null) is false, so such intents are ignored
        // too.
        if (!noticeToken.equals(intent.getStringExtra(EXTRA_TOKEN_KEY))) {
            return;
        }
        NoticePojo notice = intent.getParcelableExtra(EXTRA_NOTICE_KEY);
        new StringBuilder("notice click flag:").append(notice.type);
        MobclickAgent.onEvent(this.context, "message_click", String.valueOf(notice.id));
        // Any other type ends after the click event, with no further action.
        switch (notice.type) {
            case TYPE_APP_UPDATE:
                // Starts the download with the app-updating text, this app's package name and the
                // notice's package URL.
                DownloadService.startDownload(this.context,
                        this.context.getText(R.string.app_updating).toString(),
                        this.context.getPackageName(),
                        notice.pkgDownUrl);
                break;
            case TYPE_WEB_PAGE:
                Intent webPageIntent = new Intent(context, WebAppPage.class);
                webPageIntent.putExtra("title", notice.title);
                webPageIntent.putExtra("flexible_url", notice.openUrl);
                Context ctx = this.context;
                webPageIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // With the float circle on, the activity is started directly; NEW_TASK is needed
                // because the start comes from a non-activity context. Otherwise TaskStackBuilder
                // first adds the parent activities declared for WebAppPage, so Back leads to the
                // parent screen.
                if (MainApp.getInstance().isFloatCircleEnabled()) {
                    webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    webPageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    ctx.startActivity(webPageIntent);
                } else {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
                    stackBuilder.addParentStack(webPageIntent.getComponent());
                    stackBuilder.addNextIntent(webPageIntent);
                    stackBuilder.startActivities();
                }
                break;
        }
    }
}
