/*
 * Tests the app's background work: the keep-alive alarm and poll service, notices and their
 * notifications, the download service, package-change and Wi-Fi broadcasts, and the crash log.
 * Each test starts the app and keeps a shadow of the notification manager; the download service
 * controller is built lazily by runDownload and destroyed after the test, before the process ends.
 * runDownload plays the system's role in handing started intents to DownloadService, received
 * collects broadcasts for waitFor checks, shown counts notifications apart from the poll service's
 * foreground one, and apply inflates a notification's view so its buttons and texts can be
 * inspected.
 */
package cn.velnebex.aider.ttpao.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.CrashHandler;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.NoticePojo;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.IndexPage;
import cn.velnebex.aider.ttpao.page.WebAppPage;
import cn.velnebex.aider.ttpao.page.section.NewsAreaSection;
import cn.velnebex.aider.ttpao.window.FloatCircle;

/**
 * J30 (keep-alive alarm and poll service), J34 (notices), J35 (downloads), J36 (package changes),
 * J37 (Wi-Fi toasts), J38 (crash log), with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The app-wide broadcast the download service sends with an int "flag" extra; the tests count
     * updates by that flag.
     */
    private static final String UPDATE_UI = "com.muji.ttpao.action.UPDATE_UI";
    private MainApp app;
    private ShadowNotificationManager notifications;
    /**
     * Built once, on the first runDownload, and reused, so every later start command reaches the
     * same service instance.
     */
    private ServiceController<DownloadService> downloads;

    @Before
    public void start() throws Exception {
        app = AppHost.started();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void end() throws Exception {
        if (downloads != null) {
            downloads.destroy();
        }
        AppHost.endProcess();
    }

    @Test
    public void alarmKeepsThePollServiceRunning() throws Exception {
        // Start-up has already started the poll service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CorePollService.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The keep-alive alarm repeats every 9000 ms, nine seconds.
        assertEquals(9000, alarm.getIntervalMs());

        alarms.fireAlarm(alarm); // the service is not among the running ones: started again
        // The restart may happen after the alarm's handling returns, hence the wait.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(started.getComponent(), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void noticesLightTheDotsAndTheirNotificationsOpenThePageOrTheUpdate() throws Exception {
        UserInfo user = AppHost.loggedIn("notice@example.com");
        // The stub holds 2 unread replies and 3 unread comments for this user, which the poll
        // stores as the two counts checked below.
        ApiStub.store().addUnread(user.uid, 2, 3);
        List<Intent> arrivals = received(true, "local.NEW_REPLY_ARRIVAL_ACTION", "local.NEW_COMMENT_ARRIVAL_ACTION");
        ServiceController<CorePollService> poll = Robolectric.buildService(CorePollService.class).create();
        AppHost.waitFor(() -> arrivals.size() == 2 && shown() == 2); // the first tick polls at once
        assertEquals(2, app.getPrefs().getInt("pref_unread_poster_count", 0));
        assertEquals(3, app.getPrefs().getInt("pref_unread_comment_count", 0));

        // Sending the notice's content intent and idling the main looper runs its receiver, which
        // opens the notice's page with its URL in "flexible_url".
        notice("Weekend event").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAppPage.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiStub.BASE_URL + "page/event-weekend", page.getStringExtra("flexible_url"));
        shadowOf(app).clearNextStartedActivities(); // its parent, IndexPage

        // The update notice starts a download, which runDownload hands to the service; the
        // installer starts when it completes.
        notice("Version 2.0.0").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runDownload();
        AppHost.waitFor(() -> shadowOf(app).getNextStartedActivity() != null); // the installer
        assertEquals(3, shown()); // the download's notification beside both notices

        NoticePojo forged = new NoticePojo(); // a click without this poll's token is dropped
        forged.type = 4;
        // The broadcast reaches the app's own receiver with a token the poll never issued, and no
        // activity may start.
        app.sendBroadcast(new Intent("com.muji.ttpao.action.NOTICE_PUSH_ACTION").setPackage(app.getPackageName())
                .putExtra("notice_intent", forged).putExtra("notice_token", "guess"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        poll.destroy();
    }

    @Test
    public void noticesShowWhereTheNotificationHasNoContentView() throws Exception {
        // With a target of N the notification is built without a custom content view, which is why
        // notice() finds notices by their title extra.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // as newer platforms build it
        ServiceController<CorePollService> poll = Robolectric.buildService(CorePollService.class).create();
        AppHost.waitFor(() -> shown() == 2);
        assertNull(notice("Weekend event").contentView);
        poll.destroy();
    }

    @Test
    public void downloadRunsToTheInstallerAndAFailedOneIsReported() throws Exception {
        List<Intent> updates = received(false, UPDATE_UI);
        // The stub serves a 4096-byte file at this path, which the installer intent must point to.
        DownloadService.startDownload(app, "Sky Dash", "skydash.apk", ApiStub.BASE_URL + "files/game-latest.apk");
        runDownload();
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(4096, new File(installer.getData().getPath()).length());
        Notification done = notifications.getAllNotifications().get(0); // opens the installer too
        // The completed notification's view shows its complete text.
        assertEquals(View.VISIBLE, apply(done).findViewById(R.id.complete_textView).getVisibility());
        // The notification's content intent opens the same file as the installer.
        assertEquals(installer.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
        // One update with flag 11 after a successful download.
        assertEquals(1, flagged(updates, 11));

        // The stub has no file here, so this download fails: a toast, its notification removed,
        // and one update with flag 14.
        DownloadService.startDownload(app, "Sky Dash", "gone.apk", ApiStub.BASE_URL + "files/gone.apk");
        runDownload();
        AppHost.waitFor(() -> flagged(updates, 14) > 0);
        assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications.size()); // the failed one is removed
        assertEquals(1, flagged(updates, 14));
    }

    @Test
    public void threeDownloadsRunAtOnceAndACancelStartsTheNext() throws Exception {
        List<Intent> updates = received(false, UPDATE_UI);
        // A server that takes connections and never answers keeps the downloads running.
        try (ServerSocket stalled = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            // accept() gives up after one second, which is how the test shows a fourth connection
            // never came.
            stalled.setSoTimeout(1000);
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/game.apk";
            for (int appId = 1; appId <= 4; appId++) {
                // Four distinct app ids, each start handed to the service; only three may connect.
                DownloadService.startDownloadIfIdle(app, appId, "Game " + appId, url, null);
                runDownload();
            }
            List<Socket> running = new ArrayList<Socket>(List.of(stalled.accept(), stalled.accept(), stalled.accept()));
            assertEquals(3, notifications.size());
            assertThrows(SocketTimeoutException.class, stalled::accept); // the fourth waits
            // Asking again for an app id that is already downloading only toasts and starts no
            // service.
            DownloadService.startDownloadIfIdle(app, 1, "Game 1", url, null);
            assertEquals(app.getString(R.string.app_is_downloading), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedService());

            Notification first = notifications.getAllNotifications().get(0);
            // Clicking the cancel button in the first notification's view ends that download, and
            // the waiting fourth starts in its place.
            apply(first).findViewById(R.id.cancel_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            running.add(stalled.accept()); // the fourth took its place
            assertEquals(3, notifications.size());
            assertFalse(notifications.getAllNotifications().contains(first));
            // Closing the server and every accepted socket makes the downloads still running fail.
            stalled.close();
            for (Socket socket : running) {
                socket.close();
            }
            // With the server gone the others fail; the cancelled one stays quiet.
            AppHost.waitFor(() -> flagged(updates, 14) == 3);
        }
    }

    @Test
    public void installingOrRemovingAnotherPackageRefreshesTheGameList() throws Exception {
        // The home page is set up first so its game list exists to be refreshed.
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        List<Intent> changes = received(true, "local.LOCAL_APP_ADD_REMOVE_ACTION");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.skydash";
        shadowOf(app.getPackageManager()).installPackage(game);
        // A change to the app's own package sends no refresh, so the count below stays at 1.
        packageChanged(Intent.ACTION_PACKAGE_ADDED, app.getPackageName()); // the app's own: ignored
        packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.example.skydash");
        // The list is refreshed in the background, hence the wait for its count.
        AppHost.waitFor(() -> gameList(index).getCount() == 1);
        assertEquals(1, changes.size());

        shadowOf(app.getPackageManager()).deletePackage("com.example.skydash");
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.skydash");
        AppHost.waitFor(() -> gameList(index).getCount() == 0);
    }

    @Test
    public void wifiChangesToastOnlyWhileTheCircleExists() throws Exception {
        // Before the floating circle exists, a Wi-Fi change shows no toast.
        wifi(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(0, ShadowToast.shownToastCount());
        FloatCircle.show();
        try {
            wifi(WifiManager.WIFI_STATE_ENABLED);
            assertEquals(app.getString(R.string.app_wifi_opened), ShadowToast.getTextOfLatestToast());
            wifi(WifiManager.WIFI_STATE_DISABLED);
            assertEquals(app.getString(R.string.app_wifi_closed), ShadowToast.getTextOfLatestToast());
        } finally {
            // Hiding the circle here keeps later tests from seeing it.
            FloatCircle.hide();
        }
    }

    @Test
    public void aCrashLeavesALogFileAndIsPassedOn() throws Exception {
        // The default handler is global; it is restored in finally so other tests keep the one
        // they had.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // CrashHandler.init must keep the handler set before it and pass the throwable on to it;
        // this handler records what reaches it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e); // the system's
        try {
            CrashHandler.getInstance().init(app);
            IllegalStateException crash = new IllegalStateException("boom", new IOException("disk full"));
            Thread crashing = new Thread(() -> { throw crash; });
            crashing.start();
            // join() lets the crash handling finish before anything is checked.
            crashing.join();
            assertSame(crash, passedOn[0]);
            // The log directory is ".dir/log" under the parent of the files dir, and the one crash
            // leaves exactly one file there.
            File[] logs = new File(app.getFilesDir().getParent(), ".dir/log").listFiles();
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()));
            assertTrue(log.contains("versionName=1.0\n"));
            assertTrue(log.contains("java.lang.IllegalStateException: boom"));
            // The log holds the cause's message as well as the crash's own.
            assertTrue(log.contains("java.io.IOException: disk full"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** Runs the download service with the next intent the app started it with, as the system does. */
    private void runDownload() {
        // Skips the other started services until a DownloadService intent comes up; a download
        // start must be pending, or the queue runs out and getComponent() is called on null.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService(); // past the poll service the start-up started
        } while (!DownloadService.class.getName().equals(intent.getComponent().getClassName()));
        if (downloads == null) {
            downloads = Robolectric.buildService(DownloadService.class, intent).create();
        }
        // Start flags 0 and start id 1 on every call; the same service instance handles each one.
        downloads.withIntent(intent).startCommand(0, 1);
    }

    private Notification notice(String title) {
        // The first notification whose title extra matches; get() throws if none does.
        return notifications.getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    /** The notifications shown, the poll service's own foreground one left out. */
    private int shown() {
        // Leaves out notifications flagged FLAG_FOREGROUND_SERVICE, so only notices and downloads
        // count.
        return (int) notifications.getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0).count();
    }

    private View apply(Notification notification) { // the notification's view, as shown
        // Inflates the notification's RemoteViews into a fresh FrameLayout, giving real views
        // whose visibility and click handlers can be used.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** The broadcasts of these actions from now on, local ones or the app's. */
    private List<Intent> received(boolean local, String... actions) {
        // A copy-on-write list, so waitFor checks can read it while the receiver adds to it.
        List<Intent> received = new CopyOnWriteArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        List.of(actions).forEach(filter::addAction);
        // Local broadcasts go through LocalBroadcastManager and app-wide ones through the
        // application; a receiver registered on one never sees the other.
        if (local) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        } else {
            app.registerReceiver(receiver, filter);
        }
        return received;
    }

    private static long flagged(List<Intent> updates, int flag) {
        // Updates with no "flag" extra count as flag 0.
        return updates.stream().filter(update -> update.getIntExtra("flag", 0) == flag).count();
    }

    /** The system's package broadcast, to the receiver the manifest's filter names. */
    private void packageChanged(String action, String pkg) {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        // The manifest's first receiver for this package intent must be KeepAliveService; the
        // broadcast is then sent to that component directly, and the main looper is idled so it is
        // handled before returning.
        assertTrue(shadowOf(app).getReceiversForIntent(intent).get(0) instanceof KeepAliveService);
        app.sendBroadcast(intent.setComponent(new ComponentName(app, KeepAliveService.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifi(int state) {
        // Sent app-wide with the new state, then handled on the main looper before returning.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListAdapter gameList(IndexPage index) throws Exception {
        // The home page's game list is a private adapter, read by reflection from the first child
        // of the content flipper, which must be a NewsAreaSection.
        Field adapter = NewsAreaSection.class.getDeclaredField("packageAdapter");
        adapter.setAccessible(true);
        return (ListAdapter) adapter.get(((ViewGroup) index.findViewById(R.id.content_flipper)).getChildAt(0));
    }
}
