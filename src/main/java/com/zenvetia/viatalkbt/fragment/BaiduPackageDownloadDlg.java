/*
 * Shows a confirmation dialog that asks about the offline package download, using the shared
 * dialog_simple_quest layout. The message and both button labels come from texts(), and the title
 * depends on the build's package id. The two scrolling text views act as buttons: Yes makes the
 * host MainActivity finish, and No only dismisses the dialog.
 */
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

public class BaiduPackageDownloadDlg extends DialogFragment {


    public static BaiduPackageDownloadDlg newInstance() {
        BaiduPackageDownloadDlg frag = new BaiduPackageDownloadDlg();
        return frag;
    }

    /**
     * The message, Yes and No texts. ExitAppDlg asks its own question with the same dialog.
     */
    int[] texts() {
        return new int[] {R.string.Menu_baidu_offline_package_download_message, R.string.Com_download_title,
                R.string.str_cancel};
    }

    /**
     * The layout's own text views act as buttons instead of the AlertDialog's buttons, so their
     * click listeners are wired by hand. The dialog is created first so the No listener can
     * dismiss it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_simple_quest, null);
        TextView title = (TextView) v.findViewById(R.id.textView_title);
        TextView msg   = (TextView) v.findViewById(R.id.textView_message);

        MarqueeTextView btnYes = (MarqueeTextView) v.findViewById(R.id.btn_yes);
        MarqueeTextView btnNo = (MarqueeTextView) v.findViewById(R.id.btn_no);

        // Marquee lets long button labels scroll instead of being cut off.
        btnYes.setMarqueeEnable(true);
        btnNo.setMarqueeEnable(true);

        // PHONE2PC gets app_name, FONESIGN gets app_name_signking, and any other package id passes
        // -1.
        title.setText((CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) ? R.string.app_name :
            (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) ? R.string.app_name_signking :  -1);
        int[] texts = texts();
        msg.setText(texts[0]);

        btnYes.setText(texts[1]);
        btnNo.setText(texts[2]);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(v);

        final AlertDialog _dialog = alertDialogBuilder.create();

        // Add the buttons
        btnYes.setOnClickListener(new View.OnClickListener() {
            // The cast requires the host to be MainActivity. doFinish runs before the activity
            // itself is finished.
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).doFinish();
                BaiduPackageDownloadDlg.this.getActivity().finish();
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
