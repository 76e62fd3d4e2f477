/*
 * Shows a non-cancelable progress dialog. Depending on ActionType, it exports the edited photos
 * into a timestamped PDF, uploads a PDF to cloud storage and gets a shared link for it.
 * newInstance stores the action and the caller's finish handler in static fields, and onCreateView
 * calls init, which builds the handlers and the cloud listener and then calls run after the first
 * layout. Export completion arrives on mHandler. An upload is a chain of asynchronous requests
 * keyed by request id: folder creation (5), upload (6), file lookup (4) and shared link (3), each
 * started from the listener branch of the step before. Every path ends in exit, which posts
 * export_finish to the caller's handler, while results stay in the public static fields.
 */
package com.zenvetia.signking.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.libharupdf.ExportPDFTask;
import com.zenvetia.phone2pc.R;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.io.File;
import java.util.ArrayList;

public class CreatePDFAndUploadDlg extends DialogFragment {

    public static enum ActionType{
        OnlyCreatePDF,
        OnlyUpload,
        BOTH,
        ReCreateShareLink
    };

    /**
     * Most state is static so that the static closeDlg can reach the latest instance, and so
     * callers can read the results after the dialog has gone.
     */
    public static ActionType mActionType;
    private static CreatePDFAndUploadDlg mCreatePDFAndUploadDlg = null;
    private static TextView mtv_msg = null;
    private static ArrayList<File> mTempFiles = null;
    /**
     * Set when exit could not dismiss the dialog; closeDlg tries again and clears the flag.
     */
    public static boolean needCloseDlg = false;
    private static Handler mUpdatePercentageHandler = null;
    private static File mUploadFile = null;
    private static String mPDFFolder = "";

    private CloudStorageManager mCloudStorageManager = null;
    private CloudEntry mTargetParentFolder = null;
    private CloudListener mCloudListener = null;
    private static Handler mHandler = null;
    /**
     * Set to true only when the shared link is created, at the same moment ShareLink is filled;
     * init resets it to false for each new dialog.
     */
    public static boolean success = false;
    public static boolean uploadSuccess = false;
    public static String ShareLink;
    /**
     * The caller's handler; it gets export_finish from every exit, so the caller tells success
     * from failure by reading success and ShareLink.
     */
    private static Handler mFinishMessage = null;

    /**
     * Must be called before the dialog is shown, because run and mHandler read the mActionType
     * stored here. It resets uploadSuccess and needCloseDlg, while success is reset later in init.
     */
    public static CreatePDFAndUploadDlg newInstance(Handler finishMessage, ActionType actionType) {
        mActionType = actionType;
        uploadSuccess = false;
        mFinishMessage = finishMessage;
        mCreatePDFAndUploadDlg = new CreatePDFAndUploadDlg();
        mCreatePDFAndUploadDlg.setCancelable(false);
        needCloseDlg = false;
        return mCreatePDFAndUploadDlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.LoadingDialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_dialog, container, false);
        // Stored in a static so the progress handler can update it.
        mtv_msg = (TextView) view.findViewById(R.id.tv_msg);

