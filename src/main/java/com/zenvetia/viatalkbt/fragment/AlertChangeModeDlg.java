/*
 * Subclass that only swaps the message id used by RecognitionWarningDlg's onCreateDialog. The
 * title, the icon and the single OK button all come from that class.
 */
package com.zenvetia.viatalkbt.fragment;

import com.zenvetia.viatalkbt.R;

/**
 * Explains sentence (non-instant) mode the first time the user switches to it. OK only, as in
 * RecognitionWarningDlg, whose dialog it shows with its own message.
 */
public class AlertChangeModeDlg extends RecognitionWarningDlg {

    public static AlertChangeModeDlg newInstance() {
        return new AlertChangeModeDlg();
    }

    @Override
    int message() {
        return R.string.views_change_mode_message;
    }
}
