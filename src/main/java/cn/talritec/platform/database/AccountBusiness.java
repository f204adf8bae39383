/*
 * Keeps a local list of accounts in the SQLite file platform.db, at a path built from the external
 * storage directory and the relative database path EvpUtil returns. Each public method opens the
 * handle through getDb or getWritableDatabase, does one query or write, and then closes it, so the
 * helper finds its cached handle closed and reopens it on the next call. Merging and syncing match
 * rows by userid, while password and avatar updates match by username. Every write stamps atime,
 * and queryAll returns the five most recent rows.
 */
package cn.talritec.platform.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import cn.talritec.platform.AccCache;
import cn.talritec.platform.util.EvpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountBusiness extends SDCardSQLiteOpenHelper
{

    private static final String DB_NAME = "platform.db";

    private static final int DB_VERSION = 1;

    private static final String COLUMN_USERID = "userid";

    private static final String COLUMN_USERNAME = "username";

    private static final String COLUMN_NICKNAME = "nickname";

    private static final String COLUMN_PASSWORD = "password";

    private static final String COLUMN_AVATAR = "avatar";

    private static final String COLUMN_TIME = "atime";

    private static final String TABLE_NAME = "account";

    /**
     * Caps the rows that queryAll returns. No method here deletes rows, so older ones stay in the
     * file.
     */
    public static final int ACCOUNT_LIMIT = 5;

    /**
     * atime holds millisecond strings in a TEXT column, so this sorts as text. That matches
     * numeric order only while all stored values have the same number of digits.
     */
    public static final String ORDER_BY = "ORDER BY " + COLUMN_TIME + " DESC";

    public static final String LIMIT = "LIMIT " + ACCOUNT_LIMIT;

    public AccountBusiness()
    {
        super(getPath(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // userid has no unique constraint. One row per user holds only because mergeAccount and
        // syncAccountList update by userid before inserting.
        db.execSQL("CREATE TABLE IF NOT EXISTS account (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_USERID + " INTEGER, " + COLUMN_USERNAME
                + " TEXT, " + COLUMN_NICKNAME + " TEXT, " + COLUMN_PASSWORD
                + " TEXT, " + COLUMN_AVATAR + " TEXT, " + COLUMN_TIME + " TEXT)");
    }

    /**
     * Left empty, so raising DB_VERSION would make the helper call this and then stamp the new
     * version without changing the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Returns null when the database cannot be opened and an empty list when there are no rows.
     * The LIMIT applies before cursor2Bean filters rows, so fewer than five accounts can come back
     * even when more valid rows exist.
     */
    public List<AccCache> queryAll()
    {
        SQLiteDatabase db = getDb(false);
        if (db == null)
        {
            return null;
        }
        List<AccCache> result = null;
        Cursor cursor = db.rawQuery(
                String.format("SELECT * FROM %s %s %s", TABLE_NAME, ORDER_BY, LIMIT), null);
        if (cursor != null)
        {
            result = new ArrayList<AccCache>(cursor.getCount());
            while (cursor.moveToNext())
            {
                AccCache cache = cursor2Bean(cursor);
                if (cache == null)
                {
                    continue;
                }
                result.add(cache);
            }
            cursor.close();
        }
        db.close();
        return result;
    }

    /**
     * Changes only rows whose username matches, and an unknown username neither updates nor
     * inserts anything. The refreshed atime moves the account to the front of queryAll. An empty
     * password is ignored.
     */
    public void updatePassword(String password, String username)
    {
        if (TextUtils.isEmpty(password))
        {
            return;
        }

        SQLiteDatabase db = getDb(true);
        if (db == null)
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
        values.put(COLUMN_PASSWORD, password);

        String where = String.format("%s = ?", COLUMN_USERNAME);
        String[] args = new String[] { username};
        db.update(TABLE_NAME, values, where, args);

        db.close();
    }

    /**
     * Follows the same rules as updatePassword, but writes the avatar column.
     */
    public void updateAvatar(String avatar, String username)
    {
        if (TextUtils.isEmpty(avatar))
        {
            return;
        }

        SQLiteDatabase db = getDb(true);
        if (db == null)
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
        values.put(COLUMN_AVATAR, avatar);

        String where = String.format("%s = ?", COLUMN_USERNAME);
        String[] args = new String[] { username};
        db.update(TABLE_NAME, values, where, args);

        db.close();
    }

    /**
     * Looks up the userid first, then either updates every column of the existing row (username
     * included) or inserts a new row. In both cases atime is refreshed, so the account ranks first
     * in queryAll.
     */
    public void mergeAccount(AccCache cache, String password)
    {
        if (cache == null || TextUtils.isEmpty(password))
        {
            return;
        }
        SQLiteDatabase db = getDb(true);
        if (db == null)
        {
            return;
        }

        boolean exist = false;
        String[] columns = new String[] { COLUMN_USERID};
        String selection = String.format("%s = ?", COLUMN_USERID);
        String[] args = new String[] { Integer.toString(cache.getAccUserID())};
        Cursor query = db.query(TABLE_NAME, columns, selection, args, null, null, null);
        if (query != null)
        {
            exist = query.getCount() > 0;
            query.close();
        }
        if (exist)
        {
            ContentValues values = new ContentValues();

            values.put(COLUMN_USERNAME, cache.getAccUserName());
            values.put(COLUMN_NICKNAME, cache.getAccNickName());
            values.put(COLUMN_PASSWORD, password);
            values.put(COLUMN_AVATAR, cache.getAccUserAvatar());
            values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
            db.update(TABLE_NAME, values, selection, args);
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USERID, cache.getAccUserID());
            values.put(COLUMN_USERNAME, cache.getAccUserName());
            values.put(COLUMN_NICKNAME, cache.getAccNickName());
            values.put(COLUMN_PASSWORD, password);
            values.put(COLUMN_AVATAR, cache.getAccUserAvatar());
            values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
            db.insert(TABLE_NAME, null, values);
        }
        db.close();
    }

    /**
     * Calls getWritableDatabase directly, so an open failure throws here instead of returning
     * quietly. All entries get the same atime, so their order among themselves in queryAll is not
     * fixed. New rows get no password.
     */
    public void syncAccountList(List<AccCache> list)
    {
        if (list == null || list.isEmpty())
        {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        if (db == null)
        {
            return;
        }

        String time = Long.toString(System.currentTimeMillis());

        for (AccCache acc : list)
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USERID, acc.getAccUserID());
            values.put(COLUMN_USERNAME, acc.getAccUserName());
            values.put(COLUMN_NICKNAME, acc.getAccNickName());
            values.put(COLUMN_AVATAR, acc.getAccUserAvatar());
            values.put(COLUMN_TIME, time);
            // A user already stored keeps its one row, and the password saved there.
            String[] args = new String[] { Integer.toString(acc.getAccUserID())};
            // update returns the number of rows changed. Zero means the userid is new, so a row is
            // inserted.
            if (db.update(TABLE_NAME, values, String.format("%s = ?", COLUMN_USERID), args) == 0)
                db.insert(TABLE_NAME, null, values);
        }

        db.close();
    }

    /**
     * Returns null for a row with a userid below 1 or an empty username, and queryAll skips such
     * rows. The other columns may be null.
     */
    private AccCache cursor2Bean(Cursor cursor)
    {
        int userId = cursor.getInt(cursor.getColumnIndex(COLUMN_USERID));
        String username = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));
        if (userId < 1 || TextUtils.isEmpty(username))
        {
            return null;
        }
        String nickname = cursor.getString(cursor.getColumnIndex(COLUMN_NICKNAME));
        String password = cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD));
        String avatar = cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR));
        return new AccCache(userId, username, nickname, password, avatar);
    }

    /**
     * Joins the external storage root with EvpUtil's relative database path and passes the result
     * to the helper as the directory.
     */
    private static String getPath()
    {
        File root = Environment.getExternalStorageDirectory();
        File data = new File(root, EvpUtil.getDataPath(EvpUtil.PATH_DB));
        return data.getAbsolutePath();
    }

    // Always opens the database writable; the flag is not consulted.
    private SQLiteDatabase getDb(boolean write)
    {
        SQLiteDatabase db;
        // Any exception while opening becomes null, and every caller treats null as a reason to do
        // nothing.
        try
        {
            db = getWritableDatabase();
        }
        catch (Exception e)
        {
            return null;
        }
        return db;
    }
}
