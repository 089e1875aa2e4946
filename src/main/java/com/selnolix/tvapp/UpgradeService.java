/*
 * Checks a server for a newer app version, downloads the package and launches its installer,
 * reporting each step to one registered listener. start issues the version check, and its callback
 * compares versions and calls onNeedUpgrade. A caller then passes a URL to requestDownLoadAPKS,
 * whose callbacks report the start, the progress and then success or failure. The shared instance
 * keeps the server's answer, the saved path and two flags that callers can poll. stop or release
 * cancels both requests and drops the listener.
 */
package com.selnolix.tvapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.selnolix.tvapp.network.data.LastVersionData;
import com.selnolix.tvapp.network.request.CheckLastVersionRequest;
import com.selnolix.tvapp.network.request.DownloadAPKRequest;
import com.selnolix.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpgradeService {

    private static final String TAG = "UpgradeService";
    private static UpgradeService upgradeService;

    public UpgradeService(Context context) {
        this.context = context;
    }

    /**
     * Builds the shared instance on first call and keeps that first context; later calls return
     * the same instance and ignore their context until release clears it.
     */
    public static UpgradeService get(Context context) {
        if (upgradeService == null) {
            upgradeService = new UpgradeService(context);
        }
        return upgradeService;
    }

    private Context context;
    private AtomicBoolean isNeed2Update = new AtomicBoolean(false);
    private AtomicBoolean isDownLoadFinish = new AtomicBoolean(false);
    private LastVersionData upgradeData;
    private CheckLastVersionRequest checkLastVersionRequest;
    private DownloadAPKRequest downloadAPKRequest;

    private String savedPath = "";

    public String getSavedPath() {
        return savedPath;
    }

    /**
     * Stops the instance and drops it, so the next get builds a fresh one with empty flags and
     * path.
     */
    public static void release() {
        if (upgradeService != null) {
            upgradeService.stop();
            upgradeService = null;
        }
    }

    public LastVersionData getUpdateData() {
        return upgradeData;
    }

    public boolean isNeedUpdate() {
        return isNeed2Update.get();
    }

    private List<DownloadListener> downloadListenerList = new ArrayList<>();

    /**
     * Clears the list first, so only one listener is held at a time and adding a new one replaces
     * the old.
     */
    public void addDownLoadListener(DownloadListener downloadListener) {
        downloadListenerList.clear();
        downloadListenerList.add(downloadListener);
    }

    public void removeDownLoadListener(DownloadListener downloadListener) {
        downloadListenerList.remove(downloadListener);
    }

    public void start() {
        requestLastUpdate();
    }

    /**
     * Cancels whichever requests exist and removes the listener, so callbacks that still arrive
     * reach no one.
     */
    public void stop() {
        if (checkLastVersionRequest != null) {
            checkLastVersionRequest.cancel();
            checkLastVersionRequest = null;
        }
        if (downloadAPKRequest != null) {
            downloadAPKRequest.cancel();
            downloadAPKRequest = null;
        }
        downloadListenerList.clear();
    }

    public boolean isDownLoadFinish() {
        return isDownLoadFinish.get();
    }

    private void requestLastUpdate() {
        checkLastVersionRequest = new CheckLastVersionRequest(4);

        // A nonzero code is ignored and leaves all state as it was. The server data is stored
        // whether or not it is newer. When a newer version has a null fileUrl, isNeed2Update
        // becomes true but the listener is not told.
        checkLastVersionRequest.request(data -> {
            if (data.code != 0) {
                return;
            }
            upgradeData = (LastVersionData) data.data;
            if (upgradeData != null) {
                boolean need2Update = checkVersion(upgradeData);
                if (need2Update) {
                    isNeed2Update.set(true);
                    if (upgradeData.fileUrl != null) {
                        Log.d(TAG, "request down load apk::::::::::::::::");
                        for (int i = 0; i < downloadListenerList.size(); i++) {
                            downloadListenerList.get(i).onNeedUpgrade(true, upgradeData);
                        }

                    } else {
                        Log.d(TAG, "file url is NULL:::::::::::::::::::::");
                    }
                } else {
                    isNeed2Update.set(false);
                    for (int i = 0; i < downloadListenerList.size(); i++) {
                        downloadListenerList.get(i).onNeedUpgrade(false, null);
                    }
                }
            }
        });
    }

    /**
     * true: need to update.
     */
    private boolean checkVersion(LastVersionData upgradeData) {
        // Compares dot-separated parts as integers from the left, and the first differing part
        // decides. Local "1.0.1" against server "1.0.10" reaches 1 < 10 and returns true. Server
        // "1.0" against local "1.0.1" checks only the two server parts, finds them equal and
        // returns false. A non-numeric part makes parseInt throw NumberFormatException.
        if (upgradeData != null && !TextUtils.isEmpty(upgradeData.version)) {
            String locationVersion = SystemUtils.getAppVersionName(context);
            String[] locationVersionArray = locationVersion.split("\\.");
            String[] serverVersionArray = upgradeData.version.split("\\.");

            for (int i = 0; i < serverVersionArray.length; i++) {
                String serverVersion = serverVersionArray[i].trim();
                // a part the local version lacks counts as 0 ("1.0.1" is "1.0.1.0")
                String locationVersion1 = i < locationVersionArray.length ? locationVersionArray[i].trim() : "0";

                if (serverVersion != null && locationVersion1 != null) {
                    int serverInt = Integer.parseInt(serverVersion);
                    int locationInt = Integer.parseInt(locationVersion1);

                    if (locationInt < serverInt) {
                        return true;
                    } else if (locationInt > serverInt) {
                        return false;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Passes the flag to the current download if there is one; false also deletes the file at
     * savedPath.
     */
    public void setKeepDownload(boolean keepDownload) {
        if (downloadAPKRequest!=null) {
            downloadAPKRequest.setKeepDownload(keepDownload);
        }
        if (!keepDownload) {
            File file = new File(savedPath);
            file.delete();
        }
    }

    /**
     * The file goes to the external storage root, so fileName "app.apk" becomes "<root>/app.apk".
     * onDownloadStart is sent before the request begins, progress is forwarded as it arrives, and
     * code 0 sets isDownLoadFinish and reports the saved path.
     */
    public void requestDownLoadAPKS(String url, String fileName) {
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        savedPath = absolutePath + "/" + fileName;
        downloadAPKRequest = new DownloadAPKRequest(url, savedPath);
        for (int i = 0; i < downloadListenerList.size(); i++) {
            downloadListenerList.get(i).onDownloadStart();
        }
        downloadAPKRequest.setDownloadListener(progress -> {
            for (int i = 0; i < downloadListenerList.size(); i++) {
                downloadListenerList.get(i).onDownloading(progress);
            }
        });
        downloadAPKRequest.request(data -> {
            if (data.code != 0) {
                Log.d(TAG, "down load failed:::::::::::::::::::");
                for (int i = 0; i < downloadListenerList.size(); i++) {
                    downloadListenerList.get(i).onDownloadFail();
                }
            } else {
                Log.d(TAG, "download finish:::::::::::::::::::");
                isDownLoadFinish.set(true);
                for (int i = 0; i < downloadListenerList.size(); i++) {
                    downloadListenerList.get(i).onDownloadSuccess(savedPath);
                }
            }
        });
    }

    /**
     * From Android N on, the package is exposed through a FileProvider whose authority is the
     * package name plus ".fileprovider", and the intent grants read permission on it. Older
     * versions use a plain file URI. setFlags runs before addFlags so the intent keeps both the
     * read grant and NEW_TASK. NEW_TASK is needed when the context is not an Activity.
     */
    public void requestInstall(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(getSavedPath()));

            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(getSavedPath())), "application/vnd.android.package-archive");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * onNeedUpgrade comes from the version check. A download then sends onDownloadStart, any
     * number of onDownloading calls, and then either onDownloadSuccess or onDownloadFail.
     */
    public interface DownloadListener {
        void onDownloadStart();

        void onDownloading(float progress);

        void onNeedUpgrade(boolean needUpgrade, LastVersionData lastVersionData);

        void onDownloadSuccess(String savedPath);

        void onDownloadFail();
    }

}
