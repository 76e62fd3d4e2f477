/*
 * Supplies three string ids to its parent dialog and adds no behaviour of its own.
 */
package com.zenvetia.viatalkbt.fragment;

import com.zenvetia.viatalkbt.R;

/**
 * Asks whether to leave the app. Yes runs MainActivity's doFinish and finishes it; No only
 * dismisses the dialog, as in BaiduPackageDownloadDlg, whose dialog it shows with its own texts.
 */
public class ExitAppDlg extends BaiduPackageDownloadDlg {

    public static ExitAppDlg newInstance() {
        return new ExitAppDlg();
    }

    @Override
    int[] texts() {
        return new int[] {R.string.views_exit_app_message, R.string.str_yes, R.string.str_no};
    }
}
