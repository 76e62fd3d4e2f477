/*
 * Wraps the SQLite helper for the profile table: the constructor opens a readable and a writable
 * handle once, and the load, insert, update and delete methods pass the matching handle to the
 * helper and return its DBErr result. Failures while opening or closing come back as DBErr, and
 * the exception message is kept in ExceptionString. The four data methods add no checks of their
 * own, so they rely on the constructor's open having set the helper.
 */
package com.zenvetia.phone2pc.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;
import com.zenvetia.phone2pc.manager.SKDataBase.SKDataBase;
import com.zenvetia.phone2pc.manager.SKDataBase.SKDataBase.DBErr;

import java.util.ArrayList;

public class DBManger {

    /**
     * Holds the message of the last exception caught while opening or closing; it stays empty
     * until one occurs.
     */
    public String ExceptionString = "";

    private Context mContext = null;

    /**
     * True only when openDatabase obtained both handles without an exception.
     */
    private boolean mInitSuccess = false;

    private SQLiteDatabase mReadableDatabase = null;

    private SQLiteDatabase mWritableDatabase = null;

    private SKDataBase mDataBase = null;

    public DBManger(Context context) {

        mContext = context;

        mInitSuccess = init();
    }

    private boolean init() {

        boolean result;

        try {
            // Success only when openDatabase returns SUCCESS; any exception is caught and
            // recorded, so the constructor does not throw.
            result = DBErr.SUCCESS == openDatabase();

        } catch (Exception e) {
            ExceptionString = e.getMessage();
            result = false;
        }

        return result;
    }

    private DBErr openDatabase() {

        try {
            if (mContext != null) {
                mDataBase = new SKDataBase(mContext);
            }

            // A null context leaves the helper unset, so this reports ERROR instead of
            // dereferencing null below.
            if (mDataBase == null) {
                return DBErr.ERROR;
            }

            // On a fresh install the first of these calls runs the helper's onCreate, which builds
            // and seeds the table.
            mReadableDatabase = mDataBase.getReadableDatabase();

            mWritableDatabase = mDataBase.getWritableDatabase();

            if (mReadableDatabase == null || mWritableDatabase == null) {
                return DBErr.ERROR;
            }

        } catch (Exception e) {
            ExceptionString = e.getMessage();
            return DBErr.ERROR;
        }

        return DBErr.SUCCESS;
    }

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

    public DBErr loadProfiles(ArrayList<ProfileItem> list) {
        // Rows are appended to the caller's list, not written into a new one, so pass an empty
        // list to get only the stored rows.
        return mDataBase.readProfiles(mReadableDatabase, list);
    }

    public DBErr insertProfile(ProfileItem item) {
        return mDataBase.insertProfile(mWritableDatabase, item);
    }

    public DBErr updateProfile(ProfileItem item) {
        return mDataBase.updateProfile(mWritableDatabase, item);
    }

    public DBErr deleteProfile(ProfileItem item) {
        return mDataBase.deleteProfile(mWritableDatabase, item);
    }
}
