/*
 * Declares the five-table SQLite schema at version 3 and how an existing database reaches it. New
 * installs run onCreate; older files go through each upgrade step in order; a downgrade drops
 * every table and rebuilds them empty, which loses all stored rows.
 */
package cn.velnebex.aider.ttpao.io.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public final class DbHelper extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper; a different name opens a different database file.
     */
    public static String DB_NAME  = "gmcore.db";

    private static final String DB_SQL_ACL = "CREATE TABLE IF NOT EXISTS account_list ( "
            + "uid integer primary key, "
            + "sid text, "
            + "account_name text, "
            + "nick_name text, "
            + "bind_phone text, "
            + "head_icon_url text, "
            + "mood text, "
            + "follow_count int DEFAULT 0, "
            + "fans_count int DEFAULT 0, "
            + "coin int DEFAULT 0, "
            + "question_count int DEFAULT 0, "
            + "reply_count int DEFAULT 0, "
            + "gender int DEFAULT 0, "
            + "is_bind_sina int DEFAULT 0, "
            + "is_bind_qq int DEFAULT 0, "
            + "is_online int DEFAULT 0, "
            + "is_using int DEFAULT 0"
            + ")";

    private static final String DB_SQL_SEARCH_HISTORY = "CREATE TABLE IF NOT EXISTS search_history ( "
            + "id integer primary key, "
            + "type integer, "
            + "content text "
            + " ) ";

    private static final String DB_SQL_GAME_PKG = "CREATE TABLE IF NOT EXISTS gamepkg_list ( "
            + "_id integer primary key, "
            + "game_id integer, "
            + "game_name text, "
            + "is_float_circle_open integer DEFAULT 1, "
            + "category text, "
            + "last_text_ver text, "
            + "down_url text, "
            + "icon_url text, "
            + "size integer"
            + ")";

    /**
     * New rows get the current local time as last_launch_time when none is given.
     */
    private static final String DB_SQL_SEARCH_PKG = "CREATE TABLE IF NOT EXISTS pkg_name_list ( "
            + "_id integer primary key, "
            + "pkg_name text, "
            + "last_launch_time timestamp NOT NULL DEFAULT(datetime('now','localtime'))"
            + ")";

    private static final String DB_SQL_POST_TYPE = "CREATE TABLE IF NOT EXISTS post_type_list ( "
            + "_id integer primary key, "
            + "type_id integer, "
            + "type_name text, "
            + "is_need_permit integer "
            + ")";

    private Context context;

    public DbHelper(Context context) {
        // Version 3 is what decides between onCreate, onUpgrade and onDowngrade; a schema change
        // needs a higher number and a matching step in onUpgrade.
        super(context, DB_NAME, null, 3);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so running onCreate again from onDowngrade after the
        // drops is harmless.
        db.execSQL(DB_SQL_ACL);
        db.execSQL(DB_SQL_SEARCH_HISTORY);
        db.execSQL(DB_SQL_GAME_PKG);
        db.execSQL(DB_SQL_SEARCH_PKG);
        db.execSQL(DB_SQL_POST_TYPE);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS account_list");
        db.execSQL("DROP TABLE IF EXISTS search_history");
        db.execSQL("DROP TABLE IF EXISTS gamepkg_list");
        db.execSQL("DROP TABLE IF EXISTS pkg_name_list");
        db.execSQL("DROP TABLE IF EXISTS post_type_list");
        onCreate(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: a database at version 1 runs both steps in order, adding
        // icon_url first so the column list in step 3 exists.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE gamepkg_list ADD COLUMN icon_url text");
        }
        if (oldVersion < 3) {
            db.execSQL(DB_SQL_POST_TYPE);
            // The same column list is used on both sides of each copy, so values land in matching
            // columns.
            String GAME_PKG_COLUMNS = TextUtils.join(",",
                    new String[]{"_id",
                            "game_id", "game_name", "is_float_circle_open", "category",
                            "last_text_ver", "down_url", "icon_url", "size"});
            // rebuild gamepkg_list through a temporary backup table
            db.beginTransaction();
            try {
                // A temporary table lives only for this connection.
                db.execSQL("CREATE TEMPORARY TABLE gl_backup (" + GAME_PKG_COLUMNS + ");");
                db.execSQL("INSERT INTO gl_backup SELECT " + GAME_PKG_COLUMNS +  " FROM gamepkg_list;");
                db.execSQL("DROP TABLE gamepkg_list;");
                db.execSQL(DB_SQL_GAME_PKG);
                db.execSQL("INSERT INTO gamepkg_list SELECT " + GAME_PKG_COLUMNS + " FROM gl_backup;");
                db.execSQL("DROP TABLE gl_backup;");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Added without the NOT NULL default that onCreate uses, so rows from before the
            // upgrade hold NULL here until their launch time is updated.
            db.execSQL("ALTER TABLE pkg_name_list ADD COLUMN last_launch_time timestamp");
        }
    }
}
