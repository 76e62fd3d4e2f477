/*
 * Starts PermissionMain with a PermissionsPref whose three string lists are empty. It must finish
 * during setup with RESULT_OK and status 0 in its result intent, the reply that MainActivity's
 * request waits for.
 */
package com.zenvetia.permissionsmanager;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An empty permission list returns at once, with a result, as MainActivity's request expects. */
@RunWith(RobolectricTestRunner.class)
public class PermissionMainTest {

    @Test
    public void emptyPermissionListFinishesWithAResult() {
        PermissionsPref pref = new PermissionsPref(new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), true, 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionMain.class)
                .putExtra("PERMISSION_PREF", pref);
        PermissionMain activity = Robolectric.buildActivity(PermissionMain.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The -1 default makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("ActivityPermissionsResultStatus", -1));
    }
}
