/*
 * Checks the game platform sync against ApiStub's shared store. Each test starts the app, changes
 * the server's game or the local tables, runs a sync and waits for its end broadcast before
 * reading the tables and MainApp's cached values. The store outlives each test, so the @After
 * method puts the seeded id and package list back before endProcess.
 */
package cn.velnebex.aider.ttpao.io;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.io.db.DaoManager;
import cn.velnebex.aider.ttpao.io.db.model.FloatSettings;
import cn.velnebex.aider.ttpao.io.db.model.PostType;
import cn.velnebex.aider.ttpao.page.IndexPage;

/**
 * J04: the game platform sync at start and from IndexPage, and the rules it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static JSONArray seedPkgNames;

    @BeforeClass
    public static void server() {
        ApiStub.start();
        // Read once, before any test changes the list, so that end can restore it.
        seedPkgNames = ApiStub.store().game.optJSONArray("pkgNameList");
    }

    @After
    public void end() throws Exception {
        ApiStub.store().game.put("id", 1).put("pkgNameList", seedPkgNames);
        AppHost.endProcess();
    }

    @Test
    public void startStoresTheGameAndIndexPageSyncsAgainLater() throws Exception {
        MainApp app = AppHost.started();
        DaoManager dao = app.getDataManager();
        // The values below are ApiStub's seeded game 1, as the start-up sync stored them.
        FloatSettings game = dao.getGamePkgDao().findByGameId(1);
        assertEquals("Sky Dash", game.getGameName());
        assertEquals(1, game.getFloatCircleOpen());
        assertEquals("Sky Dash", app.getGameInfo().getGameName());
        assertEquals("[com.example.skydash, com.example.skydash.hd]",
                new TreeSet<String>(dao.getPkgNameDao().getPkgNames()).toString());
        // types sorts by name, so the order the rows came back in does not matter.
        assertEquals("{Chat=5, Official=4, Screenshots=3, Tips=2}", types(dao.getPostTypeDao().queryAll()));
        // The app's cached list holds the same name and id pairs as the table.
        assertEquals(types(dao.getPostTypeDao().queryAll()), types(app.getPostTypeList()));

        // More than two minutes after the last sync, the home screen syncs again and says so (the
        // upgrade check, not tested here, is held off).
        long now = System.currentTimeMillis();
        // 121000 ms is two minutes and one second, just past the two-minute mark.
        app.getPrefs().edit().putLong("pref_last_upgame_time", now - 121000)
                .putLong("pref_last_update_time", now).commit();
        long before = platformRequests();
        // Building IndexPage alone triggers the sync, which shows as exactly one more platform
        // request.
        syncAndWait(app, () -> Robolectric.buildActivity(IndexPage.class).setup());
        assertEquals(before + 1, platformRequests());
    }

    @Test
    public void syncKeepsTheFloatFlagAndLaunchTimesOfNamesThatStay() throws Exception {
        MainApp app = AppHost.started();
        DaoManager dao = app.getDataManager();
        turnFloatOff(dao);
        // Sets a launch time on a name the server keeps, to see that time survive the sync.
        dao.getPkgNameDao().updateLaunchTime("com.example.skydash", "2014-09-01 10:00:00");
        // The server now drops com.example.skydash.hd and adds com.example.lite.
        ApiStub.store().game.put("pkgNameList",
                new JSONArray(Arrays.asList("com.example.skydash", "com.example.lite")));

        syncAndWait(app, app::syncGamePlatformInfo);

        assertEquals(0, dao.getGamePkgDao().findByGameId(1).getFloatCircleOpen());
        assertEquals(0, app.getGameInfo().getFloatCircleOpen());
        // The dropped name is gone, the kept name holds its time, and the new name has an empty
        // time.
        assertEquals("{com.example.lite=, com.example.skydash=2014-09-01 10:00:00}",
                new TreeMap<String, String>(dao.getPkgNameDao().getLaunchTimeMap()).toString());
    }

    @Test
    public void failedSyncFallsBackToTheStoredRows() throws Exception {
        MainApp app = AppHost.started();
        DaoManager dao = app.getDataManager();
        turnFloatOff(dao);
        // Removing Official locally makes the fallback visible, because only the stored rows can
        // lack it.
        dao.getDatabase().execSQL("DELETE FROM post_type_list WHERE type_name = ?", new Object[]{"Official"});
        ApiStub.store().game.put("id", 99); // the server no longer knows game 1

        syncAndWait(app, app::syncGamePlatformInfo);

        // The flag 0 comes from the stored row, which turnFloatOff set before the sync.
        assertEquals(0, app.getGameInfo().getFloatCircleOpen());
        assertEquals("{Chat=5, Screenshots=3, Tips=2}", types(app.getPostTypeList()));
    }

    private static void turnFloatOff(DaoManager dao) {
        FloatSettings game = dao.getGamePkgDao().findByGameId(1);
        game.setFloatCircleOpen(0);
        dao.getGamePkgDao().save(game);
    }

    /** Runs start and waits for the sync's end broadcast, sent whether it succeeds or fails. */
    private static void syncAndWait(MainApp app, Runnable start) throws Exception {
        boolean[] ended = new boolean[1];
        // The receiver is registered before start runs, so an end broadcast sent at once is not
        // missed; it goes away with the LocalBroadcastManager instance when endProcess clears it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The start-up sync's broadcast may still be on its way; it arrives while this
                // sync runs and is not counted.
                ended[0] |= !app.isGamePkgSyncing();
            }
        }, new IntentFilter("local.GAME_PKG_SYNC_END_ACTION"));
        start.run();
        // The receiver sets the flag on the main looper, which waitFor keeps running.
        AppHost.waitFor(() -> ended[0]);
    }

    private static long platformRequests() {
        // Counts recorded requests by prefix, so any path or query after /api/game/platform also
        // counts.
        return ApiStub.requests().stream().filter(r -> r.startsWith("POST /api/game/platform")).count();
    }

    private static String types(List<PostType> types) {
        Map<String, Integer> byName = new TreeMap<String, Integer>();
        // If two rows share a name, the later id wins in the map.
        types.forEach(type -> byName.put(type.getName(), type.getTypeId()));
        return byName.toString();
    }
}
