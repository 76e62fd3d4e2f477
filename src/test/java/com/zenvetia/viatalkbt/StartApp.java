/*
 * Drives MainActivity through a first launch under Robolectric and prints each screen's visible
 * text instead of asserting anything. It finds the consent dialog by its positive button, prints
 * it and accepts it, then pages the first-run guide to its end and taps Start. Last it prints the
 * main menu and any dialog still showing. Every click is followed by idling the main looper so the
 * posted UI work runs before the next printout. print walks a view tree depth first and skips
 * hidden branches.
 */
package com.zenvetia.viatalkbt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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
        // setup() takes the activity through create, start, resume and visible, so dialogs shown
        // at startup are already in ShadowDialog's list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        AlertDialog consent = null;
        // The last showing AlertDialog that has a positive button wins; if none is found, only the
        // printout changes, since nothing is asserted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                consent = (AlertDialog) dialog;
            }
        }
        System.out.println("== First screen: " + (consent != null ? "the privacy consent dialog" : "no consent dialog"));
        if (consent != null) {
            print(consent.getWindow().getDecorView(), "  ");
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== After accepting: the first-run guide");
        ViewPager guide = activity.findViewById(R.id.tip_main_frame);
        print(guide.getChildAt(0), "  ");
        // Pages through the guide to its last page and taps Start.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        // Each child page the pager holds is searched for tip_main_button, and only a VISIBLE one
        // is clicked, so buttons hidden on other pages are left alone.
        for (int i = 0; i < guide.getChildCount(); i++) {
            View start = guide.getChildAt(i).findViewById(R.id.tip_main_button);
            if (start.getVisibility() == View.VISIBLE) {
                start.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        System.out.println("== After Start: the main menu");
        print(activity.findViewById(R.id.layout_main), "  ");
        // Any dialog still showing other than the accepted consent is printed after the menu.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog != consent && dialog.isShowing()) {
                System.out.println("== A dialog on top");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    /** Prints the texts of the shown views of a tree, one a line. */
    static void print(View view, String indent) {
        // A hidden view ends the walk for its whole subtree, so text inside a GONE or INVISIBLE
        // container is never printed; null also ends it.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and indent is passed down unchanged, so every printed line gets
        // the same indent whatever its depth.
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
