/*
 * Keeps profile entries as title/value text pairs in one SQLite table with an autoincrement id. It
 * is built on SQLiteOpenHelper. When the database file is first created, onCreate builds the table
 * and seeds three rows, each with a title taken from string resources and an empty value. The
 * insert, update, delete and read methods work on a database handle the caller passes in and
 * report a DBErr. Any exception or OutOfMemoryError they catch is turned into ERROR, and its
 * message is kept in the static ExceptionString. onUpgrade does nothing, while deleteDataBases
 * drops the table and rebuilds it through onCreate.
 */
package com.zenvetia.signking.manager.SKDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.zenvetia.phone2pc.R;

import java.util.ArrayList;

public class SKDataBase extends SQLiteOpenHelper {
    /**
     * Static, so it is shared by every instance; every CRUD failure overwrites it and nothing
     * clears it.
     */
    public static String ExceptionString = null;
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide whether to call
     * onCreate or onUpgrade.
     */
    private static final int DATABASE_VERSION = 100;
    private static final String DATABASE_NAME = "SingKingDB.db";
    public static final String TABLE_NAMES = "Profile";
    private static final String title = "title";
    private static final String value = "value";

    private Context mContext = null;

    public SKDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Create(TABLE_NAMES,database);
    }

    /**
     * Uses the handle passed in and calls getWritableDatabase only when that handle is null.
     * Column order here (id, title, value) is what readProfiles relies on when it reads columns 0,
     * 1 and 2.
     */
    public void Create(String aTableName, SQLiteDatabase database) {
        SQLiteDatabase mDB = database;
        mDB = (mDB == null) ? getWritableDatabase() : mDB;

        String initTable = " CREATE TABLE " + aTableName + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + title + " CHAR,"
                + value + " CHAR);";
        mDB.execSQL(initTable);

        // Seeds three rows with empty values; on a fresh AUTOINCREMENT table they receive ids 1, 2
        // and 3 in this order.
        ProfileItem profile = null;
        profile = new ProfileItem(mContext.getString(R.string.profile_name), "");
        insertProfile(mDB,profile);

        profile = new ProfileItem(mContext.getString(R.string.profile_address), "");
        insertProfile(mDB,profile);

        profile = new ProfileItem(mContext.getString(R.string.profile_ltd), "");
        insertProfile(mDB,profile);

        // Reads the seeded rows back and logs each as "title value" under the tag DB.
        ArrayList<ProfileItem> _aProfileList = new ArrayList<>();
        readProfiles(mDB, _aProfileList);
        for (ProfileItem pi : _aProfileList) {
            Log.d("DB", pi.title + " " + pi.value);
        }
    }

    /**
     * Drops the profile table, losing every row, then recreates and reseeds it through onCreate;
     * both version arguments are ignored.
     */
    public void deleteDataBases(SQLiteDatabase aDB, int oldVersion, int newVersion) {
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAMES;

        aDB.execSQL(DROP_TABLE);

        onCreate(aDB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    /**
     * SQLiteDatabase.insert returns -1 when the row could not be inserted, which maps to ERROR.
     * OutOfMemoryError has its own catch because it is an Error and would not be caught by the
     * Exception clause.
     */
    public DBErr insertProfile(SQLiteDatabase aDB, ProfileItem aProfile) {
        DBErr result = DBErr.SUCCESS;
        try {
            ContentValues cv = new ContentValues();
            cv.put(title, aProfile.title);
            cv.put(value, aProfile.value);
            long id = aDB.insert(TABLE_NAMES, null, cv);
            if (id == -1) {
                result = DBErr.ERROR;
            }
        } catch (OutOfMemoryError oom) {
            ExceptionString = oom.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }

        return result;
    }

    public DBErr updateProfile(SQLiteDatabase aDB, ProfileItem aProfile) {
        DBErr result = DBErr.SUCCESS;
        try {
            ContentValues cv = new ContentValues();
            cv.put(title, aProfile.title);
            cv.put(value, aProfile.value);
            // update returns the number of rows it changed, so an id that matches no row gives 0
            // and the method still reports SUCCESS.
            long id = aDB.update(TABLE_NAMES, cv, BaseColumns._ID + " = '" + aProfile.id + "'", null);
            if (id == -1) {
                result = DBErr.ERROR;
            }

        } catch (OutOfMemoryError oom) {
            ExceptionString = oom.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }

        return result;
    }


    public DBErr deleteProfile(SQLiteDatabase aDB, ProfileItem aProfile) {

        DBErr result = DBErr.SUCCESS;
        try {
            // As with update, the value is a count of deleted rows, so deleting an unknown id
            // still reports SUCCESS.
            long id = aDB.delete(TABLE_NAMES, BaseColumns._ID + " = '" + aProfile.id + "'", null);
            if (id == -1) {
                result = DBErr.ERROR;
            }

        } catch (OutOfMemoryError oom) {
            ExceptionString = oom.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }
        return result;
    }

    /**
     * Appends one ProfileItem per row to the caller's list without clearing it, so calling it
     * twice on one list gives each row twice.
     */
    public DBErr readProfiles(SQLiteDatabase aDB, ArrayList<ProfileItem> aProfileList){
        DBErr result = DBErr.SUCCESS;
        try {
            String SQL = "SELECT * FROM " + TABLE_NAMES;
            Cursor cursor = aDB.rawQuery(SQL, null);
            if(cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Reads columns by position: 0 is the id, 1 is the title and 2 is the value,
                    // in the order Create defined them.
                    ProfileItem item = new ProfileItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                    aProfileList.add(item);
                }
            }
            cursor.close();
        } catch (OutOfMemoryError oom) {
            ExceptionString = oom.getMessage();
            result = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = DBErr.ERROR;
        }

        return result;
    }

    public enum DBErr {
        SUCCESS,
        ERROR
    }

}
