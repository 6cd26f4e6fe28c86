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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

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
    private static final String PAGE = ApiStub.BASE_URL + "page/video?id=";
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
        clear(OrientationWatcher.class, "instance");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void end() throws Exception {
        clear(FloatVideoWindow.class, "instance");
        clear(FloatVideoWindow.class, "windowManager");
        AppHost.endProcess();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The detail page as a video page's link opens it (HostJsScope.go2VideoDetailPage). */
    private static VideoDetailPage open(long id, String pageUrl) {
        Intent intent = new Intent(MainApp.getInstance(), VideoDetailPage.class);
        intent.putExtra("videoId", id);
        intent.putExtra("videoTitle", "Video " + id);
        intent.putExtra("video_src", pageUrl);
        return Robolectric.buildActivity(VideoDetailPage.class, intent).setup().get();
    }

    private static CoolPlayer player(View root) {
        return (CoolPlayer) root.findViewById(R.id.cool_play);
    }

    private static CoolPlayer playing(View root) throws Exception {
        CoolPlayer player = player(root);
        AppHost.waitFor(() -> player.getVideoView().isVideoPlaying());
        return player;
    }

    /** The device turned so that gravity pulls along x (landscape) or y (upright). */
    private void tilt(float x, float y) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[] {x, y, 0}).build());
    }

    private static View floatWindow() {
        WindowManager wm = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.getId() == R.id.main_view) {
                return view;
            }
        }
        return null;
    }

    /** A finger put on view, moved by dx, dy and lifted. */
    private static void touch(View view, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void detailPagePlaysTheResolvedSourceAndGoesFullScreenAndBack() throws Exception {
        VideoDetailPage page = open(1, PAGE + "1");
        CoolPlayer player = playing(page.getWindow().getDecorView());
        assertEquals(PAGE + "1", ApiStub.lastForm("video/resolve").get("url"));
        assertEquals(STREAM, player.getPlayInfo().videoUri);

        tilt(0, 9.8f);
        tilt(-9.8f, 0); // turned on its side
        assertTrue(player.isFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, page.getTitleBar().getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.ftwin).getVisibility());

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isFullscreen() || page.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, page.getTitleBar().getVisibility());
        assertTrue(player.getVideoView().isVideoPlaying());

        player.findViewById(R.id.back_btn).performClick();
        assertTrue(page.isFinishing());
    }
}
