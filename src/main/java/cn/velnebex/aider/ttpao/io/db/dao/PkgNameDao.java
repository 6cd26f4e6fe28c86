/*
 * Reads and updates table pkg_name_list, which pairs the game's package names with a last launch
 * time string. getPkgNames and contains answer whether a package belongs to the game, and
 * getLaunchTimeMap returns all the times at once. updateLaunchTime refreshes one time; only
 * existing rows are ever changed, and nothing here adds rows.
 */
package cn.velnebex.aider.ttpao.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import cn.velnebex.aider.ttpao.io.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Table pkg_name_list: the game's package names and when each was last seen in front.
 */
public final class PkgNameDao extends DaoBase {

    public PkgNameDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Package name to last launch time; a time may be null on databases upgraded from version 2.
     */
    public final Map<String, String> getLaunchTimeMap() {
        Map<String, String> map = new HashMap<String, String>();
        Cursor cursor = getDatabase().rawQuery("SELECT pkg_name, last_launch_time FROM pkg_name_list", null);
        try {
            while (cursor.moveToNext()) {
                // If a package name is stored twice, the map keeps the time of the row read last.
                map.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    public final void deleteAll() {
        getDatabase().delete("pkg_name_list", null, null);
    }

    public final ArrayList<String> getPkgNames() {
        ArrayList<String> names = new ArrayList<String>();
        Cursor cursor = getDatabase().rawQuery("SELECT pkg_name FROM pkg_name_list", null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    public final boolean contains(String pkgName) {
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM pkg_name_list WHERE pkg_name = ? LIMIT 1",
                new String[]{pkgName});
        try {
            // moveToFirst is true only when the query found a row, which gives the membership
            // answer.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the last launch time of the package, in the form "yyyy-MM-dd HH:mm:ss".
     */
    public final void updateLaunchTime(String pkgName, String time) {
        ContentValues values = new ContentValues();
        values.put("last_launch_time", time);
        // Changes nothing when the package has no row.
        getDatabase().update("pkg_name_list", values, "pkg_name = ?", new String[]{pkgName});
    }
}
