/*
 * Shows a dialog that lists three cloud storage choices and reports the one the user taps.
 * newInstance creates the fragment and stores the Handler. onCreateDialog then fills the labels
 * from string resources and binds the adapter to the list. A tap sends the value for that row to
 * the handler and dismisses the dialog. Labels and values are parallel arrays: the same position
 * picks both.
 */
package com.zenvetia.signking.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.phone2pc.R;

public class CloudDialog extends DialogFragment{

    private static final String TAG = "ColorDialog";
    private Handler mHandler;
    private ListView mListView;
    /**
     * The handler should not be null, or onItemClick reports nothing before closing the dialog.
     */
    public static CloudDialog newInstance(Handler handler) {
        CloudDialog cloudDialog = new CloudDialog();
        cloudDialog.setHandler(handler);
        return cloudDialog;
    }

    /**
     * The row count comes from mCloudValue but each label comes from mCloudStrings, so both arrays
     * must keep the same length and order. The labels are filled in onCreateDialog before this
     * adapter is attached.
     */
    private BaseAdapter mCloudListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mCloudValue.length;
        }

        @Override
        public Object getItem(int position) {
            return mCloudValue[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row view is reused as is; a new row is inflated only when the list
                // has none to give.
                convertView = View.inflate(getActivity(), R.layout.layout_center_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_item);
            tv.setText(mCloudStrings[position]);
            return convertView;
        }
    };
    /**
     * These are the values sent to the handler, by row: position 0 sends 1, position 1 sends 3,
     * position 2 sends 5.
     */
    private static int[] mCloudValue = {1, 3, 5};
    private static String[] mCloudStrings = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // A color of 0 is fully transparent, so only the layout's own background shows around the
        // content.
        window.setBackgroundDrawable(new ColorDrawable(0));

        // getView reads these labels, so they must be set before setAdapter below. Their order
        // must match mCloudValue.
        mCloudStrings = new String[]{getActivity().getString(R.string.setting_cloud_drobox),
                getActivity().getString(R.string.setting_cloud_google),
                getActivity().getString(R.string.setting_cloud_vdisk)
        };

        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_choose_dialog);
        mListView = (ListView) dialog.findViewById(R.id.listview);
        mListView.setAdapter(mCloudListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Report the chosen cloud service to the handler
                if (mHandler != null) {
                    // The message has what 6 and carries the row's value as an Integer in obj. For
                    // example, tapping the second row sends Integer 3.
                    mHandler.obtainMessage(6, Integer.valueOf(mCloudValue[position])).sendToTarget();
                }
                // The dialog closes after a tap whether or not a handler was set.
                dismiss();
            }
        });
        return dialog;
    }

    private void setHandler(Handler handler) {
        mHandler = handler;
    }

}
