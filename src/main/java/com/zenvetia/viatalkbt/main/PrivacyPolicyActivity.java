/*
 * Shows the privacy policy page in a WebView, choosing the HTML file by the country code of the
 * current configuration locale, with the accept, reject and close buttons hidden. When the package
 * id is FONESIGN it also builds an orientation listener that changes the decor view's system UI
 * flags, based on whether the display rotation differs from the last one seen. onDestroy unbinds
 * the layout's drawables and then destroys the WebView.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class PrivacyPolicyActivity extends Activity {

	private static final String TAG = "PrivacyPolicyActivity";
	
	WebView mWebView = null;
	ImageButton mCloseBtn = null;
	String mUrl = null;
	
	private Button mAcceptBtn;
	private Button mRejectBtn;
	/**
	 * Last value returned by Display.getRotation(), starting at 0, so a first callback at rotation
	 * 0 takes the else branch in the listener.
	 */
	private int mLastRotation = 0;
	private OrientationEventListener orientationEventListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.help);
		
		mWebView = (WebView) findViewById(R.id.ime_help_view);
		mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);
		
		mAcceptBtn = (Button) findViewById(R.id.btn_accept_terms);
		mRejectBtn = (Button) findViewById(R.id.btn_reject_terms);
        mAcceptBtn.setVisibility(View.GONE);
        mRejectBtn.setVisibility(View.GONE);
        mCloseBtn.setVisibility(View.GONE);
		
		// Base path only; exactly one per-locale file name is appended by the branches below.
		mUrl = "http://privacy.example/manual/Privacy_Policy";
		// The comparisons ignore case. For example, a zh_TW locale gives "TW" and loads
		// Privacy_CHT.htm, while any country not listed, including an empty one, falls through to
		// Privacy_ENG.htm.
		String strLocaleCountry = getResources().getConfiguration().locale.getCountry();		
		if (strLocaleCountry.compareToIgnoreCase("CN") == 0)  {// China , zh_CN
			mUrl += "/Privacy_CHS.htm";
		} else if (strLocaleCountry.compareToIgnoreCase("TW") == 0 || 
				   strLocaleCountry.compareToIgnoreCase("HK") == 0) {// Taiwan / Hong Kong
			mUrl += "/Privacy_CHT.htm";
		} else if (strLocaleCountry.compareToIgnoreCase("JA") == 0 ||
				   strLocaleCountry.compareToIgnoreCase("JP") == 0 ||
				   strLocaleCountry.compareToIgnoreCase("JAP") == 0) { // Japan, ja_JP
			mUrl += "/Privacy_JP.htm";
		} else if (strLocaleCountry.compareToIgnoreCase("KO") == 0 ||
				   strLocaleCountry.compareToIgnoreCase("KR") == 0 ||
				   strLocaleCountry.compareToIgnoreCase("KOR") == 0) {
			mUrl += "/Privacy_KR.htm";
		} else {
			mUrl += "/Privacy_ENG.htm";
		}
		
	    mWebView.loadUrl( mUrl );   
	    
		if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			orientationEventListener = new OrientationEventListener(this) {
				@Override
				public void onOrientationChanged(int angle) {
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int degree = wm.getDefaultDisplay().getRotation();
					// A changed rotation is stored and gets the stable, fullscreen and
					// hide-navigation flags; an unchanged rotation gets the fixed flag value
					// instead.
					if (mLastRotation != degree) {
						mLastRotation = degree;
						Window win = getWindow();
						win.getDecorView().setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					} else {
						Window win = getWindow();
						win.getDecorView().setSystemUiVisibility(16);  
					}
				}
			};
		}
	}		
	
	@Override
	public void onPause() {
		super.onPause();		
		mCloseBtn.invalidate();
	}

	@Override
	protected void onDestroy() {
		// Drawables are unbound before super.onDestroy, while the view tree is still reachable.
		// The WebView is destroyed and nulled afterwards, so any later access sees null.
		CommonUtility.unbindDrawables(findViewById(R.id.help_relative_layout));
		super.onDestroy();
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}

}
