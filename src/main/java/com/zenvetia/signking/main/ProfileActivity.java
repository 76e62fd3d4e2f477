/*
 * Lets the user view and edit profile entries stored through the shared Global.mDBManger. Two list
 * views show the same ArrayList: a readable one, and a writable one whose adapter reports ADD,
 * MODIFY and DEL actions to mProfileItemClickListener. Those actions open dialogs that write to
 * the database and change the shared list. They also set mIsModify, which later triggers a refresh
 * of the readable list or is returned to the caller. When the launching intent has the
 * "is_from_SA" extra, only the edit view is shown. In that mode, Back and Done finish the activity
 * with a result.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvetia.phone2pc.R;
import com.zenvetia.signking.adapter.ProfileItemClickListener;
import com.zenvetia.signking.adapter.ProfileReadableAdapter;
import com.zenvetia.signking.adapter.ProfileWritableAdapter;
import com.zenvetia.signking.manager.DBManger;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;
import com.zenvetia.viatalkbt.main.Global;

import java.util.ArrayList;

public class ProfileActivity extends Activity {
	private ListView mlv_ProfileReadable = null;
	private ListView mlv_ProfileWritable = null;
	private ArrayList<ProfileItem> mProfileItemsReadable = null;
	private ArrayList<ProfileItem> mProfileItemsWritable = null;
	private ProfileReadableAdapter mProfileReadableAdapter = null;
	private ProfileWritableAdapter mProfileWritableAdapter = null;
	private Button mbtn_EditProfile = null;
	private Button mbtn_DoneProfile = null;
	private ProfileItemClickListener mProfileItemClickListener = null;
	/**
	 * This flag is set by every save and delete. showReadableListView clears it once it has
	 * refreshed the readable list, and goSignature returns it as "is_modify".
	 */
	private boolean mIsModify = false;
	private LayoutInflater mLayoutInflater = null;
	private ImageView mImageViewAdd = null;
	/**
	 * This flag is true when the activity was launched with "is_from_SA". Then the readable list
	 * is never built, and Done, Back and the back key all go to goSignature.
	 */
	private boolean mOnlyShowEditView = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		init();
	}
	
	private void init() {
		if( getIntent() != null ) {
			Bundle bundle = getIntent().getExtras();
			if( bundle != null ) {
				if( bundle.getBoolean("is_from_SA") ) {
					mOnlyShowEditView = true;
				}
			}
		}
		
		mImageViewAdd = (ImageView) findViewById(R.id.btn_add);
		if(mImageViewAdd != null) {
			mImageViewAdd.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					showModifyProfileItemAlertDialog(null, true);
				}
			});
		}
		
		mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// The writable adapter calls this listener. It sends ADD and MODIFY to the edit dialog,
		// with isInsert true or false, and DEL to the confirmation dialog.
		mProfileItemClickListener = new ProfileItemClickListener() {
			
			@Override
			public void onProfileItemClick(ItemAction itemAction, ProfileItem profileItem) {
				switch (itemAction) {
				case ADD:
					showModifyProfileItemAlertDialog(profileItem, true);
					break;
				case MODIFY:
					showModifyProfileItemAlertDialog(profileItem, false);
					break;
				case DEL:
					showDelProfileItemAlertDialog(profileItem);
					break;
				default:
					break;
				}
			}
		};
		
		// initToolEvent must run first: initProfileWritableListView changes the visibility of the
		// buttons it looks up. The readable list must be set up before the writable one, so that
		// the writable list can reuse the list already loaded.
		initToolEvent();
		
		initProfileReadableListView();
		initProfileWritableListView();
	}
	
	private void initToolEvent() {
		mbtn_EditProfile = (Button) findViewById(R.id.btn_edit_profile);
		if(mbtn_EditProfile != null) {
			mbtn_EditProfile.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This switches to edit mode: the writable list, the Done button and the add
					// button are shown, and the Edit button is hidden.
					mlv_ProfileReadable.setVisibility( View.GONE );
					mlv_ProfileWritable.setVisibility( View.VISIBLE );
					
					mbtn_EditProfile.setVisibility( View.INVISIBLE );
					mbtn_DoneProfile.setVisibility( View.VISIBLE );
					
					mImageViewAdd.setVisibility( View.VISIBLE );
				}
			});
		}
		
		mbtn_DoneProfile = (Button) findViewById(R.id.btn_done_profile);
		if(mbtn_DoneProfile != null) {
			mbtn_DoneProfile.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					if( mOnlyShowEditView ) {
						goSignature();
					} else {
						showReadableListView();
					}
				}
			});
		}
		
		Button btn_back = (Button) findViewById(R.id.btn_back);
		if( btn_back != null ) {
			btn_back.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In edit-only mode, Back returns a result. If the readable list is showing,
					// it closes the activity. If the writable list is showing, it goes back to the
					// readable list.
					if( mOnlyShowEditView ) {
						goSignature();
					} else if( mlv_ProfileReadable.getVisibility() == View.VISIBLE ) {
						ProfileActivity.this.finish();
					} else {
						showReadableListView();
					}
				}
			});
		}
	}
	
	private void showReadableListView() {
		// The readable adapter shares the list but was not told about edits, so it is notified
		// once here when something changed.
		if( mIsModify ) {
			mIsModify = false;
			mProfileReadableAdapter.notifyDataSetChanged();
		}
		mlv_ProfileReadable.setVisibility( View.VISIBLE );
		mlv_ProfileWritable.setVisibility( View.GONE );
		
		mbtn_EditProfile.setVisibility( View.VISIBLE );
		mbtn_DoneProfile.setVisibility( View.INVISIBLE );
		
		mImageViewAdd.setVisibility( View.INVISIBLE );
	}
	
	private void initProfileReadableListView() {
		mlv_ProfileReadable = (ListView) findViewById(R.id.lv_profile_readable);
		// In edit-only mode, both mProfileItemsReadable and mProfileReadableAdapter stay null. The
		// writable list then loads its own items.
		if( !mOnlyShowEditView ) {
			// The database manager is shared through Global and is created lazily by whichever
			// list needs it first.
			if( Global.mDBManger == null) {
				Global.mDBManger = new DBManger(this);
			}
	
			mProfileItemsReadable = new ArrayList<ProfileItem>();
			Global.mDBManger.loadProfiles(mProfileItemsReadable);
			
			mProfileReadableAdapter = new ProfileReadableAdapter(this, mProfileItemsReadable);
			mlv_ProfileReadable.setAdapter(mProfileReadableAdapter);
		}
	}
	
	private void initProfileWritableListView() {
		mlv_ProfileWritable = (ListView) findViewById(R.id.lv_profile_writable);
		if( Global.mDBManger == null) {
			Global.mDBManger = new DBManger(this);
		}
		
		if( mProfileItemsReadable == null ) {
			mProfileItemsReadable = new ArrayList<ProfileItem>();
			Global.mDBManger.loadProfiles(mProfileItemsReadable);
		}
		
		// Both lists share the same items
		mProfileItemsWritable = mProfileItemsReadable;
		
		mProfileWritableAdapter = new ProfileWritableAdapter(ProfileActivity.this, mProfileItemsWritable, mProfileItemClickListener);
		mlv_ProfileWritable.setAdapter(mProfileWritableAdapter);		
		
		// In edit-only mode the screen opens directly in the edit state that the Edit button would
		// produce.
		if( mOnlyShowEditView ) {
			mlv_ProfileReadable.setVisibility( View.GONE );
			mlv_ProfileWritable.setVisibility( View.VISIBLE );
			
			mbtn_EditProfile.setVisibility( View.INVISIBLE );
			mbtn_DoneProfile.setVisibility( View.VISIBLE );
			
			mImageViewAdd.setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// For the back key, edit-only mode returns a result and the writable view goes back to the
		// readable view; in both cases the method returns false. The default key handling is used
		// only when the readable view is showing, and for every other key.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if( mOnlyShowEditView ) {
				goSignature();
			} else if( mlv_ProfileWritable.getVisibility() == View.VISIBLE ) {
				showReadableListView();
			} else {
				isHandled = super.onKeyDown(keyCode, event);
			}
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}
	
	/**
	 * Opens a dialog with a title field and a value field. An insert opens it empty and ignores
	 * profileItem: the add button passes null. An edit fills it from profileItem. An edit of one
	 * of the first three entries locks the title so that only the value can change.
	 */
	private void showModifyProfileItemAlertDialog(final ProfileItem profileItem, final boolean isInsert) {
		AlertDialog.Builder modifyProfileDialog = new AlertDialog.Builder(this);
		
		View view = mLayoutInflater.inflate(R.layout.layout_edit_profile, null);
		modifyProfileDialog.setTitle(getString(R.string.app_name));
		final EditText et_title = (EditText) view.findViewById(R.id.et_profile_title);
		final EditText et_value = (EditText) view.findViewById(R.id.et_profile_value);
		
		if( !isInsert && profileItem != null) {
			et_title.setText(profileItem.title);
			et_value.setText(profileItem.value);
		}
		
		// The first three entries have fixed titles; only their values can be edited
		if( !isInsert && mProfileItemsWritable.indexOf(profileItem) < 3) {
			et_title.setBackground(null);
			et_title.setEnabled(false);
			et_value.requestFocus();
			
			modifyProfileDialog.setView(view);
			// The OK listener is null here and is attached after show, because getButton gives the
			// button only once the dialog is shown. A button listener attached this way leaves
			// closing the dialog to the code, which calls dismiss itself.
			modifyProfileDialog.setPositiveButton(getString(R.string.general_ok), null);  
			modifyProfileDialog.setNegativeButton(getString(R.string.general_cancel), null);  
		
			final AlertDialog dialog = modifyProfileDialog.create();
			// When the value field gets focus, the soft keyboard is forced to show for this
			// dialog.
			et_value.setOnFocusChangeListener(new View.OnFocusChangeListener()
		    {   
		        @Override
		        public void onFocusChange(View v, boolean hasFocus)
		        {   
		            if (hasFocus)
		            {
		            	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);    
		            }
		        }   
		    });
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					mIsModify = true;
					// Only the value is changed and stored; the locked title is left as it is.
					profileItem.value = et_value.getText().toString();
					Global.mDBManger.updateProfile(profileItem);
					dialog.dismiss();
					mProfileWritableAdapter.notifyDataSetChanged();
				}
			});
		} else {
			modifyProfileDialog.setView(view);
			modifyProfileDialog.setPositiveButton(getString(R.string.general_ok), null);  
			modifyProfileDialog.setNegativeButton(getString(R.string.general_cancel), null);
			final AlertDialog dialog = modifyProfileDialog.create();
			et_title.setOnFocusChangeListener(new View.OnFocusChangeListener()
		    {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus)
		        {   
		            if (hasFocus)
		            {
		            	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);    
		            }
		        }   
		    });
			dialog.show();
			
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					String title = et_title.getText().toString();
					String value = et_value.getText().toString();
					// An empty title shows a toast and the dialog stays open, because this
					// listener does not dismiss it in that case.
					if( title.length() <= 0 ) {
						showToast(getString(R.string.profile_title_is_empty));
					} else {
						mIsModify = true;
						if( !isInsert ) {
							profileItem.title = title;
							profileItem.value = value;
							Global.mDBManger.updateProfile(profileItem);
						} else {
							// After an insert, the shared list is cleared and reloaded from the
							// database rather than just adding to it. This keeps it matching the
							// stored rows, and the readable view sees the same contents because it
							// uses the same list.
							ProfileItem newProfileItem = new ProfileItem(title, value);
							Global.mDBManger.insertProfile(newProfileItem);
							mProfileItemsWritable.clear();
							Global.mDBManger.loadProfiles(mProfileItemsWritable);
						}
						dialog.dismiss();
						mProfileWritableAdapter.notifyDataSetChanged();						
					}
				}
			});
		}
	}
	
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void showDelProfileItemAlertDialog(final ProfileItem profileItem) {
		AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(this);
		delAlertDialog.setTitle(getString(R.string.app_name));
		delAlertDialog.setMessage(getString(R.string.profile_del_query));
		delAlertDialog.setNegativeButton(getString(R.string.general_cancel), null);
		delAlertDialog.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				mIsModify = true;
				// The item is removed from the database first and then from the shared list.
				// ArrayList.remove finds it by equals.
				Global.mDBManger.deleteProfile(profileItem);
				mProfileItemsWritable.remove(profileItem);
				mProfileWritableAdapter.notifyDataSetChanged();
			}
		});
		delAlertDialog.show();
	}
	
	/**
	 * The result is always RESULT_OK; the caller learns from "is_modify" whether anything was
	 * saved or deleted.
	 */
	private void goSignature() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_modify", mIsModify);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The titles of the first three entries are replaced in memory with the current string
	 * resources, so the fixed entries show localized titles. The database is not written here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refresh the titles of the three fixed entries from the string resources
		if( mProfileItemsWritable != null && mProfileItemsWritable.size() > 0 ) {
			ProfileItem profileItem = mProfileItemsWritable.get( 0 );
			if( !profileItem.equals(getString(R.string.profile_name)) ) {
				String temp[] = { getString(R.string.profile_name), getString(R.string.profile_address), getString(R.string.profile_ltd) };
				for (int i = 0; i < 3; i++) {
					ProfileItem item = mProfileItemsWritable.get( i );
					item.title = temp[i];
				}
			}
		}
	}
}
