/*
 * Keeps the accounts that logged in on this device in table account_list and marks one of them as
 * current through the is_using column. saveCurrentUser is the write path that keeps that flag on a
 * single row. updateUser only rewrites a row that already exists, and queryCurrentUser reads the
 * flagged row back into a UserInfo. All three go through toValues, which maps every field except
 * uid, since uid is the row key in each where clause.
 */
package cn.velnebex.aider.ttpao.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.velnebex.aider.ttpao.io.db.DbHelper;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;

/**
 * Table account_list: the accounts that logged in here; the row with is_using = 1 is the current
 * user.
 */
public final class AccountDao extends DaoBase {

    public AccountDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Writes the user's fields to the row of its uid.
     */
    public final void updateUser(UserInfo user) {
        // Changes nothing when no row has this uid; is_using is written from user as it stands,
        // without clearing it on the other rows.
        getDatabase().update("account_list", toValues(user), "uid = ?",
                new String[]{String.valueOf(user.uid)});
    }

    /**
     * Stores the user (updating its row or adding one) and clears is_using on every other row, in
     * one transaction. The caller sets user.isUsing.
     */
    public final void saveCurrentUser(UserInfo user) {
        SQLiteDatabase db = getDatabase();
        String[] uidArg = new String[]{String.valueOf(user.uid)};
        db.beginTransaction();
        try {
            ContentValues notUsing = new ContentValues();
            notUsing.put("is_using", 0);
            // The other rows are cleared first, inside the same transaction, so a failed insert
            // below rolls this back too and the old current user stays flagged.
            db.update("account_list", notUsing, "uid <> ?", uidArg);
            ContentValues values = toValues(user);
            // update returns the number of rows changed; 0 means this uid has no row yet, so it is
            // inserted with uid added, because toValues leaves uid out.
            if (db.update("account_list", values, "uid = ?", uidArg) == 0) {
                values.put("uid", user.uid);
                db.insertOrThrow("account_list", null, values);
            }
            // Without this call endTransaction rolls everything back, which is what happens when
            // insertOrThrow throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The user whose row has is_using = 1, or null when nobody is logged in.
     */
    public final UserInfo queryCurrentUser() {
        Cursor cursor = getDatabase().rawQuery("SELECT uid, sid, nick_name, bind_phone, head_icon_url, "
                + "mood, gender, is_bind_sina, is_bind_qq, is_online, is_using FROM account_list "
                + "WHERE is_using = 1 LIMIT 1", null);
        try {
            // LIMIT 1 returns a single row even if several carry is_using = 1.
            if (!cursor.moveToFirst()) {
                return null;
            }
            UserInfo user = new UserInfo();
            // The indexes follow the column order of the SELECT above; adding a column there means
            // shifting them.
            user.uid = cursor.getInt(0);
            user.sid = cursor.getString(1);
            user.nickName = cursor.getString(2);
            user.bindPhone = cursor.getString(3);
            user.headIcon = cursor.getString(4);
            user.mood = cursor.getString(5);
            user.gender = cursor.getInt(6);
            user.isBindSina = cursor.getInt(7);
            user.isBindQQ = cursor.getInt(8);
            user.isOnline = cursor.getInt(9);
            user.isUsing = cursor.getInt(10);
            return user;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("sid", user.sid);
        values.put("nick_name", user.nickName);
        values.put("bind_phone", user.bindPhone);
        values.put("head_icon_url", user.headIcon);
        values.put("mood", user.mood);
        values.put("gender", user.gender);
        values.put("is_bind_sina", user.isBindSina);
        values.put("is_bind_qq", user.isBindQQ);
        values.put("is_online", user.isOnline);
        values.put("is_using", user.isUsing);
        return values;
    }
}
