/*
 * Shows and edits a list of profile entries stored through the shared database manager, switching
 * between a read-only list and an editable list within one screen. Both lists are backed by the
 * same ArrayList, so edits made in the editable list show up in the read-only one once its adapter
 * is notified. Add, modify and delete requests come from the editable adapter through a click
 * listener and open dialogs that write to the database and refresh the list. When started with the
 * "is_from_SA" extra, only the editable list is used, and leaving returns an "is_modify" result to
 * the caller.
 */
package com.zenvetia.phone2pc.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.adapter.ProfileItemClickListener;
import com.zenvetia.phone2pc.adapter.ProfileReadableAdapter;
import com.zenvetia.phone2pc.adapter.ProfileWritableAdapter;
import com.zenvetia.phone2pc.manager.DBManger;
import com.zenvetia.phone2pc.manager.SKDataBase.ProfileItem;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;

public class ProfileActivity extends Activity
{
	private OrientationEventListener orientationEventListener;
	
    /**
     * Set by any confirmed add, edit or delete; it tells showReadableListView to refresh and is
     * returned to the caller by goSignature.
     */
    private boolean mIsModify = false;
    /**
     * True when the launching intent carries "is_from_SA"; in that mode the read-only list and its
     * adapter are never set up and every exit goes through goSignature.
     */
    private boolean mOnlyShowEditView = false;

    private ArrayList<ProfileItem> mProfileItemsReadable = null;
    /**
     * Refers to the same list object as mProfileItemsReadable, not a copy.
     */
    private ArrayList<ProfileItem> mProfileItemsWritable = null;

    private Button mEditProfileBT = null;
    private Button mDoneProfileBT = null;
    private ImageView mAddIV = null;
    
    private ListView mProfileReadableLV = null;
    private ListView mProfileWritableLV = null;

    private LayoutInflater mLayoutInflater = null;

    private ProfileReadableAdapter mProfileReadableAdapter = null;
    private ProfileWritableAdapter mProfileWritableAdapter = null;

    private ProfileItemClickListener mProfileItemClickListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // init must run after setContentView, because every view lookup inside it depends on the
        // inflated layout.
        init();
        
