/*
 * Checks CreatePDFAndUploadDlg's empty case under Robolectric. The shared photo list is emptied
 * and the dialog is shown on a bare FragmentActivity, and the main looper is drained so the
 * dialog's queued work runs. The test then checks that the fragment is gone, that the static
 * needCloseDlg flag is false, and that the handler got exactly one message, export_finish.
 */
package com.zenvetia.phone2pc.util;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.phone2pc.main.EditImageActivity;
import com.zenvetia.viatalkbt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** With no photo to export, the non-cancelable PDF dialog closes itself and reports the end. */
@RunWith(RobolectricTestRunner.class)
public class CreatePDFAndUploadDlgTest {

    @Test
    public void savePdfWithNoPhotoClosesTheDialogAndReportsFinish() {
        // PhotoInfoList is static and shared across tests, so it is cleared first; the empty case
        // does not depend on what earlier tests left in it.
        EditImageActivity.PhotoInfoList.clear();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Integer> reported = new ArrayList<>();
        // The callback records each message's what on the main looper, so reported fills only once
        // that looper is idled.
        Handler finish = new Handler(Looper.getMainLooper(), msg -> reported.add(msg.what));
        // as EditImageActivity shows it for the PDF kept on the phone
        CreatePDFAndUploadDlg dialog = CreatePDFAndUploadDlg.newInstance(finish, CreatePDFAndUploadDlg.ActionType.OnlyCreatePDF);
        dialog.show(host.getSupportFragmentManager(), "CreatePDFAndUploadDlg");
        // Runs the show transaction and whatever the dialog posts to the main looper, so the three
        // assertions see its end state.
        ShadowLooper.idleMainLooper();

        assertNull(host.getSupportFragmentManager().findFragmentByTag("CreatePDFAndUploadDlg"));
        assertFalse(CreatePDFAndUploadDlg.needCloseDlg);
        assertEquals(Collections.singletonList(R.id.export_finish), reported);
    }
}
