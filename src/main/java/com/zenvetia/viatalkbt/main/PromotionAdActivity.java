/*
 * Shows a promotion screen whose bottom buttons depend on the "isShowButton" extra, then runs
 * SuperStoreUtility's check command off the main thread to choose its content. If the check
 * succeeds and the default time zone maps to "TW", it shows a local panel: two scaled bitmaps plus
 * three asset GIFs in WebViews, where tapping the second image opens PPMarketActivity. Otherwise
 * it loads a remote page in the main WebView, built by getAdUrl from the OS version, app version,
 * locale country and time-zone code. The back key steps back through that WebView's history before
 * finishing, and log output is suppressed when Global.ismIsCNVersion is set.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.advertisement.PPMarketActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.utility.SuperStoreUtility;

import java.util.Locale;
import java.util.TimeZone;

public class PromotionAdActivity extends Activity {
	private static final String TAG = "PromotionAdActivity";
	private WebView mWebView;
	private PopupWindow mPw;
	private LinearLayout mWebViewLayout;
	private LinearLayout mImageLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("onCreate");		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement_layout);	
		// Defaults to true when the extra is absent. True hides the close-button row and keeps the
		// remind/skip row; false does the opposite.
		boolean isShowButton = getIntent().getBooleanExtra("isShowButton", true);
		((Button)findViewById(R.id.ad_remind_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Remind only closes the screen and leaves the stored reminder count unchanged,
				// unlike skip, which writes -1 first.
				finish();				
			}});
		((Button)findViewById(R.id.ad_skip_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// dismiss the reminder forever
				PreferenceInfoManager.getInstance(PromotionAdActivity.this).setReminderCount(-1);
				finish();				
			}});
		((Button)findViewById(R.id.ad_close_button)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();				
			}});
		if (isShowButton == false) {
			((LinearLayout)findViewById(R.id.ad_button_linerlayout)).setVisibility(View.GONE);				
		} else {
			((LinearLayout)findViewById(R.id.ad_close_button_linerlayout)).setVisibility(View.GONE);	
		}			
		mWebView = (WebView)findViewById(R.id.ad_webView);
		mWebViewLayout = (LinearLayout)findViewById(R.id.web_layout);
		mImageLayout = (LinearLayout)findViewById(R.id.ad_viatalk_info_layout);

		// The content choice happens in onPostExecute on the main thread, so neither mWebView nor
		// mImageLayout changes visibility until the check returns.
		InitTask mInitTask = new InitTask();
		mInitTask.execute();
	}
	
	private class InitTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is returned boxed and unboxed again by the && test in onPostExecute.
			boolean result = SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Check, null);
			return result;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			
			log("aBoolean = " + aBoolean);
		    
			
			// Both conditions must hold. For example, a successful check with a time zone mapping
			// to "JP" still takes the else branch and loads the remote page.
			if(aBoolean && isTaiwanRegional()) {//The information of Viatalk

		        mWebView.setVisibility(View.GONE);
		        mImageLayout.setVisibility(View.VISIBLE);

				// Each image is decoded and scaled to the full screen width by getScaledBitmap
				// before it is placed in its ImageView.
				final Bitmap bimapViatalkInfo1 = getScaledBitmap(R.drawable.viatalk_info_01);
		        final Bitmap bimapViatalkInfo2 = getScaledBitmap(R.drawable.viatalk_info_02);		        
		        getScaledBitmap(R.drawable.viatalk_info_03);
		        getScaledBitmap(R.drawable.viatalk_info_04);
		        getScaledBitmap(R.drawable.viatalk_info_05);
		        
		        ImageView imageView1 = (ImageView) PromotionAdActivity.this.findViewById(R.id.ad_viatalk_info_image1);
		        imageView1.setImageBitmap(bimapViatalkInfo1);
		        
		        final ImageView imageView2 = (ImageView) PromotionAdActivity.this.findViewById(R.id.ad_viatalk_info_image2);
		        imageView2.setImageBitmap(bimapViatalkInfo2);
		        
		        // The last three entries are animated GIFs from the app's assets, shown in
		        // WebViews with zoom, JavaScript, overview mode and wide viewport enabled so each
		        // fits the view width.
		        WebView webView3 = (WebView) PromotionAdActivity.this.findViewById(R.id.ad_viatalk_info_image3);
		        WebView webView4 = (WebView) PromotionAdActivity.this.findViewById(R.id.ad_viatalk_info_image4);
		        WebView webView5 = (WebView) PromotionAdActivity.this.findViewById(R.id.ad_viatalk_info_image5);
                WebSettings webSettings3 = webView3.getSettings();
                webSettings3.setSupportZoom(true);
                webSettings3.setBuiltInZoomControls(true);
                webSettings3.setJavaScriptEnabled(true);
                webSettings3.setLoadWithOverviewMode(true);	
				webSettings3.setUseWideViewPort(true);
                WebSettings webSettings4 = webView4.getSettings();
                webSettings4.setSupportZoom(true);
                webSettings4.setBuiltInZoomControls(true);
                webSettings4.setJavaScriptEnabled(true);
                webSettings4.setLoadWithOverviewMode(true);
                webSettings4.setUseWideViewPort(true);
                WebSettings webSettings5 = webView5.getSettings();
                webSettings5.setSupportZoom(true);
                webSettings5.setBuiltInZoomControls(true);
                webSettings5.setJavaScriptEnabled(true);
                webSettings5.setLoadWithOverviewMode(true);
                webSettings5.setUseWideViewPort(true);
                // Passing a plain WebViewClient makes navigation stay inside each WebView rather
                // than being sent to another app.
                webView3.setWebViewClient(new WebViewClient());  
                webView3.loadUrl("file:///android_asset/viatalk_info_03.gif");
                webView4.setWebViewClient(new WebViewClient());  
                webView4.loadUrl("file:///android_asset/viatalk_info_04.gif");
                webView5.setWebViewClient(new WebViewClient());  
                webView5.loadUrl("file:///android_asset/viatalk_info_05.gif");
		        
	            // The region is checked again at tap time, so a time-zone change made after the
	            // panel was built stops PPMarketActivity from starting.
	            imageView2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						if(isTaiwanRegional()){
							startPPMarket();
						}												
					}});
			}else{
		        mWebView.setVisibility(View.VISIBLE);
		        mImageLayout.setVisibility(View.GONE);

		        String url = getAdUrl(PromotionAdActivity.this);
				final WebSettings webSettings = mWebView.getSettings();		
				webSettings.setLoadWithOverviewMode(true);	
				webSettings.setUseWideViewPort(true);		
				webSettings.setJavaScriptEnabled(true);				
				mWebView.setWebViewClient(new WebViewClient());  
				mWebView.loadUrl(url);
			}		
		}
	}
	/**
	 * Decodes the full resource, then scales it to the screen width while keeping its aspect
	 * ratio. For example, a 540x960 image on a 1080-pixel-wide screen gives scale 2.0 and a
	 * 1080x1920 bitmap. The height is truncated by the int cast, and passing false to
	 * createScaledBitmap turns off filtering.
	 */
	private Bitmap getScaledBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
        
		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		int screenWidth = PromotionAdActivity.this.getWindowManager().getDefaultDisplay().getWidth();
		
		log("height = " + bitmapHeight);
		log("width = " + bitmapWidth);
		log("screenWidth = " +  screenWidth);
		
		// Scale to the screen width, keeping the aspect ratio.
		float scale = (float)screenWidth / (float)bitmapWidth;

		log("scale = " + scale);
		
		int scaledBitmapHeight = (int)(bitmapHeight * scale);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, scaledBitmapHeight, false);
		
		return scaledBitmap;
	}
	/**
	 * Decides the region from the default time-zone ID, mapped to a code by
	 * CommonUtility.convertIDToCode, and returns true only for "TW". The device locale plays no
	 * part in this.
	 */
	private boolean isTaiwanRegional () {
		log("isTaiwanRegional");
		// time zone id
		String timeZoneID = TimeZone.getDefault().getID();
		
		log("timeZoneID = " + timeZoneID);
		
		// timezone code
		String timeInfoCode = CommonUtility.convertIDToCode(timeZoneID);
		
		log("timeZoneCode = " + timeInfoCode);
		
		if(timeInfoCode.equals("TW"))
			return true;
		else
			return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
	    // Only key-down events are handled. Back is always consumed: it goes back in mWebView's
	    // history if there is any, otherwise it finishes. In the local-panel mode mWebView never
	    // loads a page, so back finishes at once.
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            if (mWebView.canGoBack()) {
	            	mWebView.goBack();
	            } else {
	                finish();
	            }	            
	            return true;
	        }
	    }	 
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy(){		
		// Dismisses the popup if it is showing, then detaches mWebView from its layout before
		// unbinding drawables, clearing cache and history, and destroying it.
		super.onDestroy();
		if (mPw != null && mPw.isShowing()) {
			mPw.dismiss();
		}		
		if (mWebViewLayout != null) {
			mWebViewLayout.removeView(mWebView);
		}		
		if (mWebView != null) {
			CommonUtility.unbindDrawables(mWebView);
	        mWebView.clearCache(true);
	        mWebView.clearHistory();
			mWebView.destroy();	
		}
	}
	/**
	 * Builds the query string in a fixed order, for example
	 * OSType=Android&OSV=<release>&SWV=<versionName>.<build
	 * date>&Product=viatalk&lang-ver=<country>&Regional=<code>. The values are concatenated
	 * without URL encoding.
	 */
	public String getAdUrl(Context context) {
		String version = "Android";
		String OSV = Build.VERSION.RELEASE;
		
		log("osVersion = " + OSV);
		
		// time zone id
		String timeZoneID = TimeZone.getDefault().getID();
		
		log("timeZoneID = " + timeZoneID);
		
		// timezone code
		String timeInfoCode = CommonUtility.convertIDToCode(timeZoneID);
		
		log("timeZoneCode = " + timeInfoCode);
		
		// language country
		String currentLang = Locale.getDefault().getCountry();
		
		log("currentLang = " + currentLang);
				
		PackageInfo info = null;
		try {
			info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);		
			context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The app version is the package versionName joined by a dot to
		// CommonUtility.getBuildDate().
		String SWV = info.versionName + "." + CommonUtility.getBuildDate();
		

		log("appVersion = " + SWV);

		log("appName = " + "viatalk");
		
		String Product = "viatalk";
		
		String url = "https://mobile.example/index.asp?"
			+ "OSType=" + version          + "&"
			+ "OSV=" + OSV				   + "&"
			+ "SWV=" + SWV				   + "&"
			+ "Product="+ Product		   + "&"
			+ "lang-ver=" + currentLang	   + "&"
			+ "Regional=" + timeInfoCode;
		
		log("htmlPath = " + url);
		
		return url;
	}
	
	private void startPPMarket(){
		log("startPPMarket");
		
		Intent intent = new Intent();
		intent.setClass(PromotionAdActivity.this, PPMarketActivity.class);
		startActivity(intent);
	}
	

	/**
	 * Logs to Log.d only when Global.ismIsCNVersion is false.
	 */
	private void log(String message) {
		if(!Global.ismIsCNVersion) {
			Log.d(TAG, message);
		}
	}
}
