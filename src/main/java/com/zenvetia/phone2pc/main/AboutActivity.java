/*
 * Fills the About screen once from onCreate. It shows the product name for one package variant,
 * wires a button that opens the privacy-policy URL in a web view, and builds a version line. That
 * line joins the installed package's versionName with a fixed build date.
 */
package com.zenvetia.phone2pc.main;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		// init looks up views by id, so it must run after setContentView.
		init();
	}
	
	private void init(){
		TextView tv_no_title = (TextView)findViewById(R.id.tv_product_name);
		if(CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN &&  tv_no_title != null){
			tv_no_title.setText(R.string.app_name_signking);
		}
		
		Button btn_go_wev = (Button)findViewById(R.id.btn_go_web);
		if(btn_go_wev != null){
			btn_go_wev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommonUtility.goWebView(AboutActivity.this, getString(R.string.about_pp_http));
				}
			});
		}
		
		/* fixed build timestamp (ms) shown as yyyy-MM-dd */
		String str_build_time = "";
		try {
			ApplicationInfo appInfo = this.getPackageManager()
	           .getApplicationInfo( getPackageName(), 0);
			
			// This fixed millisecond timestamp is formatted in the device's default locale and
			// time zone, so the day shown can differ between zones.
			long time = 1586423654300L;
			String s  = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
			str_build_time = s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String strVersionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback text, used only when the package manager cannot find this app's own
			// package.
			strVersionName = "3.0.0";
			e.printStackTrace();
		}

		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		if(tv_version != null){
			// The result reads "Version <versionName> <yyyy-MM-dd>". If formatting threw, the date
			// part stays empty and a trailing space remains.
			tv_version.setText("Version " + strVersionName + " " + str_build_time);
		}
	}
}
