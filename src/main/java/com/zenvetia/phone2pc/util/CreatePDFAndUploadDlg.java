/*
 * Non-cancelable progress dialog that exports the edited photos to a PDF, uploads a PDF to cloud
 * storage and gets a shared link for it, or does both, as chosen by the static ActionType set in
 * newInstance. Once the layout first settles, run() starts either the export task, whose
 * completion message reaches mHandler, or, for OnlyUpload, an upload of the path saved in
 * preferences. The upload is a chain of CloudListener callbacks: create folder, upload, get file
 * entry, create shared link, with progress shown in the message text view. Each path that ends the
 * work calls exit(), which dismisses the dialog or flags it for closeDlg and sends export_finish
 * to the caller's handler. Results are left in the static fields success, uploadSuccess and
 * ShareLink.
 */
package com.zenvetia.phone2pc.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.libharupdf.ExportPDFTask;
import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.main.EditImageActivity;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.io.File;
import java.util.ArrayList;

public class CreatePDFAndUploadDlg extends androidx.fragment.app.DialogFragment {

    /**
     * Set true only after a shared link was obtained; reset in init.
     */
    public static boolean success;

    public static boolean uploadSuccess = false;

    /**
     * Link from the last successful shared-link request; it is not cleared between runs.
     */
    public static String ShareLink;

    /**
     * Static, so it is shared by all instances; run() and the export handler read it at the time
     * they execute.
     */
    public static ActionType mActionType = null;

    /**
     * Set when exit() could not dismiss the dialog directly; closeDlg() consumes it.
     */
    public static boolean needCloseDlg = false;

    private final String CLOUD_FOLDER_NAME = "Phone2PC";

    /**
     * Folder name used with the uploaded file's name for the getFile request and its fallback
     * path.
     */
    private static String mPDFFolder = "";

    private static Handler mHandler = null;

    /**
     * Files exported or picked for this run; the progress text shows the name of the first one.
     */
    private static ArrayList<File> mTempFiles = null;

    /**
     * The single PDF that is exported, uploaded, or both.
     */
    private static File mUploadFile = null;

    private CloudStorageManager mCloudStorageManager = null;

    private CloudEntry mTargetParentFolder = null;

    private CloudListener mCloudListener = null;

    /**
     * Caller's handler, sent export_finish whenever the dialog ends, whatever the outcome.
     */
    private static Handler mFinishMessage = null;

    private static TextView mMsgTV = null;

    private static Handler mUpdatePercentageHandler = null;

    /**
     * Latest instance, kept so the static closeDlg() can dismiss it.
     */
    private static CreatePDFAndUploadDlg mCreatePDFAndUploadDlg = null;

    /**
     * Static state is reset here, so creating a new instance replaces the action and finish
     * handler of any dialog still running.
     */
    public static CreatePDFAndUploadDlg newInstance(Handler finish, ActionType actionType) {

        mActionType = actionType;

        uploadSuccess = false;

        mFinishMessage = finish;

        mCreatePDFAndUploadDlg = new CreatePDFAndUploadDlg();

        mCreatePDFAndUploadDlg.setCancelable(false);

        needCloseDlg = false;

        return mCreatePDFAndUploadDlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LodingDialog);

        setCancelable(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.upload_dialog, container, false);

        // Kept static so the progress handler can update it.
        mMsgTV = (TextView) rootView.findViewById(R.id.tv_msg);

        init(rootView);

