/*
 * Shows a non-cancelable progress dialog for a file transfer in one of two layouts, chosen by the
 * type passed to newInstance. newInstance also keeps the instance in a static field, which setInfo
 * writes through. onCreateDialog inflates the chosen layout and binds its views, so setFileInfo,
 * updateProgress and setCancelTansSucess can only be called once the dialog has been created.
 * updateProgress moves the per-file bar from byte counts, adding a resend offset when resend mode
 * is on. Only the file count and type survive a rebuild by the system, through the saved state.
 */
package com.zenvetia.filetransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.phone2pc.R;

public class FileTransferDlg extends DialogFragment {
    /**
     * Type codes that choose the layout in onCreateDialog. TYPE_COUNT_FILE shows a files-done bar
     * and a per-file bar; TYPE_CURRENT_FILE shows a per-file bar, a percent label and a cancel
     * button; any other value binds no views.
     */
    public static final int TYPE_COUNT_FILE = 889;
	public static final int TYPE_CURRENT_FILE = 482;

    /**
     * Holds the last instance built by newInstance; setInfo writes through this field rather than
     * through this.
     */
    private static FileTransferDlg mFileTransferDlg = null;
    private TextView mTextViewCount;
    private TextView mTextViewMessage;
    private TextView mTextPercent;
    private ProgressBar mProgressBarCount;
    private ProgressBar mProgressBarFile;
    private Button mButtonCancel;
    private int mFileCount;
    private int mDlgType = TYPE_COUNT_FILE;
    private String mFileName;
    private long mFileSize;
    private int mResendProgressCount = 0;
    private int mResendLastProgressCount = 0;
    /**
     * Bytes shown on the per-file bar. In resend mode it never moves backward;
     * getProgressBarFileLength reads it and setResendLastProgressCount writes it directly.
     */
    private long mFileCountSize = 0;
    private boolean mIsOnPause = false;

    public static FileTransferDlg newInstance(int fileCount, int dlgType) {
        mFileTransferDlg = new FileTransferDlg();
        mFileTransferDlg.mFileCount = fileCount;
        mFileTransferDlg.mDlgType = dlgType;
        mFileTransferDlg.setCancelable(false);
        return mFileTransferDlg;
    }

    private boolean mIsResend = false;
    /**
     * Changes the stored count and type of the instance held in the static field. Views that are
     * already bound keep the layout and maximum set when the dialog was created.
     */
    public void setInfo(int fileCount, int dlgType) {
        mFileTransferDlg.mFileCount = fileCount;
        mFileTransferDlg.mDlgType = dlgType;
    }

    /**
     * Needs the views bound by onCreateDialog. For example, index 3 of 10 sets the count bar to 3
     * and shows "(3/10)". size becomes the per-file bar maximum, truncated to int.
     */
    public void setFileInfo(int index, long size, String name) {
        mFileSize = size;
        mFileName = name;
        if (mDlgType == TYPE_COUNT_FILE) {
            mProgressBarCount.setProgress(index);
            mTextViewCount.setText("(" + index + "/" + mFileCount + ")");
        }

        mProgressBarFile.setMax((int)mFileSize);
        mTextViewMessage.setText(mFileName);
    }

    public void setIsNeedResend(boolean isResend)
    {
        mIsResend = isResend;
    }

    public void setResendProgressCount(int count)
    {
        mResendProgressCount = count;
    }

    public void setResendLastProgressCount(long count)
    {
        mFileCountSize = count;
    }

    private View.OnClickListener mCancelOnClickListener;

