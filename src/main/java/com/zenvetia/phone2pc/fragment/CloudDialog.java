/*
 * Shows a title-less list dialog of cloud storage providers and reports the tapped one back to the
 * caller through a Handler. newInstance stores the Handler before the dialog is shown.
 * onCreateDialog fills the label array for the current package, binds the adapter, and on a tap
 * sends message 6 carrying the provider id for that row, then dismisses the dialog. The adapter
 * reads the id and label arrays at the same position, so row N shows label N and reports id N.
 */
package com.zenvetia.phone2pc.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.phone2pc.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class CloudDialog extends DialogFragment {

    // cloud service provider ids: 6 = Dropbox, 3 = Google
    private static int[] mCloudValue = new int[] { 6, 3 };
    /**
     * Filled in onCreateDialog only for the two package ids checked there. Index N labels
     * mCloudValue[N], so row 0 shows the Dropbox string and reports 6.
     */
    private static String[] mCloudStrings = null;

    /**
     * Receives the selection message. It may be null, in which case a tap only dismisses the
     * dialog.
     */
    private Handler mHandler;
    private ListView mListView;

    public static CloudDialog newInstance(Handler cloudDialogHandler) {
        CloudDialog newDialog = new CloudDialog();
        newDialog.setHandler(cloudDialogHandler);
        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        // A transparent background (color 0) means only the custom layout itself is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            mCloudStrings = new String[] {
                    getActivity().getString(R.string.setting_cloud_drobox),
                    getActivity().getString(R.string.setting_cloud_google)
            };
        } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            mCloudStrings = new String[]{
                    getActivity().getString(R.string.setting_cloud_drobox),
                    getActivity().getString(R.string.setting_cloud_google)
            };
            mCloudValue = new int[] { 6, 3 };
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
        dialog.setContentView(R.layout.layout_choose_dialog);// 设置自定义对话框样式
        mListView = (ListView) dialog.findViewById(R.id.listview);
        // The adapter takes its count from mCloudValue.length, so the number of rows follows the
        // id array, currently two.
        mListView.setAdapter(mCloudListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // message 6 carries the chosen cloud provider id
                if (CloudDialog.this.mHandler != null) {
                    // The position indexes mCloudValue directly, so tapping row 1 sends obj 3, the
                    // Google id, to the handler.
                    CloudDialog.this.mHandler.obtainMessage(6, mCloudValue[position]).sendToTarget();
                }
                
                CloudDialog.this.dismiss();
            }
        });
        
        return dialog;
    }

    private void setHandler(Handler cloudDialogHandler) {
        mHandler = cloudDialogHandler;
    }

    // 存放内容的Adapter
    private BaseAdapter mCloudListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // The id array, not the label array, decides the row count, so both arrays must keep
            // the same length.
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
                // Rows are recycled: a row is inflated only when no convertView is offered,
                // otherwise the offered one is just relabelled.
                convertView = View.inflate(getActivity(), R.layout.layout_center_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_item);
            tv.setText(mCloudStrings[position]);
            return convertView;
        }
    };
}
