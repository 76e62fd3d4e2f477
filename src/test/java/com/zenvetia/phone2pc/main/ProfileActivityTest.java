/*
 * Drives ProfileActivity through its dialogs and then reads SingKingDB.db directly to check what
 * was stored. fill answers the latest AlertDialog, and row builds a fresh row view from the list
 * adapter, so clicks act on the adapter's current data. Done must finish with is_modify set, and
 * the Profile table must then hold the expected values in _id order.
 */
package com.zenvetia.phone2pc.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles edited through ProfileActivity persist in SingKingDB.db. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private AppSession mApp;

    @After
    public void closeLink() throws Exception {
        AppSession.end(mApp);
    }

    @Test
    public void profilesInsertedEditedAndDeletedPersistInTheDatabase() throws Exception {
        // FoneSign's profile button opens the macro tab; its Edit opens ProfileActivity.
        mApp = AppSession.onFoneSign();
        Intent intent = AppSession.tap(mApp.activity, R.id.btn_profile);
        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        intent = AppSession.tap(sign, R.id.tv_edit);
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Rows 0 to 2 are the fixed profile rows; rows added with btn_add come after them.
        ListView list = profile.findViewById(R.id.lv_profile_writable);

        // The two added rows become positions 3 and 4; position 3 is then edited and position 4
        // deleted.
        profile.findViewById(R.id.btn_add).performClick();
        fill("Phone", "555-0100");
        profile.findViewById(R.id.btn_add).performClick();
        fill("Fax", "555-0199");
        row(list, 3).findViewById(R.id.ll_profile_item).performClick();
        fill("Phone", "555-0123");
        // Row 0 is a fixed row, so its dialog is filled with a null title and only its value
        // changes.
        row(list, 0).findViewById(R.id.ll_profile_item).performClick();
        fill(null, "Ann Lee");
        // The three fixed rows cannot be deleted; later rows can.
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.iv_profile_item_modify).getVisibility());
        // The modify icon on an added row opens a delete confirmation, which BUTTON_POSITIVE
        // accepts.
        row(list, 4).findViewById(R.id.iv_profile_item_modify).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        profile.findViewById(R.id.btn_done_profile).performClick();
        assertTrue(profile.isFinishing());
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("is_modify", false));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(profile.getDatabasePath("SingKingDB.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        ArrayList<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT value FROM Profile ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        db.close();
        // Expected values: fixed row 0 with its new value, fixed rows 1 and 2 still empty, and the
        // edited row 3. Deleted row 4 is gone. Only the value column is checked, not titles.
        assertEquals(Arrays.asList("Ann Lee", "", "", "555-0123"), rows);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on each call, so the view reflects
        // current data rather than a recycled row.
        return list.getAdapter().getView(position, null, list);
    }

    /** Fills the open profile dialog (a null title leaves the fixed title) and taps OK. */
    private static void fill(String title, String value) {
        // Always the most recent dialog, which is the one the preceding click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (title != null) {
            ((EditText) dialog.findViewById(R.id.et_profile_title)).setText(title);
        }
        ((EditText) dialog.findViewById(R.id.et_profile_value)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
