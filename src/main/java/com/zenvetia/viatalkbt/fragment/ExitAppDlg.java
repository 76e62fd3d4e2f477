package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

/**
 * Asks whether to leave the app. Yes runs MainActivity's doFinish and finishes it; No only
 * dismisses the dialog.
 */
public class ExitAppDlg extends DialogFragment {

    public static ExitAppDlg newInstance() {
        return new ExitAppDlg();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_simple_quest, null);
        TextView title = (TextView) v.findViewById(R.id.textView_title);
        TextView msg   = (TextView) v.findViewById(R.id.textView_message);

        MarqueeTextView btnYes = (MarqueeTextView) v.findViewById(R.id.btn_yes);
        MarqueeTextView btnNo = (MarqueeTextView) v.findViewById(R.id.btn_no);

        btnYes.setMarqueeEnable(true);
        btnNo.setMarqueeEnable(true);

        title.setText((CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) ? R.string.app_name :
            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) ? R.string.app_name_signking :  -1);
        msg.setText(R.string.views_exit_app_message);

        btnYes.setText(R.string.str_yes);
        btnNo.setText(R.string.str_no);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(v);

        final AlertDialog _dialog = alertDialogBuilder.create();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be a MainActivity; doFinish releases its services first.
                ((MainActivity) getActivity()).doFinish();
                ExitAppDlg.this.getActivity().finish();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dialog.dismiss();
            }
        });

        return _dialog;
    }
}
