/*
 * Tests the DAOs directly on a DbHelper database under a plain Application, so MainApp and its
 * start-up sync never run. Each test gets a new helper and DaoManager, works through DAO calls and
 * raw SQL on the same SQLiteDatabase, and closes the helper afterwards.
 */
package cn.velnebex.aider.ttpao.io.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import cn.velnebex.aider.ttpao.io.db.model.FloatSettings;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SearchHistory;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.util.DensityUtil;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the DAOs keep on DbHelper's real schema.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoRulesTest {

    private DbHelper helper;
    private DaoManager dao;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Creates a new helper for each test, opened on the test's application context.
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        dao = new DaoManager(helper);
        db = dao.getDatabase();
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /**
     * Every user built here is online and in use, the state a login leaves.
     */
    private static UserInfo user(int uid, String sid) {
        UserInfo user = new UserInfo();
        user.uid = uid;
        user.sid = sid;
        user.nickName = "nick" + uid;
        user.isOnline = 1;
        user.isUsing = 1;
        return user;
    }

    @Test
    public void lastSavedUserIsCurrentUntilLogout() {
        dao.getAccountDao().saveCurrentUser(user(1, "s1"));
        // Two saves in a row; the second user should replace the first as current.
        dao.getAccountDao().saveCurrentUser(user(2, "s2"));

        UserInfo current = dao.getAccountDao().queryCurrentUser();
        assertEquals(2, current.uid);
        assertEquals("s2", current.sid);
        assertEquals("nick2", current.nickName);

        // what MainApp.logout writes
        current.isOnline = 0;
        current.isUsing = 0;
        current.sid = null;
        dao.getAccountDao().updateUser(current);
        // With its only online row cleared, no user is current.
        assertNull(dao.getAccountDao().queryCurrentUser());

        // logging in again as user 1 makes that row current once more
        dao.getAccountDao().saveCurrentUser(user(1, "s3"));
        // This has the same uid as the first save but a new sid, and it reads back as the current
        // user.
        assertEquals("s3", dao.getAccountDao().queryCurrentUser().sid);
    }

    @Test
    public void launchTimeIsKeptPerPackage() {
        // No launch time is given, so both rows take the column default.
        db.execSQL("INSERT INTO pkg_name_list (pkg_name) VALUES (?)", new Object[]{"com.game.a"});
        db.execSQL("INSERT INTO pkg_name_list (pkg_name) VALUES (?)", new Object[]{"com.game.b"});
        // The default for com.game.b serves as the reference format for the written time.
        String defaultTime = dao.getPkgNameDao().getLaunchTimeMap().get("com.game.b");

        String now = DensityUtil.getCurrentTime();
        dao.getPkgNameDao().updateLaunchTime("com.game.a", now);

        Map<String, String> times = dao.getPkgNameDao().getLaunchTimeMap();
        assertEquals(now, times.get("com.game.a"));
        // the written time has the form of the column's datetime('now','localtime') default
        assertEquals(defaultTime.length(), now.length());
        // The pattern is a four-digit year, then two-digit month, day, hour, minute and second,
        // with one space between date and time.
        assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(dao.getPkgNameDao().contains("com.game.a"));
        // A name that was never inserted is not contained.
        assertFalse(dao.getPkgNameDao().contains("com.other"));
    }

    @Test
    public void floatFlagIsSavedInTheGameRow() {
        // A raw insert with the flag at 1, so the test does not depend on the DAO's own write
        // path.
        db.execSQL("INSERT INTO gamepkg_list (game_id, game_name, is_float_circle_open) VALUES (?, ?, 1)",
                new Object[]{7, "Game"});
        FloatSettings settings = dao.getGamePkgDao().findByGameId(7);
        assertEquals(1, settings.getFloatCircleOpen());

        settings.setFloatCircleOpen(0);
        dao.getGamePkgDao().save(settings);

        assertEquals(0, dao.getGamePkgDao().findByGameId(7).getFloatCircleOpen());
        // save changes the flag and leaves the other columns as they were.
        assertEquals("Game", dao.getGamePkgDao().findByGameId(7).getGameName());
        // An id with no row gives null rather than an empty object.
        assertNull(dao.getGamePkgDao().findByGameId(8));
    }

    @Test
    public void searchIsFoundByTypeAndContent() {
        assertTrue(dao.getSearchDao().getAll().isEmpty());
        dao.getSearchDao().insert(new SearchHistory(1, "dragon"));

        assertTrue(dao.getSearchDao().exists(1, "dragon"));
        // The type must match as well as the content.
        assertFalse(dao.getSearchDao().exists(2, "dragon"));
        // Content is compared whole, so a prefix is not a match.
        assertFalse(dao.getSearchDao().exists(1, "drag"));
        ArrayList<SearchHistory> all = dao.getSearchDao().getAll();
        assertEquals(1, all.size());
        assertEquals(1, all.get(0).type);
        assertEquals("dragon", all.get(0).title);
    }
}