    public void setCancelOnClickListener(View.OnClickListener l) {
        mCancelOnClickListener = l;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the count and type are saved. After the system rebuilds the dialog, the name, size,
        // resend offsets and cancel listener start empty.
        outState.putInt("fileCount", mFileCount);
        outState.putInt("dlgType", mDlgType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        if (savedInstanceState != null) {
            mFileCount = savedInstanceState.getInt("fileCount", mFileCount);
            mDlgType = savedInstanceState.getInt("dlgType", mDlgType);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view;

        if (mDlgType == TYPE_COUNT_FILE) {
            view = inflater.inflate(R.layout.dialog_send_file, null);

            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoadingDialog);
            builder.setView(view);

            mProgressBarCount = (ProgressBar) view.findViewById(R.id.progressBar_count_proportion);
            mProgressBarCount.setMax(mFileCount);
            mProgressBarCount.setProgress(0);

            mTextViewCount = (TextView) view.findViewById(R.id.textView_count);
            mTextViewMessage = (TextView) view.findViewById(R.id.textView_message);

            mProgressBarFile = (ProgressBar) view.findViewById(R.id.progressBar_file_proportion);
            mProgressBarFile.setMax((int)mFileSize);
            mProgressBarFile.setProgress(0);

            mTextViewMessage.setText(mFileName);
        } else if (mDlgType == TYPE_CURRENT_FILE) {
            view = inflater.inflate(R.layout.dialog_send_file2, null);

            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoadingDialog);
            builder.setView(view);
            mTextViewMessage = (TextView) view.findViewById(R.id.textView_message);
            mTextPercent = (TextView) view.findViewById(R.id.textView_percent);
            mProgressBarFile = (ProgressBar) view.findViewById(R.id.progressBar_file_proportion);
            mButtonCancel = (Button) view.findViewById(R.id.btn_cancel);

            mProgressBarFile.setMax((int) mFileSize);
            mProgressBarFile.setProgress(0);

            mTextViewMessage.setText(mFileName);
            mTextPercent.setText("0%");

        }

        builder.setCancelable(false);

        // Only the TYPE_CURRENT_FILE layout has a cancel button. The listener is read at click
        // time; a dialog that the system rebuilt has none and just closes.
        if (mButtonCancel != null) {
            mButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCancelOnClickListener != null) {
                        mCancelOnClickListener.onClick(v);
                    } else {
                        dismiss();
                    }
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Dismisses only while the dialog is shown and setStatus has not marked it paused; a call made
     * while paused is dropped, not queued.
     */
    public void closeDlg() {
        if (getDialog() != null && getDialog().isShowing()) {
            if (mIsOnPause == false) {
                dismiss();
            }
        }
    }


    /**
     * Relabels the cancel button. Only TYPE_CURRENT_FILE binds that button, so this needs that
     * layout and a created dialog.
     */
    public void setCancelTansSucess() {
        mButtonCancel.setText(getResources().getString(R.string.str_confirm));
    }

    public void setStatus(boolean isOnPause)
    {
        mIsOnPause = isOnPause;
    }

    public long getProgressBarFileLength()
    {
        return mFileCountSize;
    }
	
	/**
	 * In resend mode readCount is counted from the resend offset, and the bar acts as a high-water
	 * mark. With an offset of 1000 and the bar at 1500, readCount 300 gives 1300 and leaves the
	 * bar at 1500, while 700 gives 1700 and moves the bar. Without resend the bar takes readCount
	 * directly, even if it is smaller.
	 */
	public void updateProgress(long readCount) {
        if (mIsResend) {
            if (mFileCountSize >= mResendProgressCount + readCount) {
                mProgressBarFile.setProgress((int)mFileCountSize);
                readCount = mFileCountSize;
            } else {
                readCount += mResendProgressCount;
                mFileCountSize = readCount;
                mProgressBarFile.setProgress((int)mFileCountSize);
            }
        } else {
            mFileCountSize = readCount;
            mProgressBarFile.setProgress((int) mFileCountSize);
        }

        // The percent uses the value just shown, divided by mFileSize: 1700 of 2000 bytes gives
        // 85%. A zero size gives 0% for a zero count, and otherwise the int cast of infinity turns
        // into Integer.MAX_VALUE.
        if (mDlgType == TYPE_CURRENT_FILE) {
            String strPercent = "" + (int) (((float)readCount / (float) mFileSize) * 100.0f) + "%";
            mTextPercent.setText(strPercent);
        }
	}
}
