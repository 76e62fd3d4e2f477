/*
 * Plays the permission round trip between two Robolectric activities. Setup drains every activity
 * MainActivity started at launch, keeps the PermissionMain intent and builds PermissionMain from
 * it. answer responds to the single permission PermissionMain last requested, and returnResult
 * hands its finished result back through the request intent. Tests must answer before calling
 * returnResult, because returnResult asserts that PermissionMain is already finishing.
 */
package com.zenvetia.permissionsmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runtime permissions: MainActivity asks PermissionMain for its permissions, PermissionMain
 * asks the user one permission at a time, and its result goes back to MainActivity, which finishes
 * on a denial and goes on when all are granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionResultFlowTest {

    private AppSession mApp;
    private MainActivity mMain;
    private Intent mRequest;
    private PermissionMain mPermissionMain;

    @Before
    public void startAppUpToThePermissionRequest() {
        mApp = AppSession.pastConsent();
        mMain = mApp.activity;
        Intent started;
        // The loop empties the started-activity queue; if PermissionMain was started more than
        // once, the last intent is kept.
        while ((started = shadowOf(mMain).getNextStartedActivity()) != null) {
            if (PermissionMain.class.getName().equals(started.getComponent().getClassName())) {
                mRequest = started;
            }
        }
        assertNotNull("MainActivity asks PermissionMain", mRequest);
        mPermissionMain = Robolectric.buildActivity(PermissionMain.class, mRequest).setup().get();
    }

    @After
    public void stopService() throws InterruptedException {
        AppSession.end(mApp);
    }

    /** The user's answer to the permission dialog that PermissionMain has open. */
    private void answer(int grantResult) {
        ShadowActivity.PermissionsRequest asked = shadowOf(mPermissionMain).getLastRequestedPermission();
        // A grant is recorded in the shadow application before the callback, so later permission
        // checks see the permission as held. A denial leaves it ungranted.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        mPermissionMain.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grantResult});
        // Idling lets PermissionMain post its next request or its finish.
        ShadowLooper.idleMainLooper();
    }

    /** Hands PermissionMain's result back to MainActivity as the platform does. */
    private void returnResult() {
        assertTrue(mPermissionMain.isFinishing());
        ShadowActivity shadow = shadowOf(mPermissionMain);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The original request intent is passed so that MainActivity can match the result to its
        // request.
        shadowOf(mMain).receiveResult(mRequest, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void aDeniedPermissionFinishesTheApp() {
        answer(PackageManager.PERMISSION_DENIED);
        returnResult();

        assertTrue(mMain.isFinishing());
    }

    @Test
    public void allPermissionsGrantedGoesOn() {
        // MainActivity asks for seven permissions, one dialog each.
        for (int i = 0; i < 7; i++) {
            assertFalse(mPermissionMain.isFinishing());
            answer(PackageManager.PERMISSION_GRANTED);
        }
        returnResult();

        assertFalse(mMain.isFinishing());
    }
}
