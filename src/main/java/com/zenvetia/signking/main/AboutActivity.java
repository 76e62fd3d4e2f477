/*
 * Builds the about screen. One button opens a page, whose address comes from a string resource,
 * through CommonUtility.goWebView. A label shows the package's versionName followed by a date. The
 * date is taken from the timestamp of the classes.dex entry inside the installed APK. All of this
 * is set up once, in onCreate, through init.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        init();
    }
    
    private void init() {
        
        // The button and the version label are both null-checked, so a layout without either one
        // just skips that part.
        Button btn_go_web = (Button) findViewById(R.id.btn_go_web);
        if(btn_go_web != null) {
            btn_go_web.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonUtility.goWebView(AboutActivity.this, getString(R.string.about_pp_http));
                }
            });
        }
        
        String buildDateStr ="";
        
        // Use the timestamp of classes.dex in the APK as the build date
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            // If the entry is absent, ze is null and this call throws. The catch below takes that
            // and any I/O error, leaving buildDateStr empty, so the label ends with the version
            // name and a trailing space.
            long time = ze.getTime();
            
            // SimpleDateFormat uses the device's default time zone, so the date shown can differ
            // by a day from the date in UTC.
            Format    fFormat    =    new    SimpleDateFormat("yyyy-MM-dd");   
            buildDateStr    =    fFormat.format(new    Date(time)); 
        } catch (Exception e) {
            e.printStackTrace();
        }
                            
        String versionString;
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // This fixed text replaces the version name only when the package lookup fails; the
            // date part is still added.
            versionString = "3.0.0";
            e.printStackTrace();
        }
        
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        if(tv_version != null) {
            tv_version.setText("Version "+versionString+" "+buildDateStr);
        }
    }
}
