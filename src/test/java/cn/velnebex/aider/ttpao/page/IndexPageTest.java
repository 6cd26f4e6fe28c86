/*
 * Drives IndexPage under Robolectric against the ApiStub server. It covers the upgrade offer
 * raised at start, the bottom tabs and their header action, the unread red dots, the double back
 * press that quits, and the menu hidden while the forum scrolls. ApiStub is started once for the
 * class. Each test gets a fresh app from AppHost.started() and ends its process in end(), so only
 * the stub's store carries across tests. start() stamps pref_last_update_time with the current
 * time so that pages built in unrelated tests do not ask about an upgrade. The upgrade tests clear
 * or backdate that stamp before they build the page.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.stream.IntStream;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.service.DownloadService;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * J05 (upgrade offer at start) and J06 (the home screen), with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexPageTest {
    /**
     * One hour in milliseconds, so that 23 * HOUR and 25 * HOUR fall on either side of the 24-hour
     * interval the upgrade test relies on.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private MainApp app;

    @BeforeClass
    public static void server() {
        // Started once for the whole class; teardown only resets the one store value that the
        // tests here change.
        ApiStub.start();
    }

    /** Started, with the upgrade check just done, so that only the tests of it ask. */
    @Before
    public void start() throws Exception {
        app = AppHost.started();
        app.getPrefs().edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
    }

    @After
    public void end() throws Exception {
        // Resets the forced-upgrade threshold that upgradeIsAskedOncePerIntervalUnlessForced sets
        // to 8. The stub's store outlives each test's process, so a leftover value would make
        // later offers come forced.
        ApiStub.store().app.put("forceBelowVersionCode", 0);
        AppHost.endProcess();
    }

    @Test
    public void startOffersTheNewerAppAndConfirmDownloadsIt() throws Exception {
        // With no stamp the check is due, so building the page must send a request and raise an
        // offer.
        app.getPrefs().edit().remove("pref_last_update_time").commit(); // never asked
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        ConfirmDialog offer = nextOffer();
        assertTrue(text(offer.findViewById(R.id.content_text)).contains("2.0.0"));
        // The check rewrites the stamp; a gap of under an hour from now shows it was set during
        // this run and not left at the default of 0.
        assertTrue(System.currentTimeMillis() - app.getPrefs().getLong("pref_last_update_time", 0) < HOUR);

        offer.findViewById(R.id.confirm_btn).performClick();
        Intent download = null;
        // The loop drains every started service and keeps the last one, so download ends up as the
        // final start the page asked for.
        for (Intent next; (next = shadowOf(index).getNextStartedService()) != null; download = next) {
        }
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // downloadUrl is read by reflection, so this string must match the field name declared in
        // DownloadService.DownloadInfo.
        Field url = DownloadService.DownloadInfo.class.getDeclaredField("downloadUrl");
        url.setAccessible(true);
        assertEquals(ApiStub.BASE_URL + "files/app-latest.apk",
                url.get(download.getParcelableExtra("download_info")));
    }

    @Test
    public void upgradeIsAskedOncePerIntervalUnlessForced() throws Exception {
        // This test's requests carry versionCode 7.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        // Backdating by 23 hours keeps the stamp inside the 24-hour interval, so this start must
        // send no request.
        app.getPrefs().edit().putLong("pref_last_update_time",
                System.currentTimeMillis() - 23 * HOUR).commit();
        Robolectric.buildActivity(IndexPage.class).setup();
        // Gives such a worker time to reach the stub, so that the count of zero is read after any
        // request would have arrived.
        Thread.sleep(500); // a request would go out from a worker
        assertEquals(0, ownUpgradeRequests()); // within check_upgrade_interval (24) hours

        // 25 hours back is past the interval, so the next start asks; the value is kept to compare
        // with the stamp afterward.
        long asked = System.currentTimeMillis() - 25 * HOUR;
        app.getPrefs().edit().putLong("pref_last_update_time", asked).commit();
        // The stub now forces the offer for versions below 8, and this app reports versionCode 7.
        ApiStub.store().app.put("forceBelowVersionCode", 8);
        Robolectric.buildActivity(IndexPage.class).setup();
        ConfirmDialog forced = nextOffer();
        // Exactly one request in total: the first page sent none and the second sent one.
        // Filtering on versionCode 7 leaves out requests from other tests, which keep their own
        // code.
        assertEquals(1, ownUpgradeRequests());
        // A forced offer labels its cancel button with Quit in place of the usual cancel text.
        assertEquals(app.getString(R.string.control_quit), text(forced.findViewById(R.id.cancel_btn)));
        // A forced offer keeps the old time, so every start asks again.
        assertEquals(asked, app.getPrefs().getLong("pref_last_update_time", 0));
    }

    @Test
    public void tabsSwitchTheContentAndTheHeaderAction() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        ViewFlipper flipper = index.findViewById(R.id.content_flipper);
        View action = index.findViewById(R.id.second_mixed_btn);
        // The news tab, child 0, is shown first, and its header action opens SearchPage.
        assertEquals(0, flipper.getDisplayedChild());
        action.performClick();
        assertStarted(index, SearchPage.class);

        index.findViewById(R.id.video_bottom_radio).performClick();
        // The video tab shows child 1, sets the video title and hides the header action.
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(app.getString(R.string.page_title_video), text(index.findViewById(R.id.top_title_text)));
        assertEquals(View.GONE, action.getVisibility());

        index.findViewById(R.id.forum_bottom_radio).performClick();
        // The forum tab shows child 2, and there the same header action opens PostEditPage.
        assertEquals(2, flipper.getDisplayedChild());
        action.performClick();
        assertStarted(index, PostEditPage.class);

        // With no user logged in, the me tab shows child 4 rather than child 3, and its action
        // opens SettingPage.
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        assertEquals(4, flipper.getDisplayedChild()); // the logged-out view
        assertEquals(app.getString(R.string.page_title_me), text(index.findViewById(R.id.top_title_text)));
        action.performClick();
        assertStarted(index, SettingPage.class);
    }

    @Test
    public void newRepliesAndCommentsMarkTheMeTabUntilAllAreRead() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        View meTab = index.findViewById(R.id.myhome_bottom_radio);
        // Child 3 of the flipper holds the per-kind dots that are checked below.
        View myHome = ((ViewFlipper) index.findViewById(R.id.content_flipper)).getChildAt(3);
        // Each send posts a local broadcast and then waits once, before the asserts read the
        // views.
        send(index, "local.NEW_REPLY_ARRIVAL_ACTION");
        send(index, "local.NEW_COMMENT_ARRIVAL_ACTION");
        assertTrue(hasRedDot(meTab));
        assertEquals(View.VISIBLE, myHome.findViewById(R.id.poster_redot).getVisibility());
        assertEquals(View.VISIBLE, myHome.findViewById(R.id.comment_redot).getVisibility());

        send(index, "local.NEW_COMMENT_READ_ACTION"); // a reply is still unread
        assertTrue(hasRedDot(meTab));
        send(index, "local.NEW_REPLY_READ_ACTION");
        // The tab's dot clears only once both kinds are read, so it follows the two counts
        // together.
        assertFalse(hasRedDot(meTab));
    }

    @Test
    public void backTwiceQuitsAndRemovesTheWorkDir() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        // The work dir sits beside the files dir, in its parent, under the name .dir, and it
        // exists once setup has run.
        File workDir = new File(app.getFilesDir().getParent(), ".dir");
        assertTrue(workDir.isDirectory());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press only shows the toast and keeps the page open.
        index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.state_press_once_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());

        // A second press made right after the first finishes the page, and the work dir is
        // removed.
        index.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(index.isFinishing());
        assertFalse(workDir.exists());
    }

    @Test
    public void scrollingTheForumDownHidesTheMenuUntilScrollingPauses() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.forum_bottom_radio).performClick();
        View forum = ((ViewFlipper) index.findViewById(R.id.content_flipper)).getChildAt(2);
        // The forum's browser layer appears after setup, so the test waits for the tagged view
        // before it reaches the web view.
        AppHost.waitFor(() -> forum.findViewWithTag("inner_browser_tag") != null);
        BaseWebView web = ((BrowserLayer) forum.findViewWithTag("inner_browser_tag")).getWebView();
        View menu = index.findViewById(R.id.bottom_menu_layout);

        web.scrollTo(0, 10); // up to 10 px down is allowed
        assertEquals(View.VISIBLE, menu.getVisibility());
        // 30 px is past the allowance, so the menu hides at once; the wait after it shows that the
        // menu comes back on its own.
        web.scrollTo(0, 30);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        AppHost.waitFor(() -> menu.getVisibility() == View.VISIBLE);
    }

    /** Waits for the upgrade offer of the page in front. */
    private static ConfirmDialog nextOffer() throws Exception {
        // Polls until the latest dialog is a ConfirmDialog, because the offer only appears after
        // the stub answers on a worker.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    private static long ownUpgradeRequests() {
        // Counts the stub's recorded upgrade POSTs that carry versionCode=7, which only
        // upgradeIsAskedOncePerIntervalUnlessForced sets.
        return ApiStub.requests().stream()
                .filter(r -> r.startsWith("POST /api/app/upgrade") && r.contains("versionCode=7")).count();
    }

    private static void assertStarted(IndexPage from, Class<?> page) {
        // Each call consumes one started activity from the page's shadow, so the asserts must
        // follow the order in which the clicks started them.
        assertEquals(page.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void send(IndexPage index, String action) throws Exception {
        // Sent through the page's own LocalBroadcastManager; the waitFor condition holds at once
        // and only lets the queued receivers run.
        LocalBroadcastManager.getInstance(index).sendBroadcast(new Intent(action));
        AppHost.waitFor(() -> true);
    }

    /** Draws the view and looks for the red circle of ScaleRadioButton's dot. */
    private static boolean hasRedDot(View view) {
        // The bitmap takes the view's laid-out size; createBitmap rejects a zero width or height,
        // so the view must be laid out first.
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Scans every circle the shadow canvas recorded and matches on paint color alone, so any
        // circle in that color counts, whatever drew it.
        return IntStream.range(0, drawn.getCirclePaintHistoryCount())
                .anyMatch(i -> drawn.getDrawnCircle(i).paint.getColor() == 0xFFFF3B30);
    }
}
