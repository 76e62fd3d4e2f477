package com.zenvetia.libharupdf;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvetia.phone2pc.R;
import com.zenvetia.phone2pc.main.PhotoInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Export PDF async task.
 */
public class ExportPDFTask extends AsyncTask<Long, Integer, Long> {

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * only after doInBackground has returned.
     */
    private boolean mbSuccess = false;
    private ArrayList<String> mPaths = null;
    private ArrayList<PhotoInfo> mPhotoInfoList = null;
    private File mPDFFile = null;

    private Context mContext = null;
    private Handler mMessageHandler = null;

    /**
     * Assign parameters in constructor.
     *
     * @param context          context used for media scanning
     * @param photoInfolist    photo info list
     * @param pdfFile          pdf file
     * @param messageHandler   handler notified of the result
     */
    public ExportPDFTask(Context context, ArrayList<PhotoInfo> photoInfolist,
                         File pdfFile, Handler messageHandler) {
        super();

        mContext = context;
        mPhotoInfoList = photoInfolist;
        mPDFFile = pdfFile;
        mMessageHandler = messageHandler;
    }

    @Override
    protected Long doInBackground(Long... params) {
        // The photo list must not be null. An empty list passes an empty path array to the native
        // call.
        int nCount = mPhotoInfoList.size();
        String[] picPath = new String[nCount];
        String strPath;

        // picPath[i] always comes from photo i, so the array keeps the list order.
        for(int nCounter = 0; nCounter<nCount; nCounter++) {
            // 1: gray image, 2: black and white image, otherwise color image
            switch (mPhotoInfoList.get(nCounter).color) {
                case 1:
                    strPath = mPhotoInfoList.get(nCounter).grayPath;
                    break;
                case 2:
                    strPath = mPhotoInfoList.get(nCounter).blackWhitePath;
                    break;
                default:
                    strPath = mPhotoInfoList.get(nCounter).colorPath;
            }//switch (mPhotoInfoList.get(nCounter).color)

            picPath[nCounter] = strPath;
        }//for(int nCounter = 0; nCounter<nCount; nCounter++)

        ppPDF pdf = new ppPDF();

        // The result is kept in a field for onPostExecute. The returned value is always 0.
        mbSuccess = pdf.createPDFFile(mPDFFile.getAbsolutePath(), picPath);

        return (long)0;
    }//protected Long doInBackground(Long... params)

    @Override
    protected void onPostExecute(Long result) {
        // With no handler, nothing is reported and the file is not scanned, even on success.
        if(mMessageHandler!=null) {
            if(mbSuccess) {
                // The media scan is requested before the finish message is posted.
                scanFile();
                mMessageHandler.sendEmptyMessage(R.id.export_pdf_finish);
            }//if(mbSuccess)
            else {
                mMessageHandler.sendEmptyMessage(R.id.export_pdf_fail);
            }//else
        }//if(mMessageHandler!=null)
    }//protected void onPostExecute(Long result)

    /**
     * Asks the media scanner to index the new PDF. There is no MIME type and no completion
     * callback, so the scan is not awaited.
     */
    private void scanFile() {
        String[] paths = new String[1];
        paths[0] = mPDFFile.toString();
        MediaScannerConnection.scanFile(mContext, paths, null, null);
    }

}//public class ExportPDFTask extends AsyncTask<Long, Integer, Long>