        return rootView;
    }

    @SuppressLint("HandlerLeak")
    private void init(final View aView) {

        // The list is reused across runs and emptied, so its first entry is always this run's
        // file.
        if (mTempFiles == null) {
            mTempFiles = new ArrayList<>();
        } else {
            mTempFiles.clear();
        }

        // check directory
        CommonUtility.checkSDSKDirExist();

        success = false;

        mCloudStorageManager = Global.mCloudManager;

        // Receives the export task's result: export_pdf_finish continues according to the action,
        // and any other message ends the dialog.
        mHandler = new Handler() {

            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                int what = msg.what;
                if (what == R.id.export_pdf_finish) {
                    // OnlyCreatePDF stops after the export; BOTH goes on to create the cloud
                    // folder and upload.
                    switch (mActionType) {
                        case OnlyCreatePDF:
                            exit();
                            break;
                        case BOTH:
                            getUploadCloudEntry();
                            break;
                        default:
                            break;
                    }
                } else {
                    exit();
                }
            }
        };

        // Gets the same name that createFolder uses, so getFile looks in the folder the upload
        // went to.
        mPDFFolder = CLOUD_FOLDER_NAME;
        // The handlers and the listener must exist before run() starts any task that reports to
        // them.
        setUpdatePercentageHandler();
        setCloudListener();

        // Work starts only after the first layout, so the progress views exist; the listener
        // removes itself so run() executes once.
        aView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                aView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                run();
            }
        });
    }

    private void run() {

        // OnlyCreatePDF and BOTH export first; OnlyUpload reuses the path stored by an earlier
        // OnlyCreatePDF run; ReCreateShareLink has no case here, so run() starts nothing for it.
        switch (mActionType) {
            case OnlyCreatePDF:
            case BOTH:
                savePDF();
                break;
            case OnlyUpload:
                String temp = PreferenceInfoManager.getInstance(getActivity()).getPDFPath();
                // An empty stored path or a missing file ends the dialog without uploading.
                if (temp.length() > 0) {
                    mUploadFile = new File(temp);
                    if (mUploadFile.exists()) {
                        mTempFiles.add(mUploadFile);
                        getUploadCloudEntry();
                    } else {
                        exit();
                    }
                } else {
                    exit();
                }
                break;
            default:
                break;
        }
    }

    private void savePDF() {

        // With no photos there is nothing to export, so the dialog ends at once.
        if (EditImageActivity.PhotoInfoList.size() > 0) {

            // delete the old files
            CommonUtility.deleteDirectory(new File(Global.SKSDDirPDFPath + File.separator));

            // The name is the current time in yyyy-MM-dd-HHmmss form plus .pdf, inside the folder
            // that was just emptied.
            String temp = Global.SKSDDirPDFPath + File.separator + CommonUtility.getCurrentTimeString("yyyy-MM-dd-HHmmss") + ".pdf";

            mUploadFile = new File(temp);

            // Only a create-only run saves the path, which is what a later OnlyUpload run reads
            // back.
            if (mActionType == ActionType.OnlyCreatePDF) {
                PreferenceInfoManager.getInstance(getActivity()).setPDFPath(mUploadFile.getPath());
            }

            // Added so the progress text can show its name during the upload.
            mTempFiles.add(mUploadFile);

            // wait finish to execute next task
            new ExportPDFTask(getActivity(), EditImageActivity.PhotoInfoList, mUploadFile, mHandler)
                    .execute();
        } else {
            exit();
        }
    }

    /**
     * Retries a dismissal that exit() deferred; it does nothing unless needCloseDlg is set.
     */
    public static void closeDlg() {

        if (needCloseDlg) {

            needCloseDlg = false;

            if (mCreatePDFAndUploadDlg != null && mCreatePDFAndUploadDlg.getDialog() != null
                    && mCreatePDFAndUploadDlg.getDialog().isShowing()) {

                try {

                    mCreatePDFAndUploadDlg.dismiss();

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // The dismissal failed again, so the flag is restored for another attempt.
                    needCloseDlg = true;
                }
            }
        }
    }

    private void exit() {

        // Undoes the keep-screen-on flag that runUploads may have set.
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Dismisses only while the dialog is showing and the fragment is resumed; otherwise the
        // request is recorded in needCloseDlg for closeDlg().
        if (getDialog() != null && getDialog().isShowing() && isResumed()) {
            try {
                this.dismiss();
            } catch (IllegalArgumentException e) {
                needCloseDlg = true;
            }
        } else {
            needCloseDlg = true;
        }

        // The finish message is sent on every exit, successful or not; callers read the static
        // result fields to tell the outcomes apart.
        if (mFinishMessage != null) {
            mFinishMessage.sendEmptyMessage(R.id.export_finish);
        }
    }

    /**
     * First step of the upload chain: it requests the folder under the root, and the answer
     * arrives in onReturn with type createFolder.
     */
    private void getUploadCloudEntry() {

        if (mCloudStorageManager == null) {
            exit();
            return;
        }

        // 5: create folder request
        if (!mCloudStorageManager.createFolder(getActivity(), "", CLOUD_FOLDER_NAME,
                Define.CloudFunction.createFolder, mCloudListener)) {
            // A false return means the request was not started, so no callback will follow and the
            // dialog ends now.
            exit();
        }
    }

    private void setCloudListener() {

        mCloudListener = new CloudListener() {
            @Override
            public void onProgress(int type, long current, long target) {

                // 6: upload file request
                if (type == Define.CloudFunction.uploadFile) {

                    // Multiplying before dividing keeps integer precision; for example, 3,500,000
                    // of 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50, sent as the message's
                    // what.
                    int percent = (int) ((current * 100) / target);

                    mUpdatePercentageHandler.sendEmptyMessage(percent);
                }
            }

            @Override
            public void onReturn(int type, int status, String message, Object obj) {

                switch (type) {
                    // create folder
                    case Define.CloudFunction.createFolder:
                        // Status 0 and -6 are both accepted here; in either case the returned
                        // object must be a CloudEntry to continue.
                        if (status == -6 || status == 0) {

                            if (obj instanceof CloudEntry) {

                                // The returned folder becomes the parent for uploadFiles.
                                mTargetParentFolder = (CloudEntry) obj;

                                runUploads();
                            }
                        } else {
                            exit();
                        }
                        break;

                    // upload file
                    case Define.CloudFunction.uploadFile:
                        if (status == 0) {

                            // After the upload, the file's entry is requested from mPDFFolder so a
                            // shared link can be made for it.
                            if (!mCloudStorageManager.getFile(getActivity(), mPDFFolder,
                                    mUploadFile.getName(), Define.CloudFunction.getFile, mCloudListener)) {
                                uploadSuccess = true;
                                showToastMsg(getString(R.string.cloud_upload_fail));
                                exit();
                            }
                        } else {
                            exit();
                        }
                        break;

                    // get uploaded file entry
                    case Define.CloudFunction.getFile:
                        CloudEntry ce;
                        if (status == 0) {

                            if (obj != null) {

                                ce = (CloudEntry) obj;

                                // An entry without a path gets one built from the folder and file
                                // name, for example Phone2PC/ followed by the PDF name, before the
                                // link request.
                                if (ce.mPath == null) {
                                    ce.mPath = mPDFFolder + File.separator + mUploadFile.getName();
                                }

                                if (!mCloudStorageManager.createSharedLink(getActivity(), ce,
                                        Define.CloudFunction.getSharedLink, mCloudListener)) {
                                    showToastMsg(getString(R.string.cloud_upload_fail));
                                    exit();
                                }
                            } else {
                                showToastMsg(getString(R.string.cloud_upload_fail));
                                exit();
                            }
                        } else {
                            showToastMsg(getString(R.string.cloud_upload_fail));
                            exit();
                        }
                        break;

                    // create shared link
                    case Define.CloudFunction.getSharedLink:
                        if (status == 0) {

                            // The only place that sets success; the link arrives as obj.
                            success = true;
                            ShareLink = (String) obj;
                            showToastMsg(getString(R.string.cloud_upload_finish));
                            exit();

                        } else {
                            showToastMsg(getString(R.string.cloud_upload_fail));
                            exit();
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    @SuppressLint("HandlerLeak")
    private void setUpdatePercentageHandler() {

        mUpdatePercentageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The percentage arrives in what, as sent from onProgress.
                int percent = msg.what;

                if (mMsgTV.getVisibility() != View.VISIBLE) {
                    mMsgTV.setVisibility(View.VISIBLE);
                }

                // Shows the name of the first file, which is the one being uploaded.
                String msgStr = mTempFiles.get(0).getName() + "\n" + percent + "%" + "\n";

                mMsgTV.setText(msgStr);
            }
        };
    }

    private void runUploads() {
        // Keeps the screen on during the upload; exit() clears the flag.
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        uploadFiles();
    }

    private void showToastMsg(String msg) {

        Activity aActivity = getActivity();

        // No toast is shown once the activity is gone or finishing.
        if (aActivity == null || aActivity.isFinishing()) {
            return;
        }

        // Toast with a custom view: green text on the toast_bg drawable.
        Toast toast = new Toast(aActivity);

        toast.setDuration(Toast.LENGTH_SHORT);

        TextView toastTV = new TextView(aActivity);

        toastTV.setText(msg);
        toastTV.setTextColor(Color.rgb(0x22, 0x8B, 0x22));
        toastTV.setBackgroundResource(R.drawable.toast_bg);

        toast.setView(toastTV);
        toast.show();
    }

    private void uploadFiles() {

        // Uploads the one PDF into the folder returned by the createFolder step; progress and the
        // result come back through mCloudListener.
        mCloudStorageManager.uploadFile(getActivity(), mTargetParentFolder, mUploadFile.getName(),
                mUploadFile.getAbsolutePath(), Define.CloudFunction.uploadFile, mCloudListener);
    }

    /**
     * Chooses the work that run() and the export-finish handler carry out.
     */
    public enum ActionType {
        OnlyCreatePDF,
        OnlyUpload,
        BOTH,
        ReCreateShareLink
    }
}
