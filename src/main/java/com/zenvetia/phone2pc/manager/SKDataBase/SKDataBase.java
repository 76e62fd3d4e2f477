/*
 * SQLiteOpenHelper for one table of title/value text pairs keyed by an autoincrement _id. On first
 * open, onCreate builds the table, seeds three rows whose titles come from string resources and
 * whose values are empty, then reads them back to the debug log. The insert, update, delete and
 * read methods each take the caller's database handle. Each catches Exception and
 * OutOfMemoryError, stores the message in the static ExceptionString and returns DBErr instead of
 * throwing.
 */
package com.zenvetia.phone2pc.manager.SKDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvetia.phone2pc.R;

import java.util.ArrayList;

public class SKDataBase extends SQLiteOpenHelper {

    // Give database a name
    private static final String DATABASE_NAME = "SingKingDB.db";

    // Give database version number
    // Version number must increment when you modified the database content
    private static final int DATABASE_VERSION = 100;

    /**
     * Name of the one table; readProfiles reads its columns by position in the order _id, title,
     * value.
     */
    public static final String TABLE_NAMES = "Profile";

    private static final String title = "title";

    private static final String value = "value";

    /**
     * Static, so it is shared by every helper instance and holds only the latest failure message.
     */
    public static String ExceptionString;

    private Context mContext;

    public SKDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Create(TABLE_NAMES, db);
    }

    /**
     * Creates the table named by the argument and seeds it with three profile rows.
     */
    public void Create(String TABLE_NAME, SQLiteDatabase db) {

        // A null handle is replaced by the helper's own writable database. From onCreate the
        // handle supplied by the framework is used instead, since getWritableDatabase inside
        // onCreate would recurse into the open that is in progress.
        if (db == null) {
            db = getWritableDatabase();
        }

        db.execSQL(" CREATE TABLE " + TABLE_NAME +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                title + " CHAR," +
                value + " CHAR" +
                ");");

        // Seed titles are localized strings, so the stored titles follow the device language at
        // the time the table was created.
        ProfileItem item = new ProfileItem(mContext.getString(R.string.profile_name), "");

        insertProfile(db, item);

        item = new ProfileItem(mContext.getString(R.string.profile_address), "");

        insertProfile(db, item);

        item = new ProfileItem(mContext.getString(R.string.profile_ltd), "");

        insertProfile(db, item);

        ArrayList<ProfileItem> list = new ArrayList<>();

        // The seeded rows are read back only to log them.
        readProfiles(db, list);

        for (ProfileItem s : list) {
            Log.d("DB", s.mTitle + " " + s.mValue);
        }
    }

    /**
     * Drops the profile table and rebuilds it with the three seed rows, discarding all stored
     * values; the version arguments are not used.
     */
    public void deleteDataBases(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAMES);

        onCreate(db);
    }

    public DBErr insertProfile(SQLiteDatabase db, ProfileItem item) {

        DBErr result = DBErr.SUCCESS;

        try {
            ContentValues cv = new ContentValues();

            // Only title and value are set; SQLite assigns _id through AUTOINCREMENT.
            cv.put(title, item.mTitle);
            cv.put(value, item.mValue);

            // SQLiteDatabase.insert returns -1 when the row could not be inserted.
            if (-1 == db.insert(TABLE_NAMES, null, cv)) {
                result = DBErr.ERROR;
            }
        } catch (OutOfMemoryError e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }

        return result;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    public DBErr updateProfile(SQLiteDatabase db, ProfileItem item) {

        DBErr result = DBErr.SUCCESS;

        try {
            ContentValues cv = new ContentValues();

            cv.put(title, item.mTitle);
            cv.put(value, item.mValue);

            // The row is matched by the item's mId, so the item must carry a stored id, such as
            // one returned by readProfiles; an id with no row changes nothing and still yields
            // SUCCESS.
            if (-1 == db.update(TABLE_NAMES, cv, ("_id = '" + item.mId + "'"), null)) {
                result = DBErr.ERROR;
            }

        } catch (OutOfMemoryError e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }

        return result;
    }

    public DBErr deleteProfile(SQLiteDatabase db, ProfileItem item) {

        DBErr result = DBErr.SUCCESS;

        try {

            // Deleting an id that has no row removes nothing and still yields SUCCESS.
            String where = "_id = '" + item.mId + "'";

            if (-1 == db.delete(TABLE_NAMES, where, null)) {
                result = DBErr.ERROR;
            }

        } catch (OutOfMemoryError e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }

        return result;
    }

    public DBErr readProfiles(SQLiteDatabase db, ArrayList<ProfileItem> list) {

        DBErr result = DBErr.SUCCESS;

        try {
            String where = "SELECT * FROM " + TABLE_NAMES;

            Cursor c = db.rawQuery(where, null);

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // Columns are read by position: 0 is _id, 1 is title and 2 is value, matching
                    // the CREATE TABLE order.
                    ProfileItem item = new ProfileItem(c.getInt(0), c.getString(1), c.getString(2));

                    list.add(item);
                }
            }

            c.close();

        } catch (OutOfMemoryError e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }

        return result;
    }

    /**
     * Result type of every database call in this helper and in DBManger.
     */
    public enum DBErr {
        SUCCESS,
        ERROR
    }
}
