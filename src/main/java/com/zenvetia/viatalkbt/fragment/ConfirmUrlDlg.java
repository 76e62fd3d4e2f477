/*
 * Shows a one-button alert with either the Windows or the Mac URL-confirmation message.
 * newInstance stores the flag both in the arguments Bundle and in the field. onCreateDialog
 * prefers the Bundle value and falls back to the field, so the choice holds when the dialog is
 * rebuilt from its arguments. The title and icon are chosen by CommonUtility.getPackageId().
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class ConfirmUrlDlg extends DialogFragment {


    /**
     * True selects the Windows message; false selects the Mac one.
     */
    private boolean mIsWindows = false;

    /**
     * The boolean given here is stored under the "isWindows" key, and the same value sets
     * mIsWindows.
     */
    public static ConfirmUrlDlg newInstance(boolean isConnected) {
        ConfirmUrlDlg fragment = new ConfirmUrlDlg();
        Bundle args = new Bundle();
        args.putBoolean("isWindows", isConnected);
        fragment.setArguments(args);
        fragment.setIsConnected(isConnected);
        return fragment;
    }

    private void setIsConnected(boolean isWindows) {
        mIsWindows = isWindows;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mIsWindows = getArguments().getBoolean("isWindows", mIsWindows);
        }

        if(mIsWindows)
        {
            // PHONE2PC selects app_name and app_icon, FONESIGN selects app_name_signking and
            // fonesign, and any other package id passes -1 for both.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                    .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon :
                            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1))
                    .setMessage(R.string.str_confirm_url_windows)
                    .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

                        // Has no body; pressing OK only closes the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }

                    }).create();
        }
        // Reached when mIsWindows is false; the title and icon are chosen as in the Windows
        // branch, with the Mac message.
        return new AlertDialog.Builder(getActivity())
                .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                        (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon :
                        (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1))
                .setMessage(R.string.str_confirm_url_mac)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }

                }).create();
    }
}
