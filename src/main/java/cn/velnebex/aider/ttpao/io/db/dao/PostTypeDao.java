/*
 * Reads post types from table post_type_list as PostType objects and can clear the table; rows are
 * mapped by column position.
 */
package cn.velnebex.aider.ttpao.io.db.dao;

import android.database.Cursor;

import cn.velnebex.aider.ttpao.io.db.DbHelper;
import cn.velnebex.aider.ttpao.io.db.model.PostType;

import java.util.ArrayList;

/**
 * Table post_type_list: the post types of the game's forum.
 */
public final class PostTypeDao extends DaoBase {

    public PostTypeDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    public final void deleteAll() {
        getDatabase().delete("post_type_list", null, null);
    }

    /**
     * Every stored type in row order; empty when there is none.
     */
    public final ArrayList<PostType> queryAll() {
        ArrayList<PostType> list = new ArrayList<PostType>();
        // ORDER BY _id makes the list follow the table's stored order instead of leaving the order
        // to SQLite.
        Cursor cursor = getDatabase().rawQuery("SELECT type_id, type_name, is_need_permit FROM post_type_list ORDER BY _id", null);
        try {
            while (cursor.moveToNext()) {
                PostType type = new PostType();
                type.setTypeId(cursor.getInt(0));
                type.setName(cursor.getString(1));
                // The flag is copied as the stored integer; PostType treats any non-zero value as
                // needing a permission.
                type.setNeedPermit(cursor.getInt(2));
                list.add(type);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
