/*
 * After onFoneSign has started the app, opens FoneSignSettingActivity and then SettingActivity. On
 * each it checks lv_setting: five items, the About string at position 3, and a click there that
 * starts AboutActivity, whose version text must begin with Version 3.0.0.
 */
package com.zenvetia.phone2pc.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both settings screens open and their About item opens the about screen. In this
 * build (package com.zenvetia.phone2pc) FoneSign's setting button does the cloud login instead
 * and nothing starts these screens, so they are opened directly once the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    private AppSession mApp;

    @After
    public void closeLink() throws Exception {
        AppSession.end(mApp);
    }

    @Test
    public void settingsScreensOpenAndTheirAboutItemShowsTheVersion() throws Exception {
        mApp = AppSession.onFoneSign();
        // The same checks run on both classes, so both screens must keep About at the same
        // position among five items.
        for (Class<? extends Activity> settings : new Class[]{FoneSignSettingActivity.class, SettingActivity.class}) {
            Activity activity = Robolectric.buildActivity(settings).setup().get();
            ListView list = activity.findViewById(R.id.lv_setting);
            assertEquals(5, list.getAdapter().getCount());
            assertEquals(activity.getString(R.string.setting_about), list.getAdapter().getItem(3));
            // performItemClick gets a freshly built row view, position 3 and id 3. Idling lets the
            // start request land before it is read.
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
            String version = ((TextView) about.findViewById(R.id.tv_version)).getText().toString();
            assertTrue(version, version.startsWith("Version 3.0.0"));
        }
    }
}
