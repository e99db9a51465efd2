/*
 * Cordova plugin that lets the web page read the app's version code and version name, and download
 * and install an updated APK. execute routes each action name to a handler, and updateVersion
 * checks storage and install permissions before handing the URL to DownloadAsyncTask through the
 * downloadUrl field. The task writes the file to a download folder on external storage. It
 * publishes percentages, which onProgressUpdate filters and pushes to the page's sendData
 * JavaScript function. On completion it calls installApk, which checks the package name and
 * signatures before launching the system installer. mSavePath, progressString and cancelUpdate are
 * shared between the task and the plugin.
 */
package com.teldato.teldatoDataManage.modules;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.teldato.teldatoDataManage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateModule extends CordovaPlugin{
    /* 下载开始 */
    private static final int DOWNLOAD_START = 0;
    /* 下载中 */
    private static final int DOWNLOADING = 1;
    /* 下载结束 */
    private static final int DOWNLOAD_END = 2;
    /* 下载取消 */
    private static final int DOWNLOAD_CANCEL = 3;
    /* 下载出错 */
    private static final int DOWNLOAD_ERROR = 4;
    /**
     * 延迟时间
     */
    private static final int DELAYMILLINS = 2333;
    private static final int GET_VERSION = 288;
    private static final int CHEKC_VERSION = 289;


    /**
     * Checked after each chunk is written; when true, the download loop stops, a DOWNLOAD_CANCEL
     * update is published and the flag is reset to false.
     */
    private boolean cancelUpdate = false;
    private Context mContext;
    /* 下载进度 */
    private int progress;
    private String content = null;
    /* 下载路径 */
    private String mSavePath;
    /* 下载地址 */
    private String downloadUrl = null;
    private CheckPermission checkPermission;
    /**
     * Checked before each update, because the APK is written to external storage.
     */
    private String[] PERMISSION = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static String[] INSTALL_APK = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
    private static final int REQUEST_CODE = 10086;
    /**
     * Last percentage sent to the page, kept as a decimal string; onProgressUpdate forwards only
     * larger values.
     */
    private String progressString = "0";
    private CallbackContext mCallbackContext=null;

    /**
     * Keeps the Cordova context for package queries, dialogs and starting activities, and builds
     * CheckPermission on the application context.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.mContext = cordova.getContext();
        checkPermission = new CheckPermission(cordova.getContext().getApplicationContext());
        super.initialize(cordova, webView);
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return onReactMethod(action, args, callbackContext);
    }

    /**
     * Each known action answers through the given callback and returns true; an unknown one
     * returns false, so Cordova treats it as unrecognised. updateVersion reads the download URL
     * from the first argument, and args.getString throws JSONException if it is missing.
     */
    private boolean onReactMethod(String action, JSONArray args, CallbackContext callback) throws JSONException {
        if (action.equals("updateVersion")) {
            mCallbackContext=callback;
            updateVersion(args.getString(0),callback);
        } else if (action.equals("getBuildCode")){
            getBuildCode(callback);
        }else if(action.equals("getVersionCode")){
            getVersionCode(callback);
        }else {
            return false;
        }
        return true;
    }

    //执行更新
    public void updateVersion(String url, CallbackContext mCallback){
        // When permissionSet reports true for the storage permissions, the call fails at once and
        // a permission request is started; nothing retries the update after the user answers.
        if (checkPermission.permissionSet(PERMISSION)) {
            mCallback.error("failure");
            checkPermission.requestPermissions(cordova.getActivity(), PERMISSION);
        }else {
            // From Android O the app also needs the install-unknown-apps permission; without it
            // the call fails and a dialog offers the settings screen. The callback only tells
            // whether the download was started; progress and the end of the download arrive later
            // through sendMsg.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                //判断是否有权限，如果有权限就开始下载，没有就跳转去设置
                if (mContext.getPackageManager().canRequestPackageInstalls()) {
                    mCallback.success("success");
                    this.downloadUrl=url;
                    // Reset so that the new run's percentages pass the increasing-only filter in
                    // onProgressUpdate, even after an earlier run left it at "100".
                    progressString ="0";
                    new DownloadAsyncTask().execute(0);
                } else {
                    mCallback.error("failure");
                    startInstallPermissionSettingActivity();
                }
            }else {
                mCallback.success("success");
                this.downloadUrl=url;
                progressString="0";
                new DownloadAsyncTask().execute(0);
            }
        }
    }

    //获得buildCode
    public void getBuildCode(CallbackContext callbackContext) {
        callbackContext.success(getBuildCode(mContext));
    }

    //获得versionName
    public void getVersionCode(CallbackContext callbackContext) {
        callbackContext.success(getVersionCode(mContext));
    }

    //获得versionCode
    public int getBuildCode(Context context) {
        // Returns the integer version code of this app, or 0 if the package lookup fails.
        int versionCode = 0;
        try {
             versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    //获得versionName
    public String getVersionCode(Context context) {
        // Returns the version name, or an empty string if the package lookup fails.
        String versionName = "";
        try {
             versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    //权限设置
    private void startPermissionActivity() {
        PermissionActivity.startActivityForResult(cordova.getActivity(), 1, PERMISSION);
    }

    /**
     * Called from onProgressUpdate on the main thread once DOWNLOAD_END arrives; does nothing if
     * no download has set mSavePath.
     */
    private void installApk() {
        if (mSavePath != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because the intent is started from a Context rather than
                // from the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same folder and name the download task writes to, i.e. the download folder on
                // external storage plus the package name and ".apk".
                File apkFile = new File(mSavePath, mContext.getApplicationContext().getPackageName() + ".apk");
                // Refuses any APK whose package name or signatures differ from the running app;
                // the user sees only a failure toast.
                if (!isSignedAsInstalledApp(apkFile)) {
                    Toast.makeText(mContext, R.string.string_install_failure, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Lets the installer read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", apkFile);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    //判断是否是AndroidO以及更高的版本
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // If the install permission was revoked after the download started, the
                        // settings dialog is shown instead of the installer.
                        if (!mContext.getPackageManager().canRequestPackageInstalls()) {
                            startInstallPermissionSettingActivity();
                            return ;
                        }
                    }
                }else {
                    intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
                }
                // Starts the installer only when some activity can handle the intent; otherwise
                // the method returns without any message.
                if (mContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    mContext.startActivity(intent);
                    return;
                }
            } catch (Throwable e) {
                Toast.makeText(mContext, R.string.string_install_failure, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    //校验安装包与当前应用的包名及签名一致
    private boolean isSignedAsInstalledApp(File apkFile) {
        // Reads the archive's manifest and signatures without installing it. An unreadable
        // archive, a different package name or an archive with no signatures all yield false.
        try {
            PackageManager pm = mContext.getPackageManager();
            String packageName = mContext.getApplicationContext().getPackageName();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !packageName.equals(archiveInfo.packageName)
                    || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two Signature arrays element by element in order, so both
            // must hold the same certificates in the same order.
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //开启设置安装未知来源应用权限界面
    private void startInstallPermissionSettingActivity() {
        // Shown on the Cordova activity. The positive button opens the system screen that lets
        // this package install unknown apps, and the negative button only closes the dialog. The
        // pending update is not resumed afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        //设置对话框标题
        builder.setTitle("提醒");
        //设置对话框消息
        builder.setMessage("更新需要打开该应用的\"允许未知来源\"权限，是否跳转到权限界面进行该权限设置？");
        //添加选择按钮并注册监听
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //创建跳转到设置界面的Intent
                Uri packageURI = Uri.parse("package:"+ mContext.getApplicationContext().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //执行跳转操作
                mContext.startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        //对话框显示结果
        builder.show();
    }

    //返回JS方法
    public void sendMsg(String arg) {
        // Evaluates a call to the page's global sendData function with the JSON text inlined as
        // its argument, e.g.
        // javascript:sendData({"progress":"40","status":"DOWNLOADING","value":"1"});.
        webView.loadUrl("javascript:sendData(" + arg + ");");
    }


    // 异步下载更新文件
    public class DownloadAsyncTask extends AsyncTask<Integer, String, String> {

        /**
         * Runs on a worker thread. When external storage is not mounted, nothing is downloaded and
         * no update is published. Malformed URLs and I/O failures are reported to the page as
         * DOWNLOAD_ERROR with progress "100".
         */
        @Override
        protected String doInBackground(Integer... params) {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // 判断SD卡是否已挂载
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // mSavePath is set here on the worker thread and read later by installApk on
                    // the main thread.
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "download";
                    URL url = new URL(downloadUrl);
                    // 直接下载
                    try {
                        conn = (HttpURLConnection) url.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    conn.connect();
                    // Length in bytes taken from the response; it is the denominator of the
                    // percentage below.
                    int length = conn.getContentLength();
                    is = conn.getInputStream();

                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        // mkdir creates only the last directory level, so the storage root must
                        // already exist.
                        file.mkdir();
                    }

                    // Overwrites any APK left by an earlier download.
                    File apkFile = new File(mSavePath, mContext.getPackageName() + ".apk");
                    fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    int len = 0;
                    do {
                        len = is.read(buf);
                        // 更新进度
                        count += len;
                        // Worked example: with length 2,048,000 and count 512,000, progress is 25.
                        // It is published after every read of up to 1024 bytes, and
                        // onProgressUpdate drops the repeats.
                        progress = (int) (((float) count / length) * 100);
                        Log.d("PROGRESS进度条", progress + "");
                        publishProgress(progress + "", "DOWNLOADING", "1");
                        // The percentage is published before this end check. The end branch then
                        // reports 100; onProgressUpdate starts the install on the main thread.
                        if (len <= 0) {
                            // 下载完毕，安装APK
                            publishProgress("100", "DOWNLOAD_END", "2");
                            break;
                        }
                        // Only the bytes actually read are written, since a read may fill just
                        // part of buf.
                        fos.write(buf, 0, len);

                        // 取消下载
                        Log.d("cancelUpdate", cancelUpdate + "");
                    } while (!cancelUpdate);
                    fos.close();
                    is.close();

                    // A cancelled run leaves a partial file in place; the flag is cleared so the
                    // next download is not stopped at once.
                    if (cancelUpdate) {
                        publishProgress("100", "DOWNLOAD_CANCEL", "3");
                        cancelUpdate = false;
                    }
                }
            } catch (MalformedURLException e) {
                publishProgress("100", "DOWNLOAD_ERROR", "4");
                e.printStackTrace();
            } catch (IOException e) {
                publishProgress("100", "DOWNLOAD_ERROR", "4");
                e.printStackTrace();
            } finally {
                // Also after a failed read or write: close the file and the stream, release the connection.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        /**
         * Receives triples of percentage, status name and status number on the main thread.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("PROGRESS2", progress[0] + ":" + progressString);
            try {
                // Forwards an update only when its percentage is numerically larger than the last
                // one sent. With progressString "24", the values "24" and "23" are dropped, while
                // "25" is sent and stored. DOWNLOAD_ERROR and DOWNLOAD_CANCEL carry "100", so they
                // reach the page only if 100 has not been sent yet.
                if (!progressString.equals("") && !progress[0].equals("")) {
                    if (progressString.equals(progress[0]) == false) {
                        if (Integer.parseInt(progressString) < Integer.parseInt(progress[0])) {
                            progressString = progress[0];
                            JSONObject obj = new JSONObject();
                            obj.put("progress", progress[0]);
                            obj.put("status", progress[1]);
                            obj.put("value", progress[2]);
                            sendMsg(obj.toString());
                        }
                    }
                }

                // DOWNLOAD_END is always sent, even when "100" has already passed the filter
                // above. It then pins progressString to "100" so later updates from this run are
                // dropped, and starts the install here, on the main thread, where it may show a
                // toast or a dialog.
                if (progress[1].equals("DOWNLOAD_END")) {
                    progressString = "100";
                    JSONObject obj = new JSONObject();
                    obj.put("progress", progressString);
                    obj.put("status", progress[1]);
                    obj.put("value", progress[2]);
                    sendMsg(obj.toString());
                    installApk();
                }
            } catch (Exception e) {
                // 进度通知失败时忽略
            }
        }
    }
}
