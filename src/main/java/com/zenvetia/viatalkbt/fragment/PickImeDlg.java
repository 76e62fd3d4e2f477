/*
 * Shows a question that cannot be cancelled. Its switch button posts MSG_SHOW_PICK_IME to the
 * Handler given to newInstance, and its neutral button only closes the dialog. The title and icon
 * come from the package ID, and the message from message().
 */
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

public class PickImeDlg extends DialogFragment {
    /**
     * Kept only in this field and not in the arguments bundle.
     */
    private Handler mHandler = null;

    public static PickImeDlg newInstance(Handler handler) {
        PickImeDlg dlg = new PickImeDlg();
        dlg.setHandler(handler);
        return dlg;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * The message. RecordingWarningDlg asks its own question with the same dialog.
     */
    int message() {
        // Not private, so a subclass in this package can return a different string resource.
        return R.string.str_pick_ime;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // PHONE2PC selects app_name and app_icon, and FONESIGN selects app_name_signking and
        // fonesign. setCancelable(false) stops back and outside touches from closing the dialog,
        // so one of its buttons must be pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                        (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon
                        : (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1))
                .setMessage(message())
                .setPositiveButton(R.string.Com_switch,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // newInstance sets mHandler; it is null when the system recreated
                                // this fragment.
                                if (mHandler != null) {
                                    // sendToTarget hands the message to the handler, which handles
                                    // it on that handler's own thread.
                                    mHandler.obtainMessage(Define.Message.MSG_SHOW_PICK_IME).sendToTarget();
                                }
                            }
                        }
                ).setNeutralButton(R.string.str_no, null).setCancelable(false).create();
    }
}
