package com.zenvetia.viatalkbt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvetia.viatalkbt.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the app under Robolectric as a user's launch would and
 * prints what the first screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // A phone with BLE, as the app requires.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== First screen: " + (consent != null && consent.isShowing() ? "privacy consent dialog" : "no dialog"));
        if (consent != null) {
            print(consent.getWindow().getDecorView(), "  ");
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== After accepting: main menu");
        print(activity.findViewById(android.R.id.content), "  ");
        Dialog top = ShadowDialog.getLatestDialog();
        if (top != null && top != consent && top.isShowing()) {
            System.out.println("== Dialog on top");
            print(top.getWindow().getDecorView(), "  ");
        }
    }

    /** Prints the texts of the shown views of a tree, one a line. */
    static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
