/*
 * When CommonUtility.handleException accepts an uncaught error, the handler waits three seconds
 * and increments a crash counter stored through PreferenceInfoManager. It then either restarts
 * MainActivity or, once the counter reaches 3, resets the counter to 0 and finishes the activity.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.util.Log;

import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Activity activity;

    private PreferenceInfoManager mPreferenceInfoManager;

    public ExceptionHandler(Activity activity)
    {
        this.activity = activity;
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(activity);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // When handleException returns false, nothing further happens here, and the throwable is
        // not passed to any other handler.
        if (CommonUtility.handleException(ex, activity, mPreferenceInfoManager))
        {
            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {

            }

            int hasCrashTimes = mPreferenceInfoManager.getHasCrashTimes();
            hasCrashTimes++;

            mPreferenceInfoManager.setHasCrashTimes(hasCrashTimes);

            Log.d("ExampleVendor", "Restart times = " + hasCrashTimes);
            // For example, a stored 0 becomes 1 and the app restarts, while a stored 2 becomes 3,
            // fails the test, is reset to 0 and the activity finishes.
            if (hasCrashTimes < 3)
            {
                CommonUtility.reStartApp(activity, MainActivity.class);
            }
            else
            {
                mPreferenceInfoManager.setHasCrashTimes(0);
                activity.finish();
            }
        }
    }
}
