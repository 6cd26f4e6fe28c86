/*
 * Drives the launcher activity, SplashPage, through its side jobs against a stub API server: it
 * installs the home-screen shortcut once per build date unless the launcher already holds one, and
 * it fetches a splash image that later launches show. The server starts once for the class, so its
 * request log builds up across tests, and the app process is ended after each test. Each test
 * starts the app with AppHost.started, seeds or reads its preferences, runs launch() until the
 * page is finishing, and then checks broadcasts, stored files, the image view or the server's
 * requests.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;

/**
 * The launcher's side jobs: the home-screen shortcut (J02) and the server's splash image (J03).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * One hour in milliseconds, 3,600,000, used to offset the stored splash times from now.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * The server is started once and shared, so its request log spans every test; splashRequests
     * is compared before and after a launch, never as an absolute count.
     */
    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @After
    public void end() throws Exception {
        // Each test starts the app itself with AppHost.started, and this ends it after the test.
        AppHost.endProcess();
    }

    @Test
    public void launchAddsTheShortcutOncePerBuild() throws Exception {
        MainApp app = AppHost.started();
        launch();
        List<Intent> sent = shortcutRequests();
        // The shadow application keeps every broadcast since the app started, so the first launch
        // must have sent exactly one install-shortcut broadcast.
        assertEquals(1, sent.size());
        assertEquals(app.getString(R.string.app_name), sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the launcher activity itself.
        assertEquals(SplashPage.class.getName(), target.getComponent().getClassName());

        launch();
        // The list is cumulative, so a count still at 1 means the second launch sent nothing.
        assertEquals(1, shortcutRequests().size());
        // A stored build date of 1 no longer matches this build, so the next launch adds the
        // shortcut again and the count goes from 1 to 2.
        app.getPrefs().edit().putLong("pref_build_date", 1L).commit(); // stored by a build of another date
        launch();
        assertEquals(2, shortcutRequests().size());
    }

    @Test
    public void launchAddsNoShortcutTheLauncherAlreadyHolds() throws Exception {
        AppHost.started();
        // The provider is registered under the launcher's settings authority; its query returns a
        // row when the selection argument is the app's name, so the app finds its shortcut already
        // there and broadcasts none.
        Robolectric.buildContentProvider(LauncherWithShortcut.class).create("com.android.launcher3.settings");
        launch();
        assertTrue(shortcutRequests().isEmpty());
    }

    @Test
    public void launchFetchesTheSplashImageThatLaterLaunchesShow() throws Exception {
        MainApp app = AppHost.started();
        SharedPreferences prefs = app.getPrefs();
        // Nothing is stored yet, so the first launch shows no bitmap; the image is fetched in the
        // background, and the test waits until its path is saved.
        assertFalse(shown(launch()) instanceof BitmapDrawable);
        AppHost.waitFor(() -> prefs.contains("pref_splash_image_path"));
        File stored = new File(prefs.getString("pref_splash_image_path", null));
        byte[] bytes = Files.readAllBytes(stored.toPath());
        assertArrayEquals(ApiStub.store().file("splash-2.png"), bytes);

        // The second launch reads the stored file and shows it.
        Bitmap image = ((BitmapDrawable) shown(launch())).getBitmap();
        Bitmap file = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int seen = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        int meant = file.getPixel(file.getWidth() / 2, file.getHeight() / 2);
        // Each colour channel of the centre pixel may differ by up to 8, so a meant red of 200
        // passes for any seen value from 192 to 208.
        assertEquals(Color.red(meant), Color.red(seen), 8);
        assertEquals(Color.green(meant), Color.green(seen), 8);
        assertEquals(Color.blue(meant), Color.blue(seen), 8);
    }

    @Test
    public void storedSplashShowsFromItsEffectTimeAndIsDroppedAtItsInvalidTime() throws Exception {
        MainApp app = AppHost.started();
        File image = new File(app.getFilesDir(), "splash_7");
        // A splash image as a fetch would leave it, written under the files dir.
        Files.write(image.toPath(), ApiStub.store().file("splash-2.png"));
        long now = System.currentTimeMillis();
        // A last request time of now keeps the launch from asking for a new splash under the
        // interval rule, so the seeded entry is the only one in play.
        SharedPreferences.Editor edit = app.getPrefs().edit().putLong("pref_last_request_time", now)
                .putString("pref_splash_image_path", image.getPath());
        // The window opens an hour from now, so this launch must not show the image yet and must
        // keep its path.
        edit.putLong("pref_splash_effect_time", now + HOUR).putLong("pref_splash_invalid_time", now + 2 * HOUR).commit();
        assertFalse(shown(launch()) instanceof BitmapDrawable);
        assertEquals(image.getPath(), app.getPrefs().getString("pref_splash_image_path", null));

        // The window closed an hour ago, so the launch shows nothing and removes the stored path.
        edit.putLong("pref_splash_effect_time", now - 2 * HOUR).putLong("pref_splash_invalid_time", now - HOUR).commit();
        assertFalse(shown(launch()) instanceof BitmapDrawable);
        assertFalse(app.getPrefs().contains("pref_splash_image_path"));
    }

    @Test
    public void splashIsAskedForOnlyOnceTheIntervalHasPassed() throws Exception {
        MainApp app = AppHost.started();
        // With an interval of 24 hours, a last request 23 hours ago must send nothing, and one 25
        // hours ago must send one request.
        long hours = app.getResources().getInteger(R.integer.splash_request_interval);
        long now = System.currentTimeMillis();
        // The stored version 2 is expected back as the request's localVersion form field.
        app.getPrefs().edit().putInt("pref_splash_version", 2)
                .putLong("pref_last_request_time", now - (hours - 1) * HOUR).commit();
        int before = splashRequests();
        launch();
        assertEquals(before, splashRequests());

        app.getPrefs().edit().putLong("pref_last_request_time", now - (hours + 1) * HOUR).commit();
        launch();
        // The request is made in the background; the last request time reaching now shows it has
        // finished before the count is read.
        AppHost.waitFor(() -> app.getPrefs().getLong("pref_last_request_time", 0) >= now);
        assertEquals(before + 1, splashRequests());
        assertEquals("2", ApiStub.lastForm("app/splash").get("localVersion"));
    }

    /** Starts the launcher activity and runs it until it has handed on to the next page. */
    private static SplashPage launch() throws Exception {
        // setup() creates, starts and resumes the activity; the page then hands on by itself, so
        // the test waits until it is finishing.
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        AppHost.waitFor(splash::isFinishing);
        return splash;
    }

    private static Drawable shown(SplashPage splash) {
        return ((ImageView) splash.findViewById(R.id.splash_image)).getDrawable();
    }

    private static List<Intent> shortcutRequests() {
        List<Intent> found = new ArrayList<Intent>();
        // Every broadcast the application has sent since it started, filtered down to the
        // launcher's install-shortcut action.
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                found.add(sent);
            }
        }
        return found;
    }

    private static int splashRequests() {
        int count = 0;
        for (String request : ApiStub.requests()) {
            // Only POST requests to the splash endpoint count, matched by the start of the stub's
            // request line.
            count += request.startsWith("POST /api/app/splash") ? 1 : 0;
        }
        return count;
    }

    /** A launcher whose favorites hold the app's shortcut. */
    public static class LauncherWithShortcut extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection and gets one row, the selection argument
            // itself, only when that argument equals the app's name; otherwise it is empty. args
            // must be non-null with at least one element.
            MatrixCursor favorites = new MatrixCursor(projection);
            if (getContext().getString(R.string.app_name).equals(args[0])) {
                favorites.addRow(new Object[] {args[0]});
            }
            return favorites;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
