/*
 * Tests the floating circle window and the rules it rests on. The watcher shows and hides the
 * circle by which package is in front. The circle can be dragged and cleans memory, with a result
 * banner on leaving the game. The centre dialog opens from a tap, and its buttons are checked.
 * Running tasks and memory come from ShadowActivityManager, installed apps from the shadow package
 * manager, and shown windows from the shadow window manager's views. Posted work is driven by
 * idling the main looper for a given time, while until also sleeps in real time so background
 * threads can finish. Each test hides the circle before the process ends.
 */
package cn.velnebex.aider.ttpao.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.business.ForegroundAppWatcher;
import cn.velnebex.aider.ttpao.page.IndexPage;
import cn.velnebex.aider.ttpao.page.SettingPage;
import cn.velnebex.aider.ttpao.service.CorePollService;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;
import cn.velnebex.aider.ttpao.webview.bridge.HostJsScope;

/**
 * J31 (the foreground watcher shows and hides the circle), J32 (the circle: drag, memory clean,
 * result banner) and J33 (the centre dialog and its buttons), with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    /**
     * Shows the circle when in front while the float flag is 1.
     */
    private static final String GAME = "com.example.skydash";
    private MainApp app;
    /**
     * Shadow of the activity manager, used to set the front task and the memory figures.
     */
    private ShadowActivityManager device;

    @Before
    public void start() throws Exception {
        app = AppHost.started();
        device = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    }

    @After
    public void end() throws Exception {
        FloatCircle.hide();
        AppHost.endProcess();
    }

    @Test
    public void theCircleShowsWhileTheGameIsInFront() throws Exception {
        front(GAME);
        // Creating the poll service starts the watcher that polls the front task.
        ServiceController<CorePollService> poll = Robolectric.buildService(CorePollService.class).create();
        try {
            until(() -> circle() != null);
            assertEquals(View.VISIBLE, circle().getVisibility());
            // While the game is in front its launch time is recorded.
            assertFalse(app.getDataManager().getPkgNameDao().getLaunchTimeMap().get(GAME).isEmpty());
            // With the launcher in front the circle goes away and a FinishToast window is added.
            front("com.android.launcher");
            until(() -> !FloatCircle.isShowing());
            assertTrue(windows().stream().anyMatch(w -> w instanceof FinishToast));
        } finally {
            poll.destroy();
        }
        // After the service is destroyed, 1.6 s of real time and 600 ms of looper time pass with
        // the game in front and no circle.
        front(GAME); // the service is gone: nothing watches any more
        Thread.sleep(1600);
        idle(600);
        assertFalse(FloatCircle.isShowing());
    }

    @Test
    public void onlyAWatchedGameWithTheFloatFlagOnShowsTheCircle() throws Exception {
        ForegroundAppWatcher watcher = new ForegroundAppWatcher(app);
        // A package that is not watched never shows it, nor does the game while the flag is 0.
        assertFalse(showsFor(watcher, "com.example.other"));
        app.getGameInfo().setFloatCircleOpen(0);
        assertFalse(showsFor(watcher, GAME));
        app.getGameInfo().setFloatCircleOpen(1);
        // Another package is in front between the two game checks, so the last check starts from a
        // different front app.
        showsFor(watcher, "com.example.other");
        assertTrue(showsFor(watcher, GAME));
    }

    @Test
    public void theCircleDragsAndCleansMemoryWithItsResult() throws Exception {
        memory(200);
        FloatCircle.show();
        FloatCircle circle = circle();
        // The first show starts a clean by itself once this time has passed, with a toast and the
        // spinning circle.
        idle(1500); // the automatic clean after the first show
        assertEquals(app.getString(R.string.app_cleaning_memory), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, circle.findViewById(R.id.clearing_circle).getVisibility());
        memory(500);
        // Memory went from 200 to 500 MB free of 1000 MB, so (500 - 200) / 1000 = 30% is shown
        // once the clean and its animation are over.
        idle(2000 + 1100 + 100);
        assertEquals("Freed 30%", ((TextView) circle.findViewById(R.id.cleaned_text)).getText().toString());

        touch(circle, MotionEvent.ACTION_DOWN, 100, 100);
        touch(circle, MotionEvent.ACTION_MOVE, 150, 130);
        touch(circle, MotionEvent.ACTION_UP, 150, 130);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) circle.getLayoutParams();
        // A down, a 50 x 30 px move and an up drag the window to 66, 46.
        assertEquals(66, at.x);
        assertEquals(46, at.y);
        // A touch that moved is a drag, so no dialog is opened.
        assertNull(FloatCircle.getDialog()); // a drag opens nothing
        touch(circle, MotionEvent.ACTION_DOWN, 150, 130);
        // A move that would take the window off the screen leaves y where it was.
        touch(circle, MotionEvent.ACTION_MOVE, 150, 100000); // off the screen: y stays
        assertEquals(46, at.y);

        // Leaving the game cleans memory again and reports it in the banner; a small gain is raised.
        memory(200);
        FloatCircle.hide();
        memory(205);
        idle(0);
        FinishToast banner = (FinishToast) windows().stream().filter(w -> w instanceof FinishToast).findFirst().get();
        assertEquals("Freed 20% of memory", ((TextView) banner.findViewById(R.id.result_text)).getText().toString());
        banner.findViewById(R.id.ad_text).performClick();
        assertEquals(IndexPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The banner removes itself once this much time has passed.
        idle(3000 + 1200 + 100);
        assertFalse(windows().contains(banner));
    }

    @Test
    public void theCentreDialogsButtonsDoTheirJobs() throws Exception {
        // Installed with a launcher activity, so the dialog lists it in a box tagged with its
        // package name.
        install(GAME);
        FloatCircle.show();
        CenterDialog dialog = open();
        // While the dialog is open the circle is hidden.
        assertEquals(View.GONE, circle().getVisibility());
        dialog.findViewById(R.id.search_btn).performClick();
        // An empty search shows an error toast and leaves the dialog open.
        assertEquals(app.getString(R.string.error_search_content_null), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        ((EditText) dialog.findViewById(R.id.search_edit)).setText("dragon");
        dialog.findViewById(R.id.search_btn).performClick();
        assertTrue(url(dialog.findViewById(R.id.browser)).contains("float-searchList?keyword=dragon"));
        dialog.findViewById(R.id.back_image).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.float_index_layout).getVisibility());

        // Cleaning closes the dialog, brings the circle back and starts a clean.
        dialog.findViewById(R.id.memclear_btn).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(View.VISIBLE, circle().getVisibility());
        assertEquals(app.getString(R.string.app_cleaning_memory), ShadowToast.getTextOfLatestToast());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume button flips the ringer between normal and not normal, and the toast names
        // the new state.
        boolean soundOn = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        open().findViewById(R.id.volume_btn).performClick();
        assertEquals(!soundOn, audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        assertEquals(app.getString(soundOn ? R.string.app_voice_closed : R.string.app_voice_opened),
                ShadowToast.getTextOfLatestToast());

        open().findViewById(R.id.setting_btn).performClick();
        assertEquals(SettingPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening settings from the dialog also sets the guide step to 4.
        assertEquals(4, app.getGuideStep());

        open().findViewById(R.id.screenshot_btn).performClick(); // through the su stand-in
        String saved = app.getString(R.string.pic_screenshot_save_in);
        // The toast text is the save prefix followed by a file path; that file must exist and hold
        // data.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
        assertTrue(new File(ShadowToast.getTextOfLatestToast().substring(saved.length())).length() > 0);
        assertEquals(View.VISIBLE, circle().getVisibility());

        open().findViewWithTag(GAME).performClick();
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theDialogsPagesOpenSubCategoryTabsAndNews() throws Exception {
        FloatCircle.show();
        CenterDialog dialog = open();
        BrowserLayer browser = dialog.findViewById(R.id.browser);
        // Two sub-categories: the guides section with one tab and one browser each replaces the
        // index.
        HostJsScope.showFloatSubcate(browser.getWebView(), new JSONObject(
                "{total:2,cateName:'Tips',subCateIds:[11,12],subCateNames:['Maps','Bosses']}"));
        ViewGroup guides = dialog.findViewById(R.id.subcate_guide_section);
        assertEquals(View.VISIBLE, guides.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.float_index_layout).getVisibility());
        // The tab browsers are the section's last children, so for two tabs the first is at last -
        // 1.
        int last = guides.getChildCount() - 1; // the tabs' browsers come last
        assertTrue(url(guides.getChildAt(last - 1)).contains("guide-list?categoryId=11"));
        ((ViewGroup) guides.findViewById(R.id.top_radio_group)).getChildAt(1).performClick();
        assertTrue(url(guides.getChildAt(last)).contains("guide-list?categoryId=12"));
        HostJsScope.showFloatSubcate(browser.getWebView(), new JSONObject( // a new set replaces them
                "{total:3,cateName:'Heroes',subCateIds:[21,22,23],subCateNames:['Tanks','Mages','Scouts']}"));
        RadioGroup tabs = guides.findViewById(R.id.top_radio_group);
        assertEquals(3, tabs.getChildCount());
        assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
        View first = guides.getChildAt(guides.getChildCount() - 3);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertTrue(url(first).contains("guide-list?categoryId=21"));

        // The news opens in the dialog's main browser; back then returns to the guides and hides
        // it.
        HostJsScope.showFloatGuideDetail(browser.getWebView(), 77, false);
        assertTrue(url(browser).contains("float-newsDetail?newsId=77"));
        dialog.findViewById(R.id.back_image).performClick(); // back to the guides
        assertEquals(View.VISIBLE, guides.getVisibility());
        assertEquals(View.GONE, browser.getVisibility());
    }

    @Test
    public void theDialogSurvivesAGoneGameAndAFailedScreenshotAndBackReturnsToTheCircle() throws Exception {
        install(GAME);
        FloatCircle.show();
        View box = open().findViewWithTag(GAME);
        // The package is removed after its box was built, so the click starts nothing and the
        // dialog stays usable.
        shadowOf(app.getPackageManager()).deletePackage(GAME);
        box.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file where the Screenshots directory would go leaves nowhere to save, and the
        // screenshot fails with its toast.
        new File(pictures, "Screenshots").createNewFile(); // no room for the screenshot
        open().findViewById(R.id.screenshot_btn).performClick();
        until(() -> app.getString(R.string.pic_screenshot_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, circle().getVisibility());

        CenterDialog dialog = open();
        // The back key closes the dialog and brings the circle back.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(View.VISIBLE, circle().getVisibility());
    }

    /** Taps the circle and answers the dialog it opens. */
    private CenterDialog open() {
        // A down and an up at the same point count as a tap, which opens the dialog.
        touch(circle(), MotionEvent.ACTION_DOWN, 20, 20);
        touch(circle(), MotionEvent.ACTION_UP, 20, 20);
        CenterDialog dialog = FloatCircle.getDialog();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertTrue(windows().contains(dialog));
        return dialog;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private boolean showsFor(ForegroundAppWatcher watcher, String pkg) {
        front(pkg);
        watcher.checkForeground();
        idle(600);
        return FloatCircle.isShowing();
    }

    /** Puts the package's task in front, as the device's running tasks report it. */
    private void front(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        device.setTasks(Collections.singletonList(task));
    }

    /** Free memory in MB, of 1000 MB. */
    private void memory(long availMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Megabytes to bytes by shifting 20 places; the total is always 1000 MB.
        info.availMem = availMb << 20;
        info.totalMem = 1000L << 20;
        device.setMemoryInfo(info);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // A MAIN and LAUNCHER filter makes the package resolve as a launchable app.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static String url(View browser) {
        // String.valueOf turns a view that loaded nothing into "null", so a contains check fails
        // instead of throwing.
        return String.valueOf(shadowOf(((BrowserLayer) browser).getWebView()).getLastLoadedUrl());
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private FloatCircle circle() {
        // Null when no circle window is added at the moment.
        return (FloatCircle) windows().stream().filter(w -> w instanceof FloatCircle).findFirst().orElse(null);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread's clock on until the condition holds; fails after ten seconds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The ten second limit is real time; each round sleeps 20 ms so background threads can
        // run, then advances the looper 100 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
            idle(100);
        }
    }
}
