/*
 * Checks the news tab's launch button against packages faked in Robolectric's package manager. One
 * installed game launches at once, two games raise a SelectDialog, and with none the button leads
 * to a download once the news has named a guide. On MIUI the first launch shows a float guide
 * before the game. install() registers a package together with a launcher activity. Each test
 * starts from a fresh app with the upgrade stamp set to the current time, so no upgrade offer
 * becomes the latest dialog. Downloads are read back through SettingsTest's helpers and run
 * through a real DownloadService against the stub.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.page.dialog.SelectDialog;
import cn.velnebex.aider.ttpao.service.DownloadService;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;
import cn.velnebex.aider.ttpao.webview.bridge.HostJsScope;

/**
 * J29: the news tab's game button (launch, choose among versions, download when none is
 * installed, the MIUI float guide) and its float how-to.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private MainApp app;

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        app = AppHost.started();
        // Without a fresh stamp, an upgrade offer could become the latest dialog that the tests
        // below cast.
        app.getPrefs().edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void gameButtonLaunchesTheGameOrOffersAChoiceOfTwo() throws Exception {
        install("com.example.skydash");
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.launch_btn).performClick();
        // With a single game, the click starts its Main activity directly and shows no dialog.
        assertEquals(new ComponentName("com.example.skydash", "com.example.skydash.Main"),
                shadowOf(app).getNextStartedActivity().getComponent());

        install("com.example.skydash.hd");
        // Announces a change in installed apps before the next click, which then sees two games.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("local.LOCAL_APP_ADD_REMOVE_ACTION"));
        AppHost.waitFor(() -> true);
        index.findViewById(R.id.launch_btn).performClick();
        SelectDialog choice = (SelectDialog) ShadowDialog.getLatestDialog();
        ListView rows = choice.findViewById(R.id.content_list);
        // The rows fill in asynchronously, so the test waits for both before reading row 1.
        AppHost.waitFor(() -> rows.getChildCount() == 2);
        // The row joins the package name, "v" and the versionName "1.4.2" from SettingsTest.game,
        // giving "com.example.skydash.hd" + "v" + "1.4.2".
        assertEquals("com.example.skydash.hdv1.4.2",
                ((TextView) rows.getChildAt(1).findViewById(R.id.game_name_text)).getText().toString());
        // Picking row 1 launches that package and dismisses the dialog.
        shadowOf(rows).performItemClick(1);
        assertEquals("com.example.skydash.hd", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(choice.isShowing());
    }

    @Test
    public void withNoGameTheButtonDownloadsItOnceTheNewsNamesItsGuide() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.launch_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttentionDialog); // no guide named yet

        View news = ((ViewFlipper) index.findViewById(R.id.content_flipper)).getChildAt(0);
        // Names guide 7 through the news web view; after this the button offers the download
        // instead of the attention dialog.
        HostJsScope.setAdId(((BrowserLayer) news.findViewWithTag("inner_browser_tag")).getWebView(), 7);
        index.findViewById(R.id.launch_btn).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_btn).performClick();
        // nextDownload keeps the last DownloadService start, which here is the game download.
        Intent download = SettingsTest.nextDownload(index);
        assertEquals(ApiStub.BASE_URL + "files/game-latest.apk", SettingsTest.url(download));
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideDetailPage.class.getName(), guide.getComponent().getClassName());
        // The guide page receives the id as a serializable long under newsId, so the expected
        // value is 7L and not 7.
        assertEquals(7L, guide.getSerializableExtra("newsId"));

        // Runs the service on the download intent. The stub serves a 4096-byte file, and the
        // service then starts the package installer on the saved path.
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1).get();
        Intent[] installer = new Intent[1];
        // A one-slot array lets the lambda hand back the activity, because captured locals must be
        // effectively final.
        AppHost.waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals(4096, new File(installer[0].getData().getPath()).length());
        service.onDestroy();
    }

    @Test
    public void onMiuiTheFirstEntryShowsTheFloatGuideAndTheHowToOpens() throws Exception {
        install("com.example.skydash");
        // Setting this system property makes the page treat the device as MIUI, so the first
        // launch shows the float guide.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V6");
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.launch_btn).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_btn).performClick();
        // Confirming the guide opens this app's details screen in system settings, addressed as
        // "package:" followed by the package name.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        index.findViewById(R.id.launch_btn).performClick(); // the guide is shown once
        assertEquals("com.example.skydash", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The float tab opens WebAppPage on the stub's float-guide page.
        index.findViewById(R.id.float_radio).performClick();
        WebAppPage howTo = AppHost.follow(index, WebAppPage.class);
        assertEquals(ApiStub.BASE_URL + "page/float-guide", SettingsTest.loaded(howTo));
    }

    private void install(String pkg) {
        // Adds the package, then a Main activity with a MAIN/LAUNCHER filter, so that a query for
        // launchable activities finds it.
        shadowOf(app.getPackageManager()).installPackage(SettingsTest.game(pkg));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }
}
