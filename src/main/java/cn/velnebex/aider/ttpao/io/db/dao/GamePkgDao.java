/*
 * Reads and writes table gamepkg_list, one row per game id, and maps a row to FloatSettings.
 * findByGameId builds the full object, while save writes back only is_float_circle_open, so
 * changes to other fields of settings are not stored here. deleteAll clears every row.
 */
package cn.velnebex.aider.ttpao.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import cn.velnebex.aider.ttpao.io.db.DbHelper;
import cn.velnebex.aider.ttpao.io.db.model.FloatSettings;

/**
 * Table gamepkg_list: the game's platform info and its float circle choice.
 */
public final class GamePkgDao extends DaoBase {

    public GamePkgDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * The row of the game, or null when there is none.
     */
    public final FloatSettings findByGameId(int gameId) {
        Cursor cursor = getDatabase().rawQuery("SELECT game_id, game_name, is_float_circle_open, category, "
                + "last_text_ver, down_url, icon_url, size FROM gamepkg_list WHERE game_id = ? LIMIT 1",
                new String[]{String.valueOf(gameId)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FloatSettings settings = new FloatSettings();
            // The indexes follow the column order of the SELECT; a new column means shifting them.
            settings.setGameId(cursor.getInt(0));
            settings.setGameName(cursor.getString(1));
            settings.setFloatCircleOpen(cursor.getInt(2));
            settings.setCategory(cursor.getString(3));
            settings.setLastTextVer(cursor.getString(4));
            settings.setDownUrl(cursor.getString(5));
            settings.setIconUrl(cursor.getString(6));
            settings.setSize(cursor.getInt(7));
            return settings;
        } finally {
            cursor.close();
        }
    }

    public final void deleteAll() {
        getDatabase().delete("gamepkg_list", null, null);
    }

    /**
     * Stores the float circle choice in the row of settings' game.
     */
    public final void save(FloatSettings settings) {
        ContentValues values = new ContentValues();
        values.put("is_float_circle_open", settings.getFloatCircleOpen());
        // Updates an existing row only; when the game has no row, nothing is stored and the choice
        // is lost.
        getDatabase().update("gamepkg_list", values, "game_id = ?",
                new String[]{String.valueOf(settings.getGameId())});
    }
}
