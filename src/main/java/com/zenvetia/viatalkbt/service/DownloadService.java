/*
 * Downloads two files over HTTP into a local directory, then reports the result with a
 * notification and a stored preference. Callers must set the static mUrlStr, mDirectoryPath and
 * mFileName fields before starting the service. onStartCommand ignores its Intent, and a
 * background thread reads those fields. The flow is: post an indeterminate notification under id
 * 1, delete any old copy, stream the URL to disk through FileUtils, repeat the same steps for the
 * fixed file s_2_InputMethod, then replace notification 1 with a done or failed one and stop the
 * service.
 */
package com.zenvetia.viatalkbt.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.SettingsActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService extends Service {
	private final String TAG = "DownloadService_kim";
	public static String mUrlStr;
	public static String mFileName;
	public static String mDirectoryPath;
	public static String mPath;
	/**
	 * Set to 0 when a run begins. Any failed step sets it to -1, and nothing sets it back, so a
	 * single failure marks the whole run as failed even if later steps succeed.
	 */
	private int mResultStatus;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(this.getApplicationContext());
        mBuilder
                .setTicker(getString(R.string.Com_notify_bar_download_text))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.Com_download))
                .setContentText(getString(R.string.Com_downloading))
                .setSound(notification)
                .setProgress(0, 50, true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

    // Id 1 is shared with the result notification posted in the finally block, so that one
    // replaces this one.
    mNM.notify(1, mBuilder.build());
    Toast.makeText(this, getString(R.string.Com_downloading), Toast.LENGTH_SHORT).show();
    StartDownload();
    // If the process is killed, the service is not restarted, and the download is not retried.
    return Service.START_NOT_STICKY;
    }

    /**
     * Called from the worker thread once the result has been reported, so the service lives
     * exactly as long as the download.
     */
    private void stopServiceSelf() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        log("DownloadService onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * 创建一个线程从服务器
     */
	private void StartDownload() {
        log("StartDownload");
        Thread downLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Separates thrown exceptions from steps that merely returned a failure; either
                // one leads to the failed notification.
                boolean mIsException = false;
                mResultStatus = 0;

                InputStream input = null;
                FileUtils fileUtils = null;
                if (mDirectoryPath != null) {
                    log("run mDirectoryPath: " + mDirectoryPath + " mPath: " + mPath + " mFileName: " + mFileName);
                } else {
                    log("run null");
                }
                try {
                    fileUtils = new FileUtils();
                    // Paths are plain concatenations of directory and name. The fixed file's name
                    // carries its own leading slash, so for a directory /data/x it becomes
                    // /data/x/s_2_InputMethod.
                    if (fileUtils.isFileExist(mDirectoryPath + mFileName)) {
                        boolean result = fileUtils.isFileExistDelete(mDirectoryPath + mFileName);
                        if (!result) {
                            mResultStatus = -1;
                        }
                    }
                    // A connection or HTTP error throws here and jumps to the catch block, which
                    // skips the second download entirely.
                    input = getInputStreamFromUrl(mUrlStr);
                    // Returns null on any read or write error, which is recorded as a failure but
                    // does not stop the second download.
                    File resultFile = fileUtils.write2SDFromInput(mDirectoryPath, mFileName, input);
                    if (resultFile == null) {
                        mResultStatus = -1;
                    }
                    if (fileUtils.isFileExist(mDirectoryPath + "/s_2_InputMethod")) {
                        boolean result = fileUtils.isFileExistDelete(mDirectoryPath + "/s_2_InputMethod");
                        if (!result) {
                            mResultStatus = -1;
                        }
                    }

                    SystemClock.sleep(1);
                    input = getInputStreamFromUrl("http://bos.nj.bpc.baidu.com/v1/audio/s_2_InputMethod");
                    // This reuses the input variable, so the finally block closes this second
                    // stream.
                    resultFile = fileUtils.write2SDFromInput(mDirectoryPath, "/s_2_InputMethod", input);
                    if (resultFile == null) {
                        mResultStatus = -1;
                    }
                } catch (Exception e) {
                    log("StartDownload e: " + e);
                    mResultStatus = -1;
                    e.printStackTrace();
                    mIsException = true;
                } finally {
                    try {
                            log("finally");
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(DownloadService.this);
                            // Success requires that no exception was thrown and that no step set
                            // the status to -1.
                            if (!mIsException && mResultStatus != -1) {
                                Notification.Builder mBuilder = new Notification.Builder(DownloadService.this.getApplicationContext());
                                mBuilder
                                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                        .setContentTitle(DownloadService.this.getString(R.string.Com_download))
                                        .setContentText(DownloadService.this.getString(R.string.voice_recognize_button_finish))
                                        .setSound(notification);

                                mNM.notify(1, mBuilder.build());
                                preferenceInfoManager.setHasBaiduOfflinePackage(true);

                                // Tells the settings screen to refresh its item title, but only
                                // while that screen is alive.
                                if (SettingsActivity.mAlive) {
                                    SettingsActivity.staticSettingsActivityHandler.sendEmptyMessage(R.id.setting_refresh_item_title);
                                }
                            } else {
                                Notification.Builder mBuilder = new Notification.Builder(DownloadService.this.getApplicationContext());
                                mBuilder
                                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                                        .setContentTitle(DownloadService.this.getString((R.string.Com_download)))
                                        .setContentText(DownloadService.this.getString(R.string.Com_fail))
                                        .setSound(notification);
                                mNM.notify(1, mBuilder.build());
                                preferenceInfoManager.setHasBaiduOfflinePackage(false);
                            }

                        stopServiceSelf();
                        // Any exception from closing is caught below and ignored, and stopSelf has
                        // already been requested by then.
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        downLoadThread.start();
    }

    /*
     * 从服务器取得输入流
     */
    public InputStream getInputStreamFromUrl(String urlStr)
            throws MalformedURLException, IOException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // Uses the default GET request. getInputStream throws an IOException for error responses,
        // so the caller sees those as exceptions rather than as an empty stream.
        InputStream inputStream = urlConn.getInputStream();
        return inputStream;

    }

    /**
     * Thin java.io.File helpers used only by the download thread.
     */
    class FileUtils {
        /*
         * 生成文件
         */
        public File creatSDFile(String fileName) throws IOException {
            File file = new File(fileName);
            // createNewFile returning false, meaning the file already exists, is ignored; the File
            // is returned either way.
            file.createNewFile();
            return file;
        }

        /*
         * 生成新目录
         */
        public File creatSDDir(String dirName) {
            File dir = new File(dirName);
            // mkdir creates only the last path level, and its result is ignored, so an existing
            // directory is fine.
            dir.mkdir();
            return dir;
        }

        /*
         * 判断文件是否存在
         */
        public boolean isFileExist(String fileName) {
            File file = new File(fileName);
            return file.exists();

        }

        public boolean isFileExistDelete(String fileName) {
            File file = new File(fileName);
            // Despite the name, this only deletes. It returns false when the file is missing or
            // cannot be removed, which is why the callers check existence first.
            return file.delete();

        }

        /*
         * 将一个inputstream里面的数据写入到SD卡中
         */
        public File write2SDFromInput(String path, String fileName,
                                      InputStream input) {
            File file = null;
            OutputStream output = null;
            try {
				/*
                 * 在指定path路径下创建文件
				 */
                creatSDDir(path);
                file = creatSDFile(path + fileName);
                output = new FileOutputStream(file);
                // The input is copied in 4 KB chunks until read returns -1. For example, a
                // 10000-byte body is written as 4096, 4096 and then 1808 bytes.
                byte buffer[] = new byte[4 * 1024];
                while (true) {
                    int temp = input.read(buffer);
                    if (temp == -1) {
                        break;
                    }
                    log("a write");
                    output.write(buffer, 0, temp);
                }

                output.flush();
            } catch (Exception e) {
                log("e: " + e);
                e.printStackTrace();
                // Any error returns null, and a partly written file may stay on disk.
                file = null;

            } finally {
                try {
                    // Close failures, including the case where the stream was never opened, are
                    // caught and ignored.
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return file;
        }

    }

    private void log(String msg) {
        // Debug logging is turned off when Global.ismIsCNVersion is true.
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, msg);
        }
    }

}
