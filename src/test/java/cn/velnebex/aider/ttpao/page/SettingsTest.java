/*
 * Covers the settings page against the stub: the manual upgrade check, the float toggle, feedback
 * through SuggestPage, and the guide and about web pages. Each test builds a fresh app, stamps the
 * upgrade check with the current time so that no offer appears at start, and in end() resets the
 * forced-upgrade threshold that the stub's store keeps. The static helpers game, loaded,
 * nextDownload and url are shared with NewsTest. Downloads are run through a real DownloadService
 * so that the installer start and the final notification can be checked.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import apistub.ApiStub;
import apistub.SettingsOps;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.service.DownloadService;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * J25 (upgrade by hand), J26 (float toggle), J27 (feedback), J28 (web pages) from the settings
 * page, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainApp app;

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        app = AppHost.started();
        app.getPrefs().edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
    }

    @After
    public void end() throws Exception {
        ApiStub.store().app.put("forceBelowVersionCode", 0);
        AppHost.endProcess();
    }

    @Test
    public void upgradeFoundIsDownloadedAndOpensTheInstaller() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        // The me tab's header action opens SettingPage, the same route IndexPageTest checks.
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        index.findViewById(R.id.second_mixed_btn).performClick();
        SettingPage settings = AppHost.follow(index, SettingPage.class);
        settings.findViewById(R.id.check_update_txt).performClick();
        ConfirmDialog offer = nextOffer();
        assertTrue(text(offer.findViewById(R.id.content_text)).contains("2.0.0"));
        offer.findViewById(R.id.confirm_btn).performClick();
        // The confirm starts DownloadService, and nextDownload returns that start.
        Intent download = nextDownload(settings);

        // While it runs, a second check is refused.
        settings.findViewById(R.id.check_update_txt).performClick();
        // While the download runs, a check only shows the app_is_downloading toast and raises no
        // new offer.
        AppHost.waitFor(() -> app.getString(R.string.app_is_downloading).equals(ShadowToast.getTextOfLatestToast()));

        // Runs the service; the stub serves an 8192-byte file, which the installer is then opened
        // on.
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1).get();
        Intent[] installer = new Intent[1];
        // A one-slot array lets the lambda hand back the activity, because captured locals must be
        // effectively final.
        AppHost.waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals(8192, new File(installer[0].getData().getPath()).length());
        // Several notifications may be present, so the download one is picked out by its layout
        // id.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().stream()
                .filter(n -> n.contentView.getLayoutId() == R.layout.notification_download).findFirst().get();
        // Inflates the notification's RemoteViews to read the bar, which reads 100 once the file
        // is complete.
        View bar = shown.contentView.apply(app, null).findViewById(R.id.download_progressBar);
        assertEquals(100, ((ProgressBar) bar).getProgress());
        assertFalse(settings.downloading); // the page heard the end of the download
        service.onDestroy();
    }

    @Test
    public void forcedUpgradeQuitsOnCancelAndOnConfirm() throws Exception {
        // With this threshold the offer comes forced, as the Quit label asserted below shows.
        ApiStub.store().app.put("forceBelowVersionCode", 100);
        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        settings.findViewById(R.id.check_update_txt).performClick();
        ConfirmDialog offer = nextOffer();
        assertEquals(app.getString(R.string.control_quit), text(offer.findViewById(R.id.cancel_btn)));
        // Cancel on a forced offer finishes the page and starts no download.
        offer.findViewById(R.id.cancel_btn).performClick();
        assertTrue(settings.isFinishing());
        assertNull(nextDownload(settings));

        // A new page is built because the first one has finished.
        settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        settings.findViewById(R.id.check_update_txt).performClick();
        nextOffer().findViewById(R.id.confirm_btn).performClick();
        assertEquals(ApiStub.BASE_URL + "files/app-latest.apk", url(nextDownload(settings)));
        // Confirm on a forced offer also finishes the page, after starting the download.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void floatToggleChangesWhatTheWatcherReadsAlsoAfterASync() throws Exception {
        // An installed game is what makes the float setting row appear; the test waits for it.
        shadowOf(app.getPackageManager()).installPackage(game("com.example.skydash"));
        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        AppHost.waitFor(() -> settings.findViewById(R.id.float_setting_linear).getVisibility() == View.VISIBLE);
        ToggleButton toggle = settings.findViewById(R.id.toggle);
        assertTrue(toggle.isChecked());

        toggle.performClick(); // off asks first
        assertTrue(toggle.isChecked());
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_btn).performClick();
        assertFalse(toggle.isChecked());
        assertEquals(0, app.getGameInfo().getFloatCircleOpen());

        app.syncGamePlatformInfo(); // a new row, read from the choice stored
        AppHost.waitFor(() -> !app.isGamePkgSyncing());
        Thread.sleep(200); // its end is broadcast after the flag clears
        // The condition holds at once; the call only lets the broadcast from the sync be handled.
        AppHost.waitFor(() -> true);
        assertEquals(0, app.getGameInfo().getFloatCircleOpen());
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertEquals(1, app.getGameInfo().getFloatCircleOpen());
        // Switching back on writes 1 both to the app's game info and to the stored row for game id
        // 1, so the choice survives the next sync.
        assertEquals(1, app.getDataManager().getGamePkgDao().findByGameId(1).getFloatCircleOpen());
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        // Logging in first makes the feedback carry this user's uid.
        UserInfo user = AppHost.loggedIn("feedback@example.com");
        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        settings.findViewById(R.id.suggest_text).performClick();
        SuggestPage suggest = AppHost.follow(settings, SuggestPage.class);
        // The count before submitting marks where this test's entry lands, even if the stub
        // already holds earlier feedback.
        int before = SettingsOps.feedback().size();
        fill(suggest, "More maps, please", "me@example.com");
        // The page finishes on its own after the server accepts the feedback.
        AppHost.waitFor(suggest::isFinishing);
        assertEquals(app.getString(R.string.state_send_message_success), ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = SettingsOps.feedback().get(before);
        assertEquals("More maps, please", sent.get("suggest"));
        assertEquals("me@example.com", sent.get("email"));
        assertEquals(String.valueOf(user.uid), sent.get("uid"));
        // Only the presence of the model field is checked, because its value depends on the
        // device.
        assertTrue(sent.containsKey("model"));
    }

    @Test
    public void shortFeedbackAndAnEmptyOrBadEmailAreRefused() throws Exception {
        Intent more = new Intent(app, SuggestPage.class).putExtra("submit_type", 2); // as JS asks for guides
        SuggestPage suggest = Robolectric.buildActivity(SuggestPage.class, more).setup().get();
        assertEquals(app.getString(R.string.page_title_reqmore), text(suggest.findViewById(R.id.top_title_text)));
        assertEquals(app.getString(R.string.suggest_require_hint),
                ((EditText) suggest.findViewById(R.id.suggest_edit)).getHint().toString());
        long sent = submits();
        // Text this short is refused: the submit button is disabled and a toast is shown.
        fill(suggest, " abcd ", "me@example.com");
        assertFalse(suggest.findViewById(R.id.submit_button).isEnabled());
        assertEquals(app.getString(R.string.state_not_enough), ShadowToast.getTextOfLatestToast());
        fill(suggest, "Long enough", "");
        assertEquals(app.getString(R.string.error_email_permit_empty), ShadowToast.getTextOfLatestToast());
        // "me@example" has no dot after the @, and it is refused with the format error.
        fill(suggest, "Long enough", "me@example");
        assertEquals(app.getString(R.string.error_email_format_not_match), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300); // a request would go out from a worker
        // The number of feedback POSTs is unchanged, so none of the three refused forms reached
        // the server.
        assertEquals(sent, submits());
        assertFalse(suggest.isFinishing());
    }

    @Test
    public void guideAndAboutOpenTheirWebPages() throws Exception {
        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        settings.findViewById(R.id.guide_txt).performClick();
        WebAppPage guide = AppHost.follow(settings, WebAppPage.class);
        assertEquals(app.getString(R.string.app_float_guide), text(guide.findViewById(R.id.top_title_text)));
        assertEquals(ApiStub.BASE_URL + "page/float-guide", loaded(guide));

        settings.findViewById(R.id.about_us_txt).performClick();
        WebAppPage about = AppHost.follow(settings, WebAppPage.class);
        assertEquals(app.getString(R.string.page_title_about_us), text(about.findViewById(R.id.top_title_text)));
        assertEquals(ApiStub.BASE_URL + "page/about-us", loaded(about));
        // The page's first header button finishes the web page.
        about.findViewById(R.id.first_mixed_btn).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * A minimal installed-package record with only the package name and versionName "1.4.2";
     * NewsTest expects that version in its row text.
     */
    static PackageInfo game(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.4.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        return info;
    }

    static String loaded(WebAppPage page) {
        // Expects the BrowserLayer to be child 0 of main_content.
        BrowserLayer layer = (BrowserLayer) ((ViewGroup) page.findViewById(R.id.main_content)).getChildAt(0);
        return shadowOf(layer.getWebView()).getLastLoadedUrl();
    }

    private static void fill(SuggestPage page, String text, String email) {
        ((EditText) page.findViewById(R.id.suggest_edit)).setText(text);
        ((EditText) page.findViewById(R.id.email_edit)).setText(email);
        // The header's second button submits the form.
        page.findViewById(R.id.second_mixed_btn).performClick();
    }

    /** The last DownloadService start the page asked for, or null. */
    static Intent nextDownload(Activity page) {
        Intent download = null;
        // Drains every started service and keeps the last DownloadService start, skipping starts
        // of any other service.
        for (Intent next; (next = shadowOf(page).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(DownloadService.class.getName())) {
                download = next;
            }
        }
        return download;
    }

    /**
     * Reads DownloadInfo's downloadUrl by reflection from the parcel extra "download_info".
     */
    static String url(Intent download) throws Exception {
        Field url = DownloadService.DownloadInfo.class.getDeclaredField("downloadUrl");
        url.setAccessible(true);
        return (String) url.get(download.getParcelableExtra("download_info"));
    }

    private static long submits() {
        // Counts every feedback POST the stub has recorded, from this test and earlier ones alike,
        // so callers compare a before and an after value.
        return ApiStub.requests().stream().filter(r -> r.startsWith("POST /api/feedback/submit")).count();
    }

    private static ConfirmDialog nextOffer() throws Exception {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
