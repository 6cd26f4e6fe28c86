/*
 * Stores and lists past searches in table search_history, with type and title in the type and
 * content columns. insert does not check for duplicates, so a caller that wants each search stored
 * once calls exists first with the same type and text.
 */
package cn.velnebex.aider.ttpao.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import cn.velnebex.aider.ttpao.io.db.DbHelper;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SearchHistory;

import java.util.ArrayList;

/**
 * Table search_history: past searches, their title kept in column content.
 */
public final class SearchDao extends DaoBase {

    public SearchDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public final boolean exists(int type, String content) {
        // Both arguments are bound as strings, so type is passed as its decimal text.
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM search_history WHERE type = ? AND content = ? LIMIT 1",
                new String[]{String.valueOf(type), content});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public final void insert(SearchHistory history) {
        ContentValues values = new ContentValues();
        values.put("type", history.type);
        values.put("content", history.title);
        // insert reports a failure through its return value (-1) instead of an exception, and that
        // value is dropped here.
        getDatabase().insert("search_history", null, values);
    }

    /**
     * Every stored search, newest first; empty when there is none.
     */
    public final ArrayList<SearchHistory> getAll() {
        ArrayList<SearchHistory> list = new ArrayList<SearchHistory>();
        Cursor cursor = getDatabase().rawQuery("SELECT type, content FROM search_history ORDER BY id DESC", null);
        try {
            while (cursor.moveToNext()) {
                // Column 1 holds the title, matching what insert wrote into content.
                list.add(new SearchHistory(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
