/*
 * Subclass that only replaces PickImeDlg's message. The handler given to newInstance is attached
 * with setHandler before the dialog is returned.
 */
package com.zenvetia.viatalkbt.fragment;

import android.os.Handler;

import com.zenvetia.viatalkbt.R;

/**
 * Warns that the current input method keeps the microphone busy. The positive button posts
 * message 1 (show the input method picker) to the handler passed to newInstance, as in PickImeDlg,
 * whose dialog it shows with its own message.
 */
public class RecordingWarningDlg extends PickImeDlg {

    public static RecordingWarningDlg newInstance(Handler handler) {
        RecordingWarningDlg dlg = new RecordingWarningDlg();
        // The handler is set on the new instance before the caller can show the dialog.
        dlg.setHandler(handler);
        return dlg;
    }

    @Override
    int message() {
        return R.string.views_recording_warning_message;
    }
}
