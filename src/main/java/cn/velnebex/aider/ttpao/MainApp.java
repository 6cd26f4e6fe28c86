/*
 * Holds process-wide state for the app: a static instance set in onCreate, the logged-in user, a
 * lazily built DaoManager, preferences, and the current game's settings and post types. onCreate
 * prepares a working directory, preferences and the crash handler. It then runs a TaskRunner task
 * that opens the database, initialises page URLs and the JS bridge, schedules the keep-alive
 * service, restores the current user and calls syncGamePlatformInfo. That sync replaces the game,
 * package-name and post-type tables with server data, or reloads them from the database on
 * failure. Either way it ends with a local GAME_PKG_SYNC_END_ACTION broadcast.
 */
package cn.velnebex.aider.ttpao;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.crash.CrashHandler;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.db.DaoManager;
import cn.velnebex.aider.ttpao.io.db.DbHelper;
import cn.velnebex.aider.ttpao.io.db.dao.GamePkgDao;
import cn.velnebex.aider.ttpao.io.db.dao.PkgNameDao;
import cn.velnebex.aider.ttpao.io.db.dao.PostTypeDao;
import cn.velnebex.aider.ttpao.io.db.model.FloatSettings;
import cn.velnebex.aider.ttpao.io.db.model.PostType;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.PageUrls;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.AppPojo;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.io.remote.promise.request.GamePlatformRequest;
import cn.velnebex.aider.ttpao.service.CorePollService;
import cn.velnebex.aider.ttpao.service.KeepAliveService;
import cn.velnebex.aider.ttpao.util.AppInfo;
import cn.velnebex.aider.ttpao.util.TaskRunner;
import cn.velnebex.aider.ttpao.webview.bridge.JsBridge;
import cn.velnebex.aider.ttpao.window.FloatCircle;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MainApp extends Application {
    /**
     * Assigned in onCreate; getInstance returns null until then.
     */
    private static MainApp instance;
    private boolean appInFront;

    private int guideStep;

    /**
     * Null means logged out; set by setUser, restored from the account table by the startup task,
     * cleared by logout.
     */
    UserInfo user;

    DaoManager dataManager;

    private boolean floatCircleEnabled;
    private SharedPreferences prefs;

    /**
     * Refilled by a successful sync from the server's type map, or replaced on failure by the list
     * read from the post-type table.
     */
    private ArrayList<PostType> postTypeList;
    private FloatSettings gameInfo;
    /**
     * True from the start of syncGamePlatformInfo until its success or failure callback finishes.
     */
    private boolean gamePkgSyncing;
    private Class mainActivityClass;
    /**
     * Read from the app_game_id integer resource in onCreate; selects which game is requested from
     * the server and looked up in the game table.
     */
    private int gameId;

    public static MainApp getInstance() {
        return instance;
    }

    public final int getGameId() {
        return gameId;
    }

    public final void setUser(UserInfo user) {
        this.user = user;
    }

    public final void setMainActivityClass(Class mainActivityClass) {
        this.mainActivityClass = mainActivityClass;
    }

    public final void setFloatCircleEnabled(boolean floatCircleEnabled) {
        this.floatCircleEnabled = floatCircleEnabled;
    }

    /**
     * Guides are stored as bit flags in one int preference, and a guide is unseen while its bit is
     * clear. Example: stored 5 and type 2 gives 5 & 2 = 0, so it is unseen.
     */
    public final boolean isGuideUnseen(int type) {
        return (prefs.getInt("pref_all_guide_store",0) & type) == 0;
    }

    public final SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * ORs in the guide's bit so other flags stay set; continuing the example, marking type 2 on
     * stored 5 writes 7. commit writes synchronously.
     */
    public final void markGuideShown(int type) {
        int store = prefs.getInt("pref_all_guide_store",0);
        prefs.edit().putInt("pref_all_guide_store", store | type).commit();
    }

    public final void setAppInFront(boolean appInFront) {
        this.appInFront = appInFront;
    }

    public final void setGuideStep(int step){
        guideStep = step;
    }

    /**
     * Synchronized so that concurrent first calls build only one DaoManager; later calls return
     * the same object.
     */
    public final synchronized DaoManager getDataManager() {
        if(dataManager == null) {
            dataManager = new DaoManager(new DbHelper(instance));
        }
        return dataManager;
    }

    public final boolean isLoggedIn() {
        return user != null;
    }

    /**
     * Marks the stored account offline and not in use and drops its session id before clearing the
     * in-memory user, then tells local listeners that the login state changed. It reads the
     * dataManager field directly, so getDataManager must already have run, as the startup task in
     * onCreate does.
     */
    public final void logout() {
        UserInfo loggedOutUser = user;
        loggedOutUser.isOnline = 0;
        loggedOutUser.isUsing = 0;
        loggedOutUser.sid = null;
        dataManager.getAccountDao().updateUser(loggedOutUser);
        user = null;

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
    }

    public final UserInfo getCurrentUser() {
        return user;
    }

    public final Class getMainActivityClass() {
        return mainActivityClass;
    }


    public final FloatSettings getGameInfo() {
        return gameInfo;
    }

    public final ArrayList<PostType> getPostTypeList() {
        return postTypeList;
    }

    public final boolean isFloatCircleEnabled() {
        return floatCircleEnabled;
    }

    public final boolean isAppInFront() {
        return appInFront;
    }

    public final int getGuideStep(){
        return guideStep;
    }

    public final boolean isGamePkgSyncing() {
        return gamePkgSyncing;
    }

    // doubles single quotes so the value can be embedded in an SQL string literal; null gives ''
    private static String escapeSql(Object value) {
        return value == null ? "" : String.valueOf(value).replace("'", "''");
    }

    /**
     * Sets the syncing flag, then asks the server for this game's basic info, type map and package
     * names; the callback writes the results.
     */
    public final void syncGamePlatformInfo() {
        gamePkgSyncing = true;

        // Captured before the request is sent, so the stored last-sync time is when the request
        // began, not when it finished.
        final long time = System.currentTimeMillis();
        GamePlatformRequest req = new GamePlatformRequest();
        req.getParams().setGameId(gameId);
        req.getParams().setFillBasic(1);
        req.getParams().setTabVisible(0);
        req.getParams().setTypeVisible(1);
        req.send(new ResponseCallback<AppPojo>() {
            @Override
            public void onSuccess(BaseResponse data) {
                AppPojo value = (AppPojo) data;
                // save gamePkg info and pkgname info
                GamePkgDao gameDao = getDataManager().getGamePkgDao();
                PkgNameDao namedao = getDataManager().getPkgNameDao();
                PostTypeDao tagdao = getDataManager().getPostTypeDao();

                // Looked up before the table is cleared so that the user's float-circle choice
                // survives the refresh; a game stored for the first time starts with it on (1).
                FloatSettings old = gameDao.findByGameId(gameId);

                FloatSettings gp = new FloatSettings();
                gp.setSize(value.fileSize);
                gp.setCategory(value.appCate);
                gp.setDownUrl(value.downUrl);
                gp.setIconUrl(value.iconUrl);
                gp.setLastTextVer(value.versionName);
                gp.setGameId(value.id);
                gp.setGameName(value.appName);
                if(old != null){
                    gp.setFloatCircleOpen(old.getFloatCircleOpen()); // keep the previous float circle setting
                }else{
                    gp.setFloatCircleOpen(1);
                }


                // The table is emptied and refilled with one row built as INSERT ... SELECT of
                // literals. Text fields pass through escapeSql, so a name like O'Neil is written
                // as O''Neil inside the quotes.
                gameDao.deleteAll();
                String gameSql = "INSERT INTO 'gamepkg_list' SELECT NULL AS '_id' , '" + gp.getGameId()
                        + "' AS 'game_id' , '" + escapeSql(gp.getGameName()) + "' AS 'game_name' , '"
                        + gp.getFloatCircleOpen() + "' AS 'is_float_circle_open' , '" + escapeSql(gp.getCategory())
                        + "' AS 'category' , '" + escapeSql(gp.getLastTextVer()) + "' AS 'last_text_ver' , '"
                        + escapeSql(gp.getDownUrl()) + "' AS 'down_url' , '" + escapeSql(gp.getIconUrl())
                        + "' AS 'icon_url' , '" + gp.getSize() + "' AS 'size'";
                if(!TextUtils.isEmpty(gameSql)){
                    try{
                        gameDao.getDatabase().execSQL(gameSql);
                    }catch (Exception e){
                        // hide failure
                    }
                }
                // gameInfo takes the new values even when the insert above threw.
                gameInfo = gp;

                // Launch times are read before the table is cleared and carried over by package
                // name; names new in this sync get an empty launch time.
                Map<String, String> preApps = getDataManager().getPkgNameDao().getLaunchTimeMap();
                String sql = "";
                boolean isFirst = true;
                // Builds one statement: the first name gives INSERT ... SELECT with column
                // aliases, and each later name appends UNION SELECT. UNION drops identical rows,
                // so a name listed twice is stored once. With names a and b the result is INSERT
                // ... SELECT NULL,'a',... UNION SELECT NULL,'b',.... An empty list leaves sql
                // empty, and only the delete runs.
                for (String name : value.pkgNameList) {
                    String launchTime = preApps.get(name);
                    if (launchTime == null) {
                        launchTime = "";
                    }
                    if (isFirst) {
                        sql = sql + "INSERT INTO 'pkg_name_list' SELECT NULL AS '_id' , '" + escapeSql(name)
                                + "' AS 'pkg_name' , '" + escapeSql(launchTime) + "' AS 'last_launch_time'";
                    } else {
                        sql = sql + " UNION SELECT NULL , '" + escapeSql(name) + "' , '" + escapeSql(launchTime) + "'";
                    }
                    isFirst = false;
                }
                // One transaction, so a failed insert leaves the names of the last sync in place.
                namedao.getDatabase().beginTransaction();
                try{
                    namedao.deleteAll();
                    if (!TextUtils.isEmpty(sql)) {
                        namedao.getDatabase().execSQL(sql);
                    }
                    namedao.getDatabase().setTransactionSuccessful();
                }catch (Exception e){
                    // hide failure
                }finally{
                    namedao.getDatabase().endTransaction();
                }

                // The in-memory list is cleared and rebuilt alongside the table. Each map value
                // holds the type id at index 0 and the need-permit flag at index 1.
                postTypeList.clear();
                String tagsql = "";
                isFirst = true;
                for (Map.Entry<String, Integer[]> ent : value.typeMap.entrySet()) {
                    PostType tag = new PostType();
                    tag.setName(ent.getKey());
                    tag.setTypeId(ent.getValue()[0]);
                    tag.setNeedPermit(ent.getValue()[1]);
                    if (isFirst) {
                        tagsql += "INSERT INTO 'post_type_list' SELECT NULL AS '_id' , '" + tag.getTypeId()
                                + "' AS 'type_id' , '" + escapeSql(tag.getName()) + "' AS 'type_name' , '"
                                + tag.getNeedPermit() + "' AS 'is_need_permit'";
                    } else {
                        tagsql += " UNION SELECT NULL , '" + tag.getTypeId() + "' , '" + escapeSql(tag.getName())
                                + "' , '" + tag.getNeedPermit() + "'";
                    }
                    postTypeList.add(tag);
                    isFirst = false;
                }
                tagdao.deleteAll();
                if (!TextUtils.isEmpty(tagsql)) {
                    try{
                        tagdao.getDatabase().execSQL(tagsql);
                    }catch (Exception e){
                        // hide failure
                    }
                }

                // The flag is cleared and the end broadcast is sent only after all three tables
                // and the sync time are written.
                prefs.edit().putLong("pref_last_upgame_time", time).commit();

                gamePkgSyncing = false;
                
                LocalBroadcastManager.getInstance(MainApp.this)
                        .sendBroadcast(new Intent("local.GAME_PKG_SYNC_END_ACTION"));
            }

            @Override
            public void onFailure(Exception e) {
                // Falls back to whatever the game and post-type tables hold from an earlier sync.
                gameInfo = getDataManager().getGamePkgDao().findByGameId(gameId);
                postTypeList = getDataManager().getPostTypeDao().queryAll();

                gamePkgSyncing = false;

                // Listeners get the same end broadcast as on success, so the broadcast alone does
                // not tell them the outcome.
                LocalBroadcastManager.getInstance(MainApp.this)
                        .sendBroadcast(new Intent("local.GAME_PKG_SYNC_END_ACTION"));
                ErrorLog.logError("get GamePlatformInfo server error:" + e.getMessage());
            }
        });
    }

    @Override
    public void onCreate() {
        // A repeated onCreate in the same process returns before any setup, so the directory,
        // preferences, crash handler and startup task are set up once.
        if(instance != null){
            return;
        }
        super.onCreate();

        // The working directory sits beside the app's files directory under the name .dir. Which
        // FileUtils routine prepares it depends on whether external storage is mounted.
        String dirpath = getFilesDir().getParent() + File.separator + ".dir";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            FileUtils.initDirOnExternalStorage(dirpath);
        } else {
            FileUtils.initDirInternal(dirpath);
        }
        MobclickAgent.setDebugMode(false);
        // Must be set before the startup task runs, because getDataManager passes instance to
        // DbHelper.
        instance = this;
        prefs = getSharedPreferences("TTPaoApp", Context.MODE_PRIVATE);
        postTypeList = new ArrayList<PostType>();
        gameId = getResources().getInteger(R.integer.app_game_id);

        CrashHandler.getInstance().init(getApplicationContext());

        // Database and sync work runs on TaskRunner instead of in onCreate. getDataManager is
        // called first, so the later direct use of the dataManager field finds it built.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                getDataManager().getDbHelper().getReadableDatabase();

                PageUrls.init(getApplicationContext());
                JsBridge.init();

                KeepAliveService.registerService(CorePollService.class);
                KeepAliveService.scheduleAlarm(true,MainApp.this);

                // A user set through setUser before this task runs is kept; otherwise the stored
                // current user is loaded.
                if (user == null){
                    user = dataManager.getAccountDao().queryCurrentUser();
                }
                syncGamePlatformInfo();
            }
        });

        registerReceiver(new WifiStateReceiver(), new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Returns true at the first stored package name that is installed; an empty table gives false.
     */
    public final boolean hasAnyPkgInstalled() {
        for (String pkgname : getDataManager().getPkgNameDao().getPkgNames()) {
            if(AppInfo.isInstalled(this,pkgname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the stored order and returns only the installed names, or an empty list when none are
     * installed.
     */
    public final ArrayList<String> getInstalledPkgNames() {
        ArrayList<String> src = getDataManager().getPkgNameDao().getPkgNames();
        ArrayList<String> result = new ArrayList<String>();

        for (String pkgname : src) {
            if(AppInfo.isInstalled(this,pkgname)) {
                result.add(pkgname);
            }
        }
        return result;
    }

    /**
     * Shows a short toast when Wi-Fi is switched on or off, but only while the float circle is
     * showing. The -1 default covers a missing state extra, and the enabling, disabling and
     * unknown states show nothing.
     */
    final class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!FloatCircle.isShowing()) {
                return;
            }

            int stateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            if (stateExtra != -1) {
                switch (stateExtra) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        Toast.makeText(MainApp.this, getString(R.string.app_wifi_opened), Toast.LENGTH_SHORT).show();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Toast.makeText(MainApp.this, getString(R.string.app_wifi_closed), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
