/*
 * Names a fixed set of Android runtime permissions and keeps one request counter for each in a
 * private SharedPreferences file. Every named getter and setter pair passes its Manifest constant
 * to getRequestTimes or setRequestTimes. The permission string itself is therefore the preference
 * key, and all counters share one file. getDangerousPermissions hands callers a copy of the list.
 * Nothing ties a counter to an array position: only the key string links them.
 */
package com.zenvetia.permissionsmanager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The dangerous permissions in a fixed order (the index is the id PermissionMain uses), with a
 * persistent counter per permission of how often it has been requested. The counters live in
 * SharedPreferences, keyed by the permission name.
 */
public class DangerousPermissions {

    /**
     * Name of the preferences file. Renaming it leaves the old counters behind in the old file, so
     * every counter would read 0 again.
     */
    private static final String PREFERENCES_NAME = "com_zenvetia_permissionsmanager_DangerousPermissions";

    /**
     * 24 entries, indices 0 to 23. Inserting or removing one shifts the index of every later
     * entry. Each entry also has its own getter and setter pair below, so a new permission needs
     * both.
     */
    private static final String[] DANGEROUS_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Set once in the constructor. Instances built from any Context of the same app open the same
     * named file, so they all see the same counts.
     */
    private SharedPreferences mPreferences;

    public DangerousPermissions(Context context) {
        // MODE_PRIVATE keeps the file readable and writable by this app only.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String[] getDangerousPermissions() {
        // A clone, so a caller that sorts or overwrites the returned array cannot change the
        // shared order; the strings inside are shared but immutable.
        return DANGEROUS_PERMISSIONS.clone();
    }

    private int getRequestTimes(String permission) {
        // A permission never written reads as 0, which is also what a fresh install or cleared app
        // data gives.
        return mPreferences.getInt(permission, 0);
    }

    private void setRequestTimes(String permission, int times) {
        // apply() updates the in-memory values at once, so a getRequestTimes right after sees the
        // new count. It writes the disk copy in the background without reporting failure. Any int
        // is stored as given, negative included.
        mPreferences.edit().putInt(permission, times).apply();
    }

    /**
     * The pairs below are all alike: no range check and no increment. To count one more request a
     * caller reads and writes back, e.g. getReadCalendarRequestTimes() returning 2 followed by
     * setReadCalendarRequestTimes(3). READ_CALENDAR is index 0 of the array.
     */
    public int getReadCalendarRequestTimes() {
        return getRequestTimes(Manifest.permission.READ_CALENDAR);
    }

    public void setReadCalendarRequestTimes(int times) {
        setRequestTimes(Manifest.permission.READ_CALENDAR, times);
    }

    public int getWriteCalendarRequestTimes() {
        return getRequestTimes(Manifest.permission.WRITE_CALENDAR);
    }

    public void setWriteCalendarRequestTimes(int times) {
        setRequestTimes(Manifest.permission.WRITE_CALENDAR, times);
    }

    /**
     * CAMERA is index 2 of DANGEROUS_PERMISSIONS.
     */
    public int getCameraRequestTimes() {
        return getRequestTimes(Manifest.permission.CAMERA);
    }

    public void setCameraRequestTimes(int times) {
        setRequestTimes(Manifest.permission.CAMERA, times);
    }

    public int getReadContactsRequestTimes() {
        return getRequestTimes(Manifest.permission.READ_CONTACTS);
    }

    public void setReadContactsRequestTimes(int times) {
        setRequestTimes(Manifest.permission.READ_CONTACTS, times);
    }

    public int getWriteContactsRequestTimes() {
        return getRequestTimes(Manifest.permission.WRITE_CONTACTS);
    }

    public void setWriteContactsRequestTimes(int times) {
        setRequestTimes(Manifest.permission.WRITE_CONTACTS, times);
    }

    public int getGetAccountsRequestTimes() {
        return getRequestTimes(Manifest.permission.GET_ACCOUNTS);
    }

    public void setGetAccountsRequestTimes(int times) {
        setRequestTimes(Manifest.permission.GET_ACCOUNTS, times);
    }