        if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
	        // Only the FONESIGN package gets this listener, which adjusts system UI flags as the
	        // display rotation changes.
	        orientationEventListener = new OrientationEventListener(this)
	        {
				public void onOrientationChanged(int arg0)
				{
					WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int currentRotation = manager.getDefaultDisplay().getRotation();
		            
		            // On a new rotation it hides the status and navigation bars; when the rotation
		            // is unchanged it applies the flag value 16 instead.
		            if (mLastRotation != currentRotation){
		                mLastRotation = currentRotation;
		                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		            }else{
		            	getWindow().getDecorView().setSystemUiVisibility(16);
		            }
				}
			};
		}
    }

    /**
     * Last display rotation seen by the orientation listener; starts at 0.
     */
    private int mLastRotation = 0; 
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Nothing to relabel if the list failed to load or is empty.
        if (mProfileItemsWritable == null || mProfileItemsWritable.size() <= 0)
        {
            return ;
        }

        // When this check passes, the first three entries are treated as the fixed name, address
        // and ltd rows and get their titles reset from the current string resources.
        if (!mProfileItemsWritable.get(0).equals(getString(R.string.profile_name)))
        {
            String[] titles = {
                    getString(R.string.profile_name) , getString(R.string.profile_address),
                    getString(R.string.profile_ltd)};

            for (int i = 0; i < 3; i++)
            {
            	mProfileItemsWritable.get(i).mTitle = titles[i];
            }
        }
    }
    
    private void init()
    {
        if (getIntent() != null)
        {
           Bundle extra = getIntent().getExtras();
           if( extra != null )
           {
        	   // A missing key yields false, so a normal launch shows the read-only list first.
        	   mOnlyShowEditView = extra.getBoolean("is_from_SA");
           }
        }
    	
        mAddIV = (ImageView) findViewById(R.id.btn_add);

        if (mAddIV != null)
        {
        	mAddIV.setOnClickListener(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                    // A null item with insert set to true opens an empty dialog for a new entry.
                    showModifyProfileItemAlertDialog(null, true);
                }
            });
        }
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mProfileItemClickListener = new ProfileItemClickListener()
        {
            public void onProfileItemClick(ItemAction action, ProfileItem item)
            {
                switch (action)
                {
                    case ADD:
                    {
                        showModifyProfileItemAlertDialog(item, true);
                    }
                    break;

                    case MODIFY:
                    {
                        showModifyProfileItemAlertDialog(item, false);
                    }
                    break;

                    case DEL:
                    {
                        showDelProfileItemAlertDialog(item);
                    }
                    break;
                }
            }
        };

        // initToolEvent must run before the list setup, because initProfileWritableListView
        // changes the visibility of the buttons it looks up.
        initToolEvent();

        // init ProfileReadableListView
        initProfileReadableListView();
        
        // init ProfileWritableListView
        initProfileWritableListView();
    }

    private void initToolEvent()
    {
        mEditProfileBT = (Button) findViewById(R.id.btn_edit_profile);
        if (mEditProfileBT != null)
        {
            mEditProfileBT.setOnClickListener(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                	// Switches into edit mode: the editable list, the Done button and the add icon
                	// become visible, and the Edit button is hidden.
                	mProfileReadableLV.setVisibility(View.GONE);
                    mProfileWritableLV.setVisibility(View.VISIBLE);

                    mEditProfileBT.setVisibility(View.INVISIBLE);
                    mDoneProfileBT.setVisibility(View.VISIBLE);
                    mAddIV.setVisibility(View.VISIBLE);
                }
            });
        }

        mDoneProfileBT = (Button) findViewById(R.id.btn_done_profile);
        if (mDoneProfileBT != null)
        {
        	mDoneProfileBT.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // In edit-only mode there is no read-only list to return to, so Done closes
                    // the screen and reports back.
                    if( mOnlyShowEditView )
                    {
                        goSignature();
                    }
                    else
                    {
                        showReadableListView();
                    }
                }
            });
        }

        Button backBT = (Button)findViewById(R.id.btn_back);
        if( backBT != null )
        {
        	backBT.setOnClickListener(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                    if( mOnlyShowEditView )
                    {
                        goSignature();
                    }
                    else
                    {
                        // From the read-only list, back leaves the screen; from the editable list,
                        // it first returns to the read-only view.
                        if ( mProfileReadableLV.getVisibility() == View.VISIBLE)
                        {
                            finish();
                        }
                        else
                        {
                            showReadableListView();
                        }
                    }
                }
            });
        }
    }

    private void showReadableListView()
    {
        /* update data */
        if (mIsModify)
        {
            // The flag is cleared here so the next edit session starts clean. Because the list is
            // shared, a notify call is enough to show the edits, with no reload needed.
            mIsModify = false;
            mProfileReadableAdapter.notifyDataSetChanged();
        }

        /* show view */
        mProfileReadableLV.setVisibility(View.VISIBLE);
        mProfileWritableLV.setVisibility(View.GONE);

        mEditProfileBT.setVisibility(View.VISIBLE);
        mDoneProfileBT.setVisibility(View.INVISIBLE);
        
        mAddIV.setVisibility(View.INVISIBLE);
    }

    private void initProfileReadableListView()
    {
    	mProfileReadableLV = (ListView) findViewById(R.id.lv_profile_readable);

        // Edit-only mode skips loading here; initProfileWritableListView then loads the data
        // itself, since mProfileItemsReadable is still null.
        if( !mOnlyShowEditView )
        {
            // The database manager is a lazily created global shared with other code, so it is
            // only created when missing.
            if (Global.mDBManger == null)
            {
                Global.mDBManger = new DBManger(this);
            }
            
            mProfileItemsReadable = new ArrayList<ProfileItem>();
            Global.mDBManger.loadProfiles(mProfileItemsReadable);

            mProfileReadableAdapter = new ProfileReadableAdapter(this, mProfileItemsReadable);
            mProfileReadableLV.setAdapter(mProfileReadableAdapter);
        }
    }

    private void initProfileWritableListView()
    {
    	mProfileWritableLV = (ListView) findViewById(R.id.lv_profile_writable);


        /* load data */
        if (Global.mDBManger == null)
        {
            Global.mDBManger = new DBManger(this);
        }
        if(  mProfileItemsReadable == null )
        {
        	mProfileItemsReadable = new ArrayList<ProfileItem>();
            Global.mDBManger.loadProfiles(mProfileItemsReadable);
        }
        // Both adapters now share one list, so add, modify and delete made through the editable
        // adapter also change what the readable adapter shows.
        mProfileItemsWritable = mProfileItemsReadable;
        

        /* init adapter */
        mProfileWritableAdapter = new ProfileWritableAdapter(this, mProfileItemsWritable,
                mProfileItemClickListener);
        mProfileWritableLV.setAdapter(mProfileWritableAdapter);

        // Edit-only mode opens straight into the editor view. This relies on initToolEvent having
        // already looked up the buttons.
        if( mOnlyShowEditView )
        {
        	mProfileReadableLV.setVisibility(View.GONE);
            mProfileWritableLV.setVisibility(View.VISIBLE);

            mEditProfileBT.setVisibility(View.INVISIBLE);
            mDoneProfileBT.setVisibility(View.VISIBLE);
            mAddIV.setVisibility(View.VISIBLE);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                // Returning false without calling super stops the default back handling from
                // finishing the activity in these cases. Back on the read-only list falls through
                // to super.
                if( mOnlyShowEditView )
                {
                    goSignature();
                    return false;
                }
                else
                {
                    if (mProfileWritableLV.getVisibility() == View.VISIBLE)
                    {
                        showReadableListView();
                        return false;
                    }
                }
            }
            break;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    private void showModifyProfileItemAlertDialog(final ProfileItem aProfileItem, final boolean aIsInsert)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Inflated with a null parent because the dialog supplies its own container.
        final View contentView = mLayoutInflater.inflate(R.layout.layout_edit_profile, null);

        int resId = -1;
        // The dialog title is the app name resource that matches the current package id.
        if ( CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
    		resId = R.string.app_name;
    	}else if( CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
    		resId = R.string.app_name_signking;
    	}
        
        alertDialogBuilder.setTitle(getString(resId));

        final EditText titleET = (EditText) contentView.findViewById(R.id.et_profile_title);
        final EditText valueET = (EditText) contentView.findViewById(R.id.et_profile_value);
        
        // Only modify requests prefill the fields; inserts start blank even when an item is
        // passed.
        if (!aIsInsert && aProfileItem != null)
        {
            titleET.setText(aProfileItem.mTitle);
            valueET.setText(aProfileItem.mValue);
        }

        // The first three entries keep their titles fixed and only their values can be changed.
        // For example, an item at index 1 takes the else branch, while one at index 4, or any
        // insert, can edit both fields.
        if (aIsInsert || mProfileItemsWritable.indexOf(aProfileItem) >= 3)
        {
            alertDialogBuilder.setView(contentView);
            // Null listeners keep the buttons on the dialog. The real OK handler is attached after
            // show so a click does not dismiss the dialog automatically.
            alertDialogBuilder.setPositiveButton(getString(R.string.general_ok), null);
            alertDialogBuilder.setNegativeButton(getString(R.string.str_cancel), null);
            final AlertDialog dialog = alertDialogBuilder.create();

            titleET.setOnFocusChangeListener(new OnFocusChangeListener()
            {
				public void onFocusChange(View arg0, boolean hasFocus)
				{
					if( hasFocus )
		            {
		                // Keeps the soft keyboard visible while the title field has focus.
		                dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		            }
				}
            });
            dialog.show();

            // getButton only returns the button after show, which is why this handler comes after
            // dialog.show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener()
            {
				public void onClick(View v)
				{
					String title = titleET.getText().toString();
	                String value = valueET.getText().toString();

	                // An empty title keeps the dialog open and shows a toast; the value may be
	                // empty.
	                if (title.length() <= 0)
	                {
	                    showToast(getString(R.string.profile_title_is_empty));
	                }
	                else
	                {
	                    mIsModify = true;

	                    if (aIsInsert)
	                    {
	                        ProfileItem newProfileItem = new ProfileItem(title, value);
	                        Global.mDBManger.insertProfile(newProfileItem);

	                        // After an insert the shared list is cleared and reloaded from the
	                        // database in place, so both adapters keep pointing at the same object
	                        // and pick up the stored order.
	                        mProfileItemsWritable.clear();
	                        Global.mDBManger.loadProfiles(mProfileItemsWritable);
	                    }
	                    else
	                    {
	                    	// The item is changed in place inside the shared list before being
	                    	// written back.
	                    	aProfileItem.mTitle = title;
	                    	aProfileItem.mValue = value;
	                        Global.mDBManger.updateProfile(aProfileItem);
	                    }

	                    dialog.dismiss();

	                    mProfileWritableAdapter.notifyDataSetChanged();
	                }
				}
            });
        }
        else
        {
            alertDialogBuilder.setView(contentView);
            alertDialogBuilder.setPositiveButton(getString(R.string.general_ok), null);
            alertDialogBuilder.setNegativeButton(getString(R.string.str_cancel), null);
            final AlertDialog dialog = alertDialogBuilder.create();
            // Title field is locked for the fixed rows; focus moves to the value field so it can
            // be edited straight away.
            titleET.setBackground(null);
            titleET.setEnabled(false);

            valueET.requestFocus();
            valueET.setOnFocusChangeListener(new OnFocusChangeListener()
            {
				public void onFocusChange(View arg0, boolean hasFocus)
				{
					if( hasFocus )
		            {
		                dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		            }
				}
            });
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mIsModify = true;
                    // No empty check is made here, so a blank value is stored as is.
                    aProfileItem.mValue = valueET.getText().toString();
                    Global.mDBManger.updateProfile(aProfileItem);

                    dialog.dismiss();

                    mProfileWritableAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    private void showToast(String aMsg)
    {
        Toast.makeText(this, aMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a confirmation dialog; only OK deletes the item from the database and from the shared
     * list, then refreshes the editable adapter.
     */
    private void showDelProfileItemAlertDialog(final ProfileItem aProfileItem)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        
        
        int resId = -1;
        if ( CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC){
    		resId = R.string.app_name;
    	}else if( CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN){
    		resId = R.string.app_name_signking;
    	}
        
        alertDialogBuilder.setTitle(getString(resId));
        
        alertDialogBuilder.setMessage(getString(R.string.profile_del_query));
        alertDialogBuilder.setNegativeButton(getString(R.string.str_cancel), null);
        alertDialogBuilder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	mIsModify = true;

                Global.mDBManger.deleteProfile(aProfileItem);

                // Removal uses the list's equality check, so the item passed in by the adapter is
                // expected to be an element of this same list.
                mProfileItemsWritable.remove(aProfileItem);

                mProfileWritableAdapter.notifyDataSetChanged();
            }
        });
        alertDialogBuilder.show();
    }
    
    /**
     * Ends the screen with RESULT_OK and an "is_modify" flag, so the caller can tell whether any
     * add, edit or delete happened during this session.
     */
    private void goSignature()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_modify", mIsModify);
        intent.putExtras( bundle );
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
