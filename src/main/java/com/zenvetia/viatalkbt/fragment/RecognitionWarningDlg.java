/*
 * DialogFragment that builds a titled AlertDialog whose message comes from the overridable
 * message(), so subclasses reuse the same dialog with other text. The OK button has a null
 * listener, so pressing it only dismisses the dialog.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.utility.CommonUtility;

/**
 * Warns that Google speech recognition is not available on this phone. OK only.
 */
public class RecognitionWarningDlg extends DialogFragment {

    /**
     * A public no-argument constructor lets the framework recreate the fragment, for example after
     * rotation.
     */
    public RecognitionWarningDlg() {
    }

    /**
     * The message. AlertChangeModeDlg shows its own with the same dialog.
     */
    int message() {
        return R.string.str_recognition_warning;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getPackageId always returns PHONE2PC in this build, so the title is app_name and the
        // icon is app_icon.
        return new AlertDialog.Builder(getActivity())
                .setTitle(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.string.app_name :
                        (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.string.app_name_signking : -1))
                .setIcon(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC ? R.mipmap.app_icon
                        : (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN ? R.mipmap.fonesign : -1))
                .setMessage(message())
                .setPositiveButton(R.string.general_ok, null)
                .create();
    }
}