    /**
     * The two location permissions, indices 6 and 7, are counted separately, each under its own
     * key.
     */
    public int getAccessFineLocationRequestTimes() {
        return getRequestTimes(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void setAccessFineLocationRequestTimes(int times) {
        setRequestTimes(Manifest.permission.ACCESS_FINE_LOCATION, times);
    }

    public int getAccessCoarseLocationRequestTimes() {
        return getRequestTimes(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void setAccessCoarseLocationRequestTimes(int times) {
        setRequestTimes(Manifest.permission.ACCESS_COARSE_LOCATION, times);
    }

    public int getRecordAudioRequestTimes() {
        return getRequestTimes(Manifest.permission.RECORD_AUDIO);
    }

    public void setRecordAudioRequestTimes(int times) {
        setRequestTimes(Manifest.permission.RECORD_AUDIO, times);
    }

    public int getReadPhoneStateRequestTimes() {
        return getRequestTimes(Manifest.permission.READ_PHONE_STATE);
    }

    public void setReadPhoneStateRequestTimes(int times) {
        setRequestTimes(Manifest.permission.READ_PHONE_STATE, times);
    }

    public int getCallPhoneRequestTimes() {
        return getRequestTimes(Manifest.permission.CALL_PHONE);
    }

    public void setCallPhoneRequestTimes(int times) {
        setRequestTimes(Manifest.permission.CALL_PHONE, times);
    }

    public int getReadCallLogRequestTimes() {
        return getRequestTimes(Manifest.permission.READ_CALL_LOG);
    }

    public void setReadCallLogRequestTimes(int times) {
        setRequestTimes(Manifest.permission.READ_CALL_LOG, times);
    }

    public int getWriteCallLogRequestTimes() {
        return getRequestTimes(Manifest.permission.WRITE_CALL_LOG);
    }

    public void setWriteCallLogRequestTimes(int times) {
        setRequestTimes(Manifest.permission.WRITE_CALL_LOG, times);
    }

    public int getAddVoicemailRequestTimes() {
        return getRequestTimes(Manifest.permission.ADD_VOICEMAIL);
    }

    public void setAddVoicemailRequestTimes(int times) {
        setRequestTimes(Manifest.permission.ADD_VOICEMAIL, times);
    }

    public int getUseSipRequestTimes() {
        return getRequestTimes(Manifest.permission.USE_SIP);
    }

    public void setUseSipRequestTimes(int times) {
        setRequestTimes(Manifest.permission.USE_SIP, times);
    }

    public int getProcessOutgoingCallsRequestTimes() {
        return getRequestTimes(Manifest.permission.PROCESS_OUTGOING_CALLS);
    }

    public void setProcessOutgoingCallsRequestTimes(int times) {
        setRequestTimes(Manifest.permission.PROCESS_OUTGOING_CALLS, times);
    }

    /**
     * BODY_SENSORS, index 16, sits between the phone group and the SMS group.
     */
    public int getBodySensorsRequestTimes() {
        return getRequestTimes(Manifest.permission.BODY_SENSORS);
    }

    public void setBodySensorsRequestTimes(int times) {
        setRequestTimes(Manifest.permission.BODY_SENSORS, times);
    }

    /**
     * SEND_SMS is index 17; the SMS and MMS counters run through index 21.
     */
    public int getSendSMSRequestTimes() {
        return getRequestTimes(Manifest.permission.SEND_SMS);
    }

    public void setSendSMSRequestTimes(int times) {
        setRequestTimes(Manifest.permission.SEND_SMS, times);
    }

    public int getReceiveSMSRequestTimes() {
        return getRequestTimes(Manifest.permission.RECEIVE_SMS);
    }

    public void setReceiveSMSRequestTimes(int times) {
        setRequestTimes(Manifest.permission.RECEIVE_SMS, times);
    }

    public int getReadSMSRequestTimes() {
        return getRequestTimes(Manifest.permission.READ_SMS);
    }

    public void setReadSMSRequestTimes(int times) {
        setRequestTimes(Manifest.permission.READ_SMS, times);
    }

    public int getReceiveWapPushRequestTimes() {
        return getRequestTimes(Manifest.permission.RECEIVE_WAP_PUSH);
    }

    public void setReceiveWapPushRequestTimes(int times) {
        setRequestTimes(Manifest.permission.RECEIVE_WAP_PUSH, times);
    }

    public int getReceiveMMSRequestTimes() {
        return getRequestTimes(Manifest.permission.RECEIVE_MMS);
    }

    public void setReceiveMMSRequestTimes(int times) {
        setRequestTimes(Manifest.permission.RECEIVE_MMS, times);
    }

    public int getReadExternalStorageRequestTimes() {
        return getRequestTimes(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void setReadExternalStorageRequestTimes(int times) {
        setRequestTimes(Manifest.permission.READ_EXTERNAL_STORAGE, times);
    }

    /**
     * WRITE_EXTERNAL_STORAGE is the last array entry, index 23. Its key is separate from
     * READ_EXTERNAL_STORAGE at 22, so the two counts never share a value.
     */
    public int getWriteExternalStorageRequestTimes() {
        return getRequestTimes(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void setWriteExternalStorageRequestTimes(int times) {
        setRequestTimes(Manifest.permission.WRITE_EXTERNAL_STORAGE, times);
    }
}
