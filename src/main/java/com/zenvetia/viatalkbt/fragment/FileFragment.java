/*
 * Shows the file-transfer screen: it inflates fragment_file and, on each resume, finds the root
 * view, sets the toolbar title and a connection icon, and gives SocketServerService a listener.
 * The icon reflects whether the service has a destination address at the moment of the resume.
 * Every listener callback and the handler's switch are empty, so socket events and messages cause
 * no action here.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.listener.SocketServerListener;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.service.SocketServerService;

import java.net.Socket;

public class FileFragment extends Fragment {

	private MainActivity mActivity;
	private View mActivityRootView;

	private final static String TAG = "FileFragment_dev";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		log("FileFragment onAttach()");
		// The host must be MainActivity; any other activity makes this cast throw.
		mActivity = ((MainActivity) activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("FileFragment onCreate()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("FileFragment onCreateView()");
		return inflater.inflate(R.layout.fragment_file, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Before the view exists getView() returns null and mActivityRootView keeps its earlier
		// value, which setActionbar() then checks.
		View view = getView();
		if( view != null ) {
			mActivityRootView = view.findViewById(R.id.fragmentFile_root);
		}

		setActionbar();
		initWifiConnectionListener();
	}

	public void setActionbar() {
		
		// Without a root view there are no toolbar views to update.
		if( mActivityRootView == null ) {
			return;
		}
		View view = mActivityRootView.findViewById(R.id.setting);
		TextView txtTitle = (TextView) mActivityRootView.findViewById(R.id.textView);
		ImageView imgConnection = (ImageView) mActivityRootView.findViewById(R.id.img_connection);
		RelativeLayout myActionbar = (RelativeLayout) mActivityRootView.findViewById(R.id.relativeLayout_toolbar);
		
		// Consume touches so they do not reach views beneath the toolbar.
		myActionbar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		txtTitle.setText(R.string.str_function_file_transfer);
		// A non-null destination address is treated as connected and picks the _d icon; otherwise
		// the _n icon is shown.
		if( SocketServerService.getDestinationAddress() != null ) { //connected
			imgConnection.setImageResource(R.drawable.briefing_mode_normal_screen_d);
		} else {
			imgConnection.setImageResource(R.drawable.briefing_mode_normal_screen_n);
		}
		
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			}
			
		}
	};

	public void initWifiConnectionListener() {
		
		// Every callback of this listener does nothing, so while it is in place socket requests,
		// status notices, errors and failed connection checks trigger no work from this screen.
		SocketServerService.setSocketServerListener(new SocketServerListener() {

			@Override
			public void onRequestToSendReceive(Socket aSocket, byte[] aRecvBuf, int aRecvBufSize, long aFileSize, byte aReq2SendType) {

			}

			@Override
			public void onInitProcessFinish() {
				
			}

			@Override
			public void onStatusNotificationReceive(Socket aSocket, byte[] aRecvBuf, byte aStatus, int aFileType) {
			}

			@Override
			public void onErrorReceive(byte[] aRecvBuf, int aType) {
				
			}

			@Override
			public void onConnectCheckFailed() {
				
			} 
		});
	}
	
	private void log(String msg) {
		// Logs only when Global.ismIsCNVersion is false.
		if (!Global.ismIsCNVersion) {
			Log.d(TAG, msg);
		}
	}
}