        init(view);
        return view;
    }

    private void init(final View view) {
        // The list is static and reused across dialogs, so it is cleared here to make index 0 the
        // current file that the progress text names.
        if (mTempFiles == null) {
            mTempFiles = new ArrayList<File>();
        }
        else {
            mTempFiles.clear();
        }
        CommonUtility.checkSDSKDirExist();
        success = false;
        mCloudStorageManager = Global.mCloudManager;
        // ExportPDFTask gets this handler and posts export_pdf_finish to it. For BOTH that message
        // goes on to the upload chain, for OnlyCreatePDF it ends the dialog, and other action
        // types do nothing. Any other message ends the dialog.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case R.id.export_pdf_finish:
                        switch (mActionType){
                            case BOTH:
                                getUploadCloudEntry();
                                break;
                            case OnlyCreatePDF:
                                exit();
                                break;
                        }
                        break;
                    default:
                        exit();
                        break;
                }
            }
        };

        // Name of the remote folder. It must match the name passed to createFolder, because
        // getFile and the path fallback look the uploaded file up under it.
        mPDFFolder = "FoneSign";
        setUpdatePercentageHandler();
        setCloudListener();

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Work starts only after the view's first layout; the listener removes itself first
        // because global layout events can fire again.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                CreatePDFAndUploadDlg.this.run();
            }
        });
    }

    /**
     * OnlyCreatePDF and BOTH both export here and differ only in how mHandler reacts afterwards;
     * OnlyUpload reuses the PDF path that an earlier OnlyCreatePDF run saved.
     */
    private void run(){
        switch (mActionType){
            case OnlyCreatePDF:
                savePDF();
                break;
            case BOTH:
                savePDF();
                break;
            case OnlyUpload:
                String _lastPdfPath = PreferenceInfoManager.getInstance(getActivity()).getPDFPath();
                // An empty saved path or a file that no longer exists ends the dialog without
                // uploading.
                if(_lastPdfPath.length() > 0){
                    mUploadFile = new File(_lastPdfPath);
                    if(mUploadFile.exists()){
                        mTempFiles.add(mUploadFile);
                        getUploadCloudEntry();
                    }else{
                        exit();
                    }
                }else{
                    exit();
                }
                break;
        }
    }

    private void savePDF(){

        // With no photos to export, the dialog ends straight away.
        if( (EditImageActivity.PhotoInfoList.size()) > 0){

            File _mDirectory = new File( Global.SKSDDirPDFPath + File.separator );
            CommonUtility.deleteDirectory(_mDirectory);

            // The name is the current time formatted to the second, so two exports in the same
            // second produce the same path.
            String _path =  Global.SKSDDirPDFPath + File.separator + CommonUtility.getCurrentTimeString("yyyy-MM-dd-HHmmss") + ".pdf";
            mUploadFile = new File( _path );

            // Only OnlyCreatePDF stores the path for a later OnlyUpload; a PDF made by BOTH is not
            // remembered.
            if(mActionType == ActionType.OnlyCreatePDF){
                PreferenceInfoManager.getInstance(getActivity()).setPDFPath(mUploadFile.getPath());
            }
            mTempFiles.add(mUploadFile);

            // Export completion is reported through mHandler rather than as a return value.
            ExportPDFTask _exportPDFTask = new ExportPDFTask(getActivity(),EditImageActivity.PhotoInfoList ,mUploadFile,mHandler);
            _exportPDFTask.execute();
        } else {
            exit();
        }
    }

    /**
     * Clears the flag before trying, so if the dialog is no longer showing the pending close is
     * dropped; it is set again only if dismiss throws IllegalArgumentException.
     */
    public static void closeDlg() {
        if (needCloseDlg) {
            needCloseDlg = false;
            if (mCreatePDFAndUploadDlg != null
                    && mCreatePDFAndUploadDlg.getDialog() != null
                    && mCreatePDFAndUploadDlg.getDialog().isShowing()) {
                try {
                    mCreatePDFAndUploadDlg.dismiss();
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                    needCloseDlg = true;
                }
            }
        }
    }

    /**
     * Shared end point for success and failure. It clears the keep-screen-on flag that runUploads
     * set. It dismisses only when the dialog is showing and the fragment is resumed, and otherwise
     * leaves the close to closeDlg. It always notifies the caller.
     */
    private void exit() {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (getDialog() != null && getDialog().isShowing() && isResumed()) {
            try {
                dismiss();
            } catch (IllegalArgumentException iae) {
                needCloseDlg = true;
            }
        } else {
            needCloseDlg = true;
        }

        if(mFinishMessage != null){
            mFinishMessage.sendEmptyMessage(R.id.export_finish);
        }
    }

    /**
     * Starts the upload chain. A missing manager, or createFolder returning false, ends the
     * dialog; otherwise the folder result arrives at the listener under request id 5.
     */
    private void getUploadCloudEntry(){
        if (mCloudStorageManager == null){
            exit();
            return;
        }

        // request id 5: folder creation result
        if(!mCloudStorageManager.createFolder(getActivity(),"","FoneSign",5,mCloudListener)){
            exit();
        }
    }


    private void setCloudListener(){
        mCloudListener = new CloudListener(){

            @Override
            public void onProgress(int aMsgId, long current, long total) {
                switch (aMsgId) {

                    // upload progress
                    case 6:
                        // The multiplication happens in long before the division so whole percents
                        // are kept; for example, current 512 and total 2048 give 51200 / 2048 =
                        // 25.
                        int sPercentage = (int) (100 * current / total);
                        mUpdatePercentageHandler.sendEmptyMessage(sPercentage);
                        break;
                }
            }

            @Override
            public void onReturn(int aMsgId, int returnCode,String message, Object content) {
                switch (aMsgId) {
                    // shared link created
                    case 3:
                        switch(returnCode){
                            case 0:
                                // success and ShareLink are set before exit, so they are already
                                // in place when the caller receives export_finish.
                                success = true;
                                ShareLink = (String) content;
                                showToastMsg(getString(R.string.cloud_upload_finish));
                                exit();
                                break;
                            default:
                                showToastMsg(getString(R.string.cloud_upload_fail));
                                exit();
                                break;
                        }
                        break;
                    // uploaded file entry fetched
                    case 4:
                        switch (returnCode) {
                            case 0:
                                if (content == null) {
                                    showToastMsg(getString(R.string.cloud_upload_fail));
                                    exit();
                                    return;
                                }
                                CloudEntry sUploadFolder = (CloudEntry) content;
                                // When the fetched entry has no path, it is rebuilt as mPDFFolder,
                                // a separator and the local file name, the place where uploadFiles
                                // stored it.
                                if (sUploadFolder.mPath == null) {
                                    sUploadFolder.mPath = mPDFFolder + File.separator
                                            + mUploadFile.getName();
                                }

                                if(!mCloudStorageManager.createSharedLink(getActivity(), sUploadFolder, 3, mCloudListener)){
                                    showToastMsg(getString(R.string.cloud_upload_fail));
                                    exit();
                                }
                                break;
                            default:
                                showToastMsg(getString(R.string.cloud_upload_fail));
                                exit();
                                break;
                        }
                        break;
                    // target folder created or already present
                    case 5:
                        switch (returnCode) {
                            case 0:
                            // Return codes 0 and -6 both go on to the upload, as long as the
                            // content is a CloudEntry to use as the parent folder.
                            case -6:
                                if (content instanceof CloudEntry) {
                                    CloudEntry sTargetParent = (CloudEntry) content;
                                    mTargetParentFolder = sTargetParent;
                                    runUploads();
                                }
                                break;
                            default:
                                exit();
                                break;
                        }
                        break;
                    // upload finished
                    case 6:
                        switch(returnCode){
                            case 0:
                                // After the upload, the uploaded file is looked up by folder and
                                // name to get the CloudEntry that createSharedLink needs; its
                                // result arrives as request id 4.
                                if(!mCloudStorageManager.getFile(getActivity(),mPDFFolder,mUploadFile.getName(),4,mCloudListener)){
                                    uploadSuccess = true;
                                    showToastMsg(getString(R.string.cloud_upload_fail));
                                    exit();
                                }
                                break;
                            default:
                                exit();
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }


    private void setUpdatePercentageHandler() {
        // Each progress message carries the percentage in msg.what; the text view is made visible
        // on the first update and shows the file name and the percentage on separate lines.
        mUpdatePercentageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int sPercentage = msg.what;
                if (mtv_msg.getVisibility() != View.VISIBLE) {
                    mtv_msg.setVisibility(View.VISIBLE);
                }

                String aMessage = mTempFiles.get(0).getName() + "\n"
                        + sPercentage + "%" + "\n";
                mtv_msg.setText(aMessage);
            }
        };
    }


    /**
     * Keeps the screen on for the length of the upload; exit clears this flag.
     */
    private void runUploads() {
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        uploadFiles();
    }


    private void showToastMsg(String aMsg){
        Toast t = new Toast(getActivity());
        t.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(getActivity());
        tv.setText(aMsg);
        tv.setTextColor(0xFF228B22);
        tv.setBackgroundResource(R.drawable.toast_bg);
        t.setView(tv);
        t.show();
    }

    /**
     * Uploads the single PDF into the folder entry returned by request 5, using request id 6 so
     * that progress and completion reach the case 6 branches.
     */
    private void uploadFiles() {
        mCloudStorageManager.uploadFile(getActivity(), mTargetParentFolder, mUploadFile.getName(),
                                        mUploadFile.getAbsolutePath(), 6, mCloudListener);
    }
}
