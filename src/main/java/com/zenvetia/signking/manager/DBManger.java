/*
 * Wraps the SKDataBase helper so callers can read and change profile rows without handling
 * database handles themselves. The constructor opens the helper and keeps a readable and a
 * writable handle. Each later call is passed to the helper together with the matching handle:
 * reads get the readable one, and inserts, updates and deletes get the writable one. Failures come
 * back as a DBErr value, and the last caught exception message is kept in ExceptionString.
 */
package com.zenvetia.signking.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvetia.signking.manager.SKDataBase.ProfileItem;
import com.zenvetia.signking.manager.SKDataBase.SKDataBase;
import com.zenvetia.signking.manager.SKDataBase.SKDataBase.DBErr;

import java.util.ArrayList;

public class DBManger {

    private Context mContext = null;
    private SKDataBase mDataBase = null;
    /**
     * Holds the message of the last exception caught by init, openDatabase or closeDatabase; it is
     * never cleared, so it can describe an earlier failure.
     */
    public String ExceptionString = "";

    private SQLiteDatabase mReadableDatabase = null;
    private SQLiteDatabase mWritableDatabase = null;

    /**
     * True only when openDatabase obtained both handles during construction.
     */
    private boolean mInitSuccess = false;

    public DBManger(Context aContext) {
        mContext = aContext;
        mInitSuccess = init();
    }

    private boolean init() {
        boolean success = false;
        try {
            SKDataBase.DBErr result = openDatabase();
            if (result == DBErr.SUCCESS) {
                success = true;
            }


        } catch (Exception e) {
            ExceptionString = e.getMessage();
        }
        return success;
    }

    /**
     * Creates the helper only when a context was supplied; the first getReadableDatabase or
     * getWritableDatabase call is what makes SQLiteOpenHelper run onCreate on a new database file.
     */
    private DBErr openDatabase() {
        DBErr dbErr = DBErr.ERROR;
        try {
            if (mContext != null) {
                mDataBase = new SKDataBase(mContext);
            }
            // With a null context no helper exists, so the method reports ERROR and leaves both
            // handles null.
            if (mDataBase == null) return DBErr.ERROR;
            mReadableDatabase = mDataBase.getReadableDatabase();
            mWritableDatabase = mDataBase.getWritableDatabase();

            if (mReadableDatabase != null && mWritableDatabase != null) {
                dbErr = DBErr.SUCCESS;
            }
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            dbErr = DBErr.ERROR;
        }
        return dbErr;
    }

    /**
     * Closing the helper does not reset the cached handle fields.
     */
    public DBErr closeDatabase() {
        try {
            if (mDataBase != null) {
                mDataBase.close();
            }

        } catch (Exception e) {
            ExceptionString = e.getMessage();
            return DBErr.ERROR;
        }

        return DBErr.SUCCESS;
    }

    /**
     * Appends rows to the caller's list rather than replacing its contents.
     */
    public SKDataBase.DBErr loadProfiles(ArrayList<ProfileItem> aProfileList) {
        return mDataBase.readProfiles(mReadableDatabase, aProfileList);
    }

    public SKDataBase.DBErr insertProfile(ProfileItem aProfile) {
        return mDataBase.insertProfile(mWritableDatabase, aProfile);
    }

    public SKDataBase.DBErr updateProfile(ProfileItem aProfile) {
        return mDataBase.updateProfile(mWritableDatabase, aProfile);
    }

    public SKDataBase.DBErr deleteProfile(ProfileItem aProfile) {
        return mDataBase.deleteProfile(mWritableDatabase, aProfile);
    }
}
