package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.utility.CommonUtility;

/**
 * Warns that the current input method keeps the microphone busy. The positive button posts
 * message 1 (show the input method picker) to the handler passed to newInstance.
 */
public class RecordingWarningDlg extends DialogFragment {
    private Handler mHandler = null;

    public static RecordingWarningDlg newInstance(Handler handler) {
        RecordingWarningDlg dlg = new RecordingWarningDlg();
        dlg.mHandler = handler;
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                        (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon
                        : (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1))
                .setMessage(R.string.views_recording_warning_message)
                .setPositiveButton(R.string.Com_switch,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mHandler.obtainMessage(1).sendToTarget();
                            }
                        }
                ).setNeutralButton(R.string.str_no, null).setCancelable(false).create();
    }
}
