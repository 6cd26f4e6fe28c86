/*
 * Shared base for the table DAOs: each keeps the DbHelper it was built with and asks it for the
 * database on every operation.
 */
package cn.velnebex.aider.ttpao.io.db.dao;

import android.database.sqlite.SQLiteDatabase;

import cn.velnebex.aider.ttpao.io.db.DbHelper;

/**
 * Base of the DAOs: holds the shared helper and hands out its database.
 */
public abstract class DaoBase {

    private final DbHelper dbHelper;

    public DaoBase(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public final DbHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * The writable database; the helper opens it once and keeps it open.
     */
    public final SQLiteDatabase getDatabase() {
        // Called by every DAO method instead of being cached, so a DAO holds no database of its
        // own.
        return dbHelper.getWritableDatabase();
    }
}
