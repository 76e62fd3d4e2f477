/*
 * Builds an alert whose message depends on a minute count, with the title and icon chosen from the
 * package id. newInstance puts the count in the fragment arguments, so it survives the fragment
 * being recreated, and onCreateDialog reads it back. OK closes the alert and does nothing else.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class VibrationExplainDlg extends DialogFragment {

	public static VibrationExplainDlg newInstance(int minute) {
        VibrationExplainDlg frag = new VibrationExplainDlg();
        Bundle args = new Bundle();
        args.putInt("MINUTE", minute);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = "";
        int minute = getArguments().getInt("MINUTE");
        // The checks use strict greater-than: 6 or more minutes picks the over-5 text, 3 to 5
        // picks the over-2 text, and 2 or less, including zero or a negative count, picks the
        // time-up text.
        if(minute > 5){
        	message = getString(R.string.vibration_tip_over_5_min);
        }else if(minute > 2){
        	message = getString(R.string.vibration_tip_over_2_min);
        }else{
        	message = getString(R.string.vibration_tip_only_time_up);
        }
        
        int packageId = CommonUtility.getPackageId(); 
        int packageIDString;
        int appIcon;
        // The title and the icon are each chosen by separate checks on the same package id.
        if(packageId == Define.PACKAGE.PHONE2PC){
        	packageIDString = R.string.app_name;
        } else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
        	packageIDString = R.string.app_name_signking;
        } else {
        	packageIDString = -1;
        }        
        
        if(CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
        	appIcon = R.mipmap.app_icon;
        } else if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
        	appIcon = R.mipmap.fonesign;
        } else {
        	appIcon = -1;
        } 
        
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(packageIDString)
                .setIcon(appIcon)
                .setMessage(message)
                .setPositiveButton(R.string.general_ok, null)
                .create();
        return alert;
    }
}
