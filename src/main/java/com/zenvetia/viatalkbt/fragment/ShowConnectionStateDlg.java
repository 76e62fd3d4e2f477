/*
 * Shows one of two messages depending on whether the device is connected. When connected, the yes
 * button moves MainActivity to tip page 2; when not connected, yes only closes the dialog.
 * newInstance stores the flag both in a field and in the arguments bundle, and onCreateDialog
 * reads the bundle first, falling back to the field.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class ShowConnectionStateDlg extends DialogFragment {
    /**
     * False until newInstance or the arguments set it.
     */
    private boolean mIsConnected = false;

    public static ShowConnectionStateDlg newInstance(boolean isConnected) {
        ShowConnectionStateDlg dlg = new ShowConnectionStateDlg();
        Bundle args = new Bundle();
        // The key must match the one read in onCreateDialog.
        args.putBoolean("isConnected", isConnected);
        dlg.setArguments(args);
        // Also sets the field, so the value survives even if the arguments are missing.
        dlg.setIsConnected(isConnected);
        return dlg;
    }

    private void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The arguments bundle survives the fragment being recreated; the field is used only
            // as the fallback when the key is absent.
            mIsConnected = getArguments().getBoolean("isConnected", mIsConnected);
        }
        if (mIsConnected) {
            // The title and icon follow the package ID as in the other dialogs of this package.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                    .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon :
                            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1))
                    .setMessage(R.string.str_ble_state_ok_next_step)
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // getActivity() is null once the fragment is detached; otherwise the
                            // host must be MainActivity or the cast throws.
                            if (ShowConnectionStateDlg.this.getActivity() != null) {
                                ((MainActivity) ShowConnectionStateDlg.this.getActivity()).setTipPage(2);
                            }
                        }

                    }).create();
        } else {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                    .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon :
                            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1))
                    .setMessage(R.string.str_ble_state_not_ok_retry)
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        // Does nothing on its own; pressing the button just closes the dialog.
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                        }

                    }).create();
        }
    }
}
