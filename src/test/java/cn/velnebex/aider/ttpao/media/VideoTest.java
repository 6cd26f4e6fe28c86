/*
 * Drives the video detail page and the floating video window under Robolectric. ApiStub resolves
 * page URLs to stream URLs, ShadowMediaPlayer plays the registered stream, and a shadow
 * accelerometer and direct OrientationWatcher calls turn the device; window() finds the floating
 * window and the guides among the views added to the WindowManager. Each test starts from a synced
 * app and clears the OrientationWatcher and FloatVideoWindow singletons around it, because they
 * would otherwise keep the last test's context, windows and state. Touches are raw down, move and
 * up events sent to views, so drags and taps reach the same handlers a finger would.
 */
package cn.velnebex.aider.ttpao.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.IndexPage;
import cn.velnebex.aider.ttpao.page.VideoDetailPage;

/**
 * J39 (the player on the video detail page) and J40 (the floating video window), with the rules
 * they rest on. The stand-in resolves the page URLs; ShadowMediaPlayer plays the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The page URL prefix; the id appended to it picks which page ApiStub resolves.
     */
    private static final String PAGE = ApiStub.BASE_URL + "page/video?id=";
    /**
     * The stream the resolved pages point at; it plays only because start registers it with
     * ShadowMediaPlayer.
     */
    private static final Uri STREAM = Uri.parse(ApiStub.BASE_URL + "files/video-1.mp4");
    private MainApp app;

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    /** A device with an accelerometer, the stream playable, and the players' singletons as on a new process. */
    @Before
    public void start() throws Exception {
        app = AppHost.started();
        // Cleared so that the watcher is created again for this test's activity rather than kept
        // from the last test.
        AppHost.clear(OrientationWatcher.class, "instance");
        // Adds an accelerometer so that the sensor listeners the app registers receive the events
        // tilt sends.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The stream is 60000 ms long with no preparation delay, so playback starts as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void end() throws Exception {
        // Both are cleared so that the next test gets a new floating window and WindowManager
        // instead of ones tied to this test's application.
        AppHost.clear(FloatVideoWindow.class, "instance");
        AppHost.clear(FloatVideoWindow.class, "windowManager");
        AppHost.endProcess();
    }

    /** The detail page as a video page's link opens it (HostJsScope.go2VideoDetailPage). */
    private static ActivityController<VideoDetailPage> build(long id, String pageUrl) {
        Intent intent = new Intent(MainApp.getInstance(), VideoDetailPage.class);
        intent.putExtra("videoId", id);
        intent.putExtra("videoTitle", "Video " + id);
        intent.putExtra("video_src", pageUrl);
        // setup runs the page through resume, which starts resolving the page URL.
        return Robolectric.buildActivity(VideoDetailPage.class, intent).setup();
    }

    private static VideoDetailPage open(long id, String pageUrl) {
        return build(id, pageUrl).get();
    }

    private static CoolPlayer player(View root) {
        return (CoolPlayer) root.findViewById(R.id.cool_play);
    }

    private static CoolPlayer playing(View root) throws Exception {
        CoolPlayer player = player(root);
        // Playback starts asynchronously, so this waits for it rather than checking once.
        AppHost.waitFor(() -> player.getVideoView().isVideoPlaying());
        return player;
    }

    /** The device turned so that gravity pulls along x (landscape) or y (upright). */
    private void tilt(float x, float y) {
        // The values are the x, y and z components; 9.8 along one axis means gravity lies along
        // it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[] {x, y, 0}).build());
    }

    /** The window (the floating window, a guide) that holds a view with this id, or null. */
    private static View window(int id) {
        WindowManager wm = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        // Views added to the WindowManager are searched in the order the shadow returns them, and
        // the first that holds the id is returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    private static View floatWindow() {
        return window(R.id.main_view);
    }

    /** A finger put on view, moved by dx, dy and lifted. */
    private static void touch(View view, int dx, int dy) {
        // All events carry one time stamp, and the pointer starts at 100, 100 in the view's own
        // coordinates.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        if (dx != 0 || dy != 0) {
            // The move is sent only for a real offset, so touch(view, 0, 0) is a plain tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /** A tap on the window at the middle of view, taken by whatever lies on top there. */
    private static void tapWhere(View window, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The middle of view, in the window's coordinates, which dispatchTouchEvent on the window
        // expects.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // The events are sent to the window, so the view on top at that point takes the tap,
        // unlike performClick on the view itself.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void detailPagePlaysTheResolvedSourceAndGoesFullScreenAndBack() throws Exception {
        VideoDetailPage page = open(1, PAGE + "1");
        CoolPlayer player = playing(page.getWindow().getDecorView());
        // The form field url shows that the page URL went to the resolve endpoint.
        assertEquals(PAGE + "1", ApiStub.lastForm("video/resolve").get("url"));
        assertEquals(STREAM, player.getPlayInfo().videoUri);

        // Upright first, then on its side, so the watcher sees a turn rather than a start in
        // landscape.
        tilt(0, 9.8f);
        tilt(-9.8f, 0); // turned on its side
        assertTrue(player.isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, page.getTitleBar().getVisibility());
        // The float button is hidden in full screen.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.ftwin).getVisibility());

        // Back in full screen only leaves full screen; the page stays open and keeps playing.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isFullscreen() || page.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, page.getTitleBar().getVisibility());
        assertTrue(player.getVideoView().isVideoPlaying());

        // The player's own back button does finish the page.
        player.findViewById(R.id.back_btn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPageClosedWhileItsVideoLoadsPlaysNothing() throws Exception {
        Uri slow = Uri.parse(ApiStub.BASE_URL + "files/video-2.mp4");
        // This stream takes 3000 ms to prepare, which leaves time to close the page first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, slow), new ShadowMediaPlayer.MediaInfo(60000, 3000));
        // video_uri gives the stream directly, so no resolve request is made.
        Intent intent = new Intent(app, VideoDetailPage.class).putExtra("videoId", 2L).putExtra("video_uri", slow);
        ActivityController<VideoDetailPage> page = Robolectric.buildActivity(VideoDetailPage.class, intent).setup();
        CoolPlayer player = player(page.get().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle(); // the stream opens
        page.pause().stop().destroy(); // Back before it is ready
        // 5 s covers the 3000 ms preparation; the closed page must not start playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(player.getVideoView().isVideoPlaying());
    }

    @Test
    public void floatWindowPlaysOverOtherAppsZoomsPausesAndReturnsToThePage() throws Exception {
        VideoDetailPage page = open(1, PAGE + "1");
        CoolPlayer pagePlayer = playing(page.getWindow().getDecorView());
        // 5 s of playback puts the position past 5000 ms and gives the guide time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View pointer = window(R.id.button_pointer).findViewById(R.id.button_pointer); // a new user's guide
        View button = pagePlayer.findViewById(R.id.ftwin);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The guide pointer lines up with the float button: same left edge in the window and same
        // width.
        assertEquals(at[0] + "x" + button.getWidth(), pointer.getLeft() + "x" + pointer.getWidth());
        // Clicking the pointer opens the floating window and marks that guide as seen.
        pointer.performClick();
        assertFalse(app.isGuideUnseen(16));
        assertNotNull(window(R.id.vh_guide_layout));
        View window = floatWindow();
        CoolPlayer player = playing(window);
        // The window picks up the page's position instead of starting from zero.
        assertTrue(player.getVideoView().getCurrentPosition() >= 5000); // on from where the page was
        assertFalse(pagePlayer.getVideoView().isVideoPlaying());
        // The page's own player stops and shows its blank mask while the window plays.
        assertEquals(View.VISIBLE, pagePlayer.findViewById(R.id.blank_mask).getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, params.type);
        // Width is 320 / 1.3 = 246.15, cast to 246; height is 246 / (16 / 9) = 138.375, cast to
        // 138.
        assertEquals((int) (320 / 1.3f), params.width);
        assertEquals((int) (params.width / (16f / 9f)), params.height);

        // Dragging zoom_btn 30 to the right widens the window by 30, to 276, and the height
        // follows the ratio: 276 / (16 / 9) = 155.25, cast to 155.
        touch(window.findViewById(R.id.zoom_btn), 30, 0);
        assertEquals((int) (320 / 1.3f) + 30, params.width);
        assertEquals((int) (params.width / (16f / 9f)), params.height);
        touch(window.findViewById(R.id.close_btn), 0, 20); // a drag, not a tap
        // The window's y moves down by the 20 dragged, from 45 to 65, and the window stays open.
        assertEquals(45 + 20, params.y);
        assertNotNull(floatWindow());

        // A tap on the player pauses it and shows the pause mask.
        touch(player, 0, 0);
        assertFalse(player.getVideoView().isVideoPlaying());
        assertEquals(View.VISIBLE, window.findViewById(R.id.pause_mask).getVisibility());
        touch(window.findViewById(R.id.resume_btn), 0, 0);
        assertTrue(player.getVideoView().isVideoPlaying());
        assertEquals(View.INVISIBLE, window.findViewById(R.id.pause_mask).getVisibility());

        // normal_btn closes the window and sends an intent back to the page.
        touch(window.findViewById(R.id.normal_btn), 0, 0);
        assertNull(floatWindow());
        // The guide window is removed on a later looper pass, so this waits for it.
        AppHost.waitFor(() -> window(R.id.vh_guide_layout) == null);
        // The page of this video is on top of its task, so its launch mode hands it the intent.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(page.getComponentName(), back.getComponent());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        // The page plays again once the window hands back.
        playing(page.getWindow().getDecorView());
        assertEquals(View.GONE, pagePlayer.findViewById(R.id.blank_mask).getVisibility());
        assertFalse(page.isFinishing());
    }

    @Test
    public void pagesWithoutASourceAreToldOrOpenedInTheBrowser() throws Exception {
        VideoDetailPage page = open(2, PAGE + "2"); // the page lists no source
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the buffer-failed text, and no browser is started.
        assertEquals(app.getString(R.string.video_buffer_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        page = open(3, PAGE + "3"); // a page only a browser plays
        // Waiting for a count of 2 takes this page's toast, not the one left over from page 2.
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("This video plays only in the browser", ShadowToast.getTextOfLatestToast());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(PAGE + "3"), browser.getData());
        // The page's own player does not start for a browser-only source.
        assertFalse(player(page.getWindow().getDecorView()).getVideoView().isVideoPlaying());
    }

    @Test
    public void orientationTurnsWithHysteresis() throws Exception {
        ActivityController<VideoDetailPage> controller = build(1, PAGE + "1");
        VideoDetailPage page = controller.get();
        CoolPlayer player = playing(page.getWindow().getDecorView());
        OrientationWatcher watcher = OrientationWatcher.getInstance(page);
        // Pairs are matched by index. From upright, 80 stays but 95 turns full screen; 30 and 11
        // keep it and 10 leaves it. From 300 and 285 nothing turns, 275 does, 340 and 349 keep it
        // and 350 leaves it. Angles in between keep whatever state is current.
        int[] angles = {0, 80, 95, 30, 11, 10, 300, 285, 275, 340, 349, 350};
        boolean[] fullscreen = {false, false, true, true, true, false, false, false, true, true, true, false};
        for (int i = 0; i < angles.length; i++) {
            watcher.onOrientationChanged(angles[i]);
            assertEquals("at " + angles[i], fullscreen[i], player.isFullscreen());
        }

        // With the page gone, the floating window follows the turns and stays on the screen.
        player.findViewById(R.id.ftwin).performClick();
        // The click above opened the floating window from the page's player; its close button is
        // then dragged 300 down.
        View window = floatWindow();
        touch(window.findViewById(R.id.close_btn), 0, 300);
        // The page is destroyed before the turn, so only the window responds to it.
        controller.pause().stop().destroy();
        watcher.onOrientationChanged(275);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // After the turn the window's y is 320 less its height, not where the 300 drag left it.
        assertEquals(320 - params.height, params.y);
        // The destroyed page's player does not go full screen at 275.
        assertFalse(player.isFullscreen());
    }

    @Test
    public void onlyTheLastStartedPlayerPlays() throws Exception {
        CoolPlayer first = playing(open(1, PAGE + "1").getWindow().getDecorView());
        // The second page plays URL 1 under id 2; starting it stops the first.
        CoolPlayer second = playing(open(2, PAGE + "1").getWindow().getDecorView());
        assertFalse(first.getVideoView().isVideoPlaying());

        // Restarting the first player stops the second in turn.
        first.findViewById(R.id.main_play).performClick();
        AppHost.waitFor(() -> !second.getVideoView().isVideoPlaying());
        assertTrue(first.getVideoView().isVideoPlaying());
    }

    @Test
    public void floatWindowClosesOrOpensTheVideoList() throws Exception {
        VideoDetailPage page = open(1, PAGE + "1");
        CoolPlayer pagePlayer = playing(page.getWindow().getDecorView());
        pagePlayer.findViewById(R.id.ftwin).performClick();
        // A tap on close with no move shuts the window and starts no screen.
        touch(floatWindow().findViewById(R.id.close_btn), 0, 0);
        assertNull(floatWindow());
        // The page's blank mask is hidden on a later pass, hence the wait.
        AppHost.waitFor(() -> pagePlayer.findViewById(R.id.blank_mask).getVisibility() == View.GONE);
        assertNull(shadowOf(page).getNextStartedActivity());

        pagePlayer.findViewById(R.id.ftwin).performClick();
        View window = floatWindow();
        touch(playing(window), 0, 0); // paused, the window shows its list button
        // tapWhere sends the tap to whatever lies on top at the list button's middle, as a
        // finger's tap would.
        tapWhere(window, window.findViewById(R.id.list_btn));
        assertNull(floatWindow());
        Intent list = shadowOf(page).getNextStartedActivity();
        assertEquals(IndexPage.class.getName(), list.getComponent().getClassName());
        // The list opens IndexPage at tab index 1.
        assertEquals(1, list.getIntExtra("index_tab_idx", 0));

        // Back to the page of another video: the page that plays this one is finished.
        pagePlayer.findViewById(R.id.ftwin).performClick();
        Intent other = new Intent(app, VideoDetailPage.class).putExtra("videoId", 7L).putExtra("video_uri", STREAM);
        // Another video's page is set up after the window opens, which puts it above the first
        // page.
        VideoDetailPage otherPage = Robolectric.buildActivity(VideoDetailPage.class, other).setup().get();
        touch(floatWindow().findViewById(R.id.normal_btn), 0, 0);
        AppHost.waitFor(() -> otherPage.isFinishing());
        assertFalse(page.isFinishing());

        // Schedules an error 1000 ms into playback of STREAM, with what 1 and extra 0.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(app, STREAM)).scheduleErrorAtOffset(1000, 1, 0);
        pagePlayer.findViewById(R.id.ftwin).performClick(); // the stream breaks in the floating window
        // 2 s of looper time passes the 1000 ms error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.float_video_play_error), ShadowToast.getTextOfLatestToast());
        // After the error the window shows its pause mask and stays open.
        assertEquals(View.VISIBLE, floatWindow().findViewById(R.id.pause_mask).getVisibility());
    }
}
