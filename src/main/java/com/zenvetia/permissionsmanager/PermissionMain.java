/*
 * Walks a caller-supplied list of permissions one at a time and returns a per-permission outcome
 * to the calling activity. The list, rationale texts, button labels and an "is necessary" flag
 * come in through a serialized PermissionsPref extra. A Handler drives the loop: each step ends by
 * posting a "next" message, which bumps the shared index mCounts and re-enters permissionsManager.
 * A "finish" message ends the loop and returns the result. Permissions absent from the dangerous
 * list are recorded as granted without asking. Dangerous ones are checked, possibly explained in a
 * dialog, then requested, and the answer arrives in onRequestPermissionsResult. Results pile up in
 * two parallel lists that are packed into a PermissionsResult on exit.
 */
package com.zenvetia.permissionsmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionMain extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private PermissionsPref mPermissionsPref;
    private PermissionsResult mPermissionsResult;
    /**
     * Used to match request results in onRequestPermissionsResult to requests made by this
     * activity.
     */
    private final int PERMISSIONS_REQUEST_CODE = 2000;
    private final int BELOW_MARSHMALLOW = 0x00000000;
    /**
     * Index into mUserPermissions of the permission being processed; only the handler's "next"
     * branch increments it.
     */
    private int mCounts = 0x00000000;
    private Handler mPermissionMainActivityHandler;
    private ArrayList<String> mUserPermissions;
    private ArrayList<String> mPackagePermissions;
    private ArrayList<String> mDialogRationaleString;
    private ArrayList<String> mDontAskAgainString;
    /**
     * mHasRequest and mIsGranted are parallel lists with one entry appended per processed
     * permission, in list order, through setResultData.
     */
    private ArrayList<Boolean> mHasRequest;
    private ArrayList<Boolean> mIsGranted;
    private DangerousPermissions mDangerousPermissions;
    /**
     * When true, the first denial ends the whole run, so the result may hold fewer entries than
     * mUserPermissions.
     */
    private boolean mIsNecessary = false;
    /**
     * Set when a dangerous permission is requested while its stored request count is still 0;
     * onRequestPermissionsResult then increments that stored count.
     */
    private boolean mIsFirst = false;
    private String[] mGetDangerousPermissions;


    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_main_layout);
        init();
        // Created before the first permissionsManager call, because every step posts to this
        // handler. Posting rather than calling directly lets the current callback finish before
        // the next permission is handled.
        mPermissionMainActivityHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == R.id.permissionsManager_next_permissions) {
                    mCounts = mCounts + 1;
                    permissionsManager();
                }
                else if(msg.what == R.id.permissionsManager_permissions_request_finish) {
                    goBack(0);
                }
                super.handleMessage(msg);
            }
        };
        // With no user permissions, nothing is requested and an empty result is returned at once.
        if(mUserPermissions != null && mUserPermissions.size() > 0) {
            permissionsManager();
        } else {
            goBack(0);
        }
    }

    private void init() {
        mPackagePermissions = new ArrayList<>();
        mDialogRationaleString = new ArrayList<>();
        mDontAskAgainString = new ArrayList<>();
        mHasRequest = new ArrayList<>();
        mIsGranted = new ArrayList<>();
        // The intent must carry a PermissionsPref under "PERMISSION_PREF". The rationale list is
        // read at mCounts, so it has to line up index-for-index with mManifestPermission.
        mPermissionsPref = (PermissionsPref)getIntent().getSerializableExtra("PERMISSION_PREF");
        mUserPermissions = mPermissionsPref.mManifestPermission;
        mDialogRationaleString = mPermissionsPref.mDialogRationaleString;
        mDontAskAgainString = mPermissionsPref.mDontAskAgainString;
        mIsNecessary = mPermissionsPref.mIsNecessary;
        mDangerousPermissions = new DangerousPermissions(this);
        mGetDangerousPermissions = mDangerousPermissions.getDangerousPermissions();
    }

    /**
     * One step of the loop. For example, with [INTERNET, CAMERA] and INTERNET not in the dangerous
     * list: index 0 records (false, true) and posts "next". Index 1 checks CAMERA. Once mCounts
     * reaches 2, which equals the size, "finish" is posted and goBack(0) returns two entries.
     */
    private void permissionsManager() {
        if(mUserPermissions.size() > mCounts) {
            if(checkIsNormalPermissions(mCounts)) {
                setResultData(false, true);
                callHandlerNextPermissions();
            }else {
                checkPermissions(mUserPermissions.get(mCounts));
            }
        }else {
            Message msg = new Message();
            msg.what = R.id.permissionsManager_permissions_request_finish;
            mPermissionMainActivityHandler.sendMessage(msg);
        }
    }

    private void setResultData(boolean hasRequest, boolean isGranted) {
        mHasRequest.add(hasRequest);
        mIsGranted.add(isGranted);
    }

    /**
     * Compares the permission at index against every dangerous entry. Any match makes it
     * dangerous; a name found nowhere counts as normal.
     */
    private boolean checkIsNormalPermissions(int index) {
        boolean normalPermission = true;
        for(int i=0;i<mGetDangerousPermissions.length;i++) {
            if(mGetDangerousPermissions[i].equals(mUserPermissions.get(index))) {
                normalPermission = false;
            }
        }
        return normalPermission;
    }

    /**
     * Status 0 returns the permission list, both result lists and their size, which is the number
     * of permissions processed so far. Status 1 returns only the status. Both cases end the
     * activity with RESULT_OK.
     */
    private void goBack(int status) {
        Bundle bundle = new Bundle();
        Intent data = new Intent();
        switch (status) {
            case 0:
                mPermissionsResult = new PermissionsResult(mUserPermissions, mHasRequest, mIsGranted, mHasRequest.size());
                bundle.putInt("ActivityPermissionsResultStatus", status);
                bundle.putSerializable("PermissionsResultStatus", mPermissionsResult);
                data.putExtras(bundle);
                break;
            case 1:
                bundle.putInt("ActivityPermissionsResultStatus", status);
                data.putExtras(bundle);
                break;
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Returns the position of the last matching entry in the dangerous array. A permission not
     * found also yields 0, the same as the first entry.
     */
    private int getPermissionID(String permission) {
        int id = 0x00000000;
        for(int i=0;i<mGetDangerousPermissions.length;i++) {
            if(mGetDangerousPermissions[i].equals(permission)) {
                id = i;
            }
        }
        return id;
    }

    /**
     * The case numbers must match positions in the array from getDangerousPermissions, because
     * getPermissionID supplies them. Any id outside 0 to 23 returns 0.
     */
    private int getPermissionsPreferences(int id) {
        int counts = 0x00000000;
        switch (id) {
            case 0://READ_CALENDAR
                counts = mDangerousPermissions.getReadCalendarRequestTimes();
                break;
            case 1://WRITE_CALENDAR
                counts = mDangerousPermissions.getWriteCalendarRequestTimes();
                break;
            case 2://CAMERA
                counts = mDangerousPermissions.getCameraRequestTimes();
                break;
            case 3://READ_CONTACTS
                counts = mDangerousPermissions.getReadContactsRequestTimes();
                break;
            case 4://WRITE_CONTACTS
                counts = mDangerousPermissions.getWriteContactsRequestTimes();
                break;
            case 5://GET_ACCOUNTS
                counts = mDangerousPermissions.getGetAccountsRequestTimes();
                break;
            case 6://ACCESS_FINE_LOCATION
                counts = mDangerousPermissions.getAccessFineLocationRequestTimes();
                break;
            case 7://ACCESS_COARSE_LOCATION
                counts = mDangerousPermissions.getAccessCoarseLocationRequestTimes();
                break;
            case 8://RECORD_AUDIO
                counts = mDangerousPermissions.getRecordAudioRequestTimes();
                break;
            case 9://READ_PHONE_STATE
                counts = mDangerousPermissions.getReadPhoneStateRequestTimes();
                break;
            case 10://CALL_PHONE
                counts = mDangerousPermissions.getCallPhoneRequestTimes();
                break;
            case 11://READ_CALL_LOG
                counts = mDangerousPermissions.getReadCallLogRequestTimes();
                break;
            case 12://WRITE_CALL_LOG
                counts = mDangerousPermissions.getWriteCallLogRequestTimes();
                break;
            case 13://ADD_VOICEMAIL
                counts = mDangerousPermissions.getAddVoicemailRequestTimes();
                break;
            case 14://USE_SIP
                counts = mDangerousPermissions.getUseSipRequestTimes();
                break;
            case 15://PROCESS_OUTGOING_CALLS
                counts = mDangerousPermissions.getProcessOutgoingCallsRequestTimes();
                break;
            case 16://BODY_SENSORS
                counts =  mDangerousPermissions.getBodySensorsRequestTimes();
                break;
            case 17://SEND_SMS
                counts = mDangerousPermissions.getSendSMSRequestTimes();
                break;
            case 18://RECEIVE_SMS
                counts = mDangerousPermissions.getReceiveSMSRequestTimes();
                break;
            case 19://READ_SMS
                counts = mDangerousPermissions.getReadSMSRequestTimes();
                break;
            case 20://RECEIVE_WAP_PUSH
                counts = mDangerousPermissions.getReceiveWapPushRequestTimes();
                break;
            case 21://RECEIVE_MMS
                counts = mDangerousPermissions.getReceiveMMSRequestTimes();
                break;
            case 22://READ_EXTERNAL_STORAGE
                counts = mDangerousPermissions.getReadExternalStorageRequestTimes();
                break;
            case 23://WRITE_EXTERNAL_STORAGE
                counts = mDangerousPermissions.getWriteExternalStorageRequestTimes();
                break;
        }
        return counts;
    }

    /**
     * Uses the same id-to-permission mapping as getPermissionsPreferences, so both switches must
     * stay in step. An id outside 0 to 23 stores nothing.
     */
    private void setPermissionsPreferences(int id, int counts) {
        switch (id) {
            case 0:
                mDangerousPermissions.setReadCalendarRequestTimes(counts);
                break;
            case 1:
                mDangerousPermissions.setWriteCalendarRequestTimes(counts);
                break;
            case 2:
                mDangerousPermissions.setCameraRequestTimes(counts);
                break;
            case 3:
                mDangerousPermissions.setReadContactsRequestTimes(counts);
                break;
            case 4:
                mDangerousPermissions.setWriteContactsRequestTimes(counts);
                break;
            case 5:
                mDangerousPermissions.setGetAccountsRequestTimes(counts);
                break;
            case 6:
                mDangerousPermissions.setAccessFineLocationRequestTimes(counts);
                break;
            case 7:
                mDangerousPermissions.setAccessCoarseLocationRequestTimes(counts);
                break;
            case 8:
                mDangerousPermissions.setRecordAudioRequestTimes(counts);
                break;
            case 9:
                mDangerousPermissions.setReadPhoneStateRequestTimes(counts);
                break;
            case 10:
                mDangerousPermissions.setCallPhoneRequestTimes(counts);
                break;
            case 11:
                mDangerousPermissions.setReadCallLogRequestTimes(counts);
                break;
            case 12:
                mDangerousPermissions.setWriteCallLogRequestTimes(counts);
                break;
            case 13:
                mDangerousPermissions.setAddVoicemailRequestTimes(counts);
                break;
            case 14:
                mDangerousPermissions.setUseSipRequestTimes(counts);
                break;
            case 15:
                mDangerousPermissions.setProcessOutgoingCallsRequestTimes(counts);
                break;
            case 16:
                mDangerousPermissions.setBodySensorsRequestTimes(counts);
                break;
            case 17:
                mDangerousPermissions.setSendSMSRequestTimes(counts);
                break;
            case 18:
                mDangerousPermissions.setReceiveSMSRequestTimes(counts);
                break;
            case 19:
                mDangerousPermissions.setReadSMSRequestTimes(counts);
                break;
            case 20:
                mDangerousPermissions.setReceiveWapPushRequestTimes(counts);
                break;
            case 21:
                mDangerousPermissions.setReceiveMMSRequestTimes(counts);
                break;
            case 22:
                mDangerousPermissions.setReadExternalStorageRequestTimes(counts);
                break;
            case 23:
                mDangerousPermissions.setWriteExternalStorageRequestTimes(counts);
                break;
        }
    }

    /**
     * Copies every permission declared in this app's package into mPackagePermissions. If the
     * package declares none, it only logs; a lookup failure is printed and leaves the list
     * unchanged.
     */
    private void getAppManifest() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] array = info.requestedPermissions;
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    mPackagePermissions.add(array[i]);
                }
            } else {
                Log.d("PermissionMainLog", info.packageName + ": no permissions");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one flag per input permission, true only when it is currently granted; Java's
     * default leaves the others false. An empty list gives an empty array.
     */
    public static boolean[] isPermissionsDone(Context context, ArrayList<String> permissions) {
        boolean[] bool = new boolean[permissions.size()];
        for(int i=0;i<permissions.size();i++) {
            if(ContextCompat.checkSelfPermission(context, permissions.get(i)) == PackageManager.PERMISSION_GRANTED) {
                bool[i] = true;
            }
        }
        return bool;
    }

    /**
     * Only reached for dangerous permissions. An already granted one is recorded as (true, true)
     * without asking the user.
     */
    private void checkPermissions(final String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the dialog is shown first. OK
            // then sends the request; Cancel records (true, false) and moves on.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showMessageOKCancel(mDialogRationaleString.get(mCounts),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(PermissionMain.this, new String[]{permission},
                                        PERMISSIONS_REQUEST_CODE);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    // The result is still recorded before the next step, because
                                    // the posted message is handled later on this same thread.
                                    callHandlerNextPermissions();
                                    setResultData(true, false);
                            }
                        });
            }else {
                // counts[1] is the stored request count for this permission. Zero marks the first
                // request, so the count will be incremented when the answer arrives.
                int[] counts = getPermissionsIdAndRequestPreferencesTimes();
                if(counts[1] == 0) {
                    mIsFirst = true;
                }
                ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
            }
        } else {
            setResultData(true, true);
            callHandlerNextPermissions();
        }
    }

    /**
     * Returns a pair for the current permission: index 0 holds its position in the dangerous
     * array, index 1 its stored request count.
     */
    private int[] getPermissionsIdAndRequestPreferencesTimes() {
        int[] counts = new int[2];
        counts[0] = getPermissionID(mUserPermissions.get(mCounts));
        counts[1] = getPermissionsPreferences(counts[0]);
        return counts;
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        // The dialog cannot be dismissed by tapping away, so the user must press one of the two
        // buttons and the loop always continues. Both button labels are string resource IDs taken
        // from PermissionsPref.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(mPermissionsPref.mPositiveID), okListener)
                .setNegativeButton(getString(mPermissionsPref.mNegativeID), cancelListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Posts the "next" message. The handler increments mCounts before the next step, so callers
     * must record the current result before that message is handled.
     */
    private void callHandlerNextPermissions() {
        Message msg = new Message();
        msg.what = R.id.permissionsManager_next_permissions;
        mPermissionMainActivityHandler.sendMessage(msg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Recomputes the current permission's id and count from mCounts, which has not advanced
        // yet, because only the handler advances it.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            int[] counts = getPermissionsIdAndRequestPreferencesTimes();
            if(mIsFirst) {
                setPermissionsPreferences(counts[0], (counts[1] + 1));
            }
            // If grantResults is empty, neither branch runs, so nothing is recorded and no message
            // is posted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResultData(true, true);
                callHandlerNextPermissions();
            } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                setResultData(true, false);
                // A denial with mIsNecessary set posts "finish" instead of "next", so the
                // remaining permissions are skipped.
                if(mIsNecessary) {
                    Message msg = new Message();
                    msg.what = R.id.permissionsManager_permissions_request_finish;
                    mPermissionMainActivityHandler.sendMessage(msg);
                }else {
                    callHandlerNextPermissions();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
