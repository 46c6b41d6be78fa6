/*
 * Checks a remote API for a newer app version, asks the user, downloads the package with a
 * progress dialog and offers to install it. launchUpdate starts AsyncCheckVersion. That task's
 * result is either a numeric error code or XML, which XmlParser turns into maps. successHandler
 * compares versions and, if an update applies, shows a dialog whose confirm button starts
 * AsyncDownloadApk. That task runs downloadApk off the UI thread and then shows an install prompt.
 * The outer fields mSwitcher, mCanCancle and mFileName carry state from one step to the next, so
 * the update dialog must be built before a download starts, and a download must finish before
 * install. Outcomes are reported through mCallBack: operateFinished when no update is applied or
 * the user declines, and downloadFailure when the download returns false.
 */
package mobi.pelrilio.appupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * 检测并安装更新的程序
 *
 */
public class AppCheckUpdate {
    private static final String TAG = "mobi.pelrilio.appupdate.AppCheckUpdate";
    private Context mContext = null;
    /**
     * Cleared by the progress dialog's cancel button and read by downloadApk after each chunk.
     * True lets writing continue; false makes it delete the partial file and stop.
     */
    private boolean mSwitcher = true;
    private String mSoftcode = null;
    /**
     * Set by downloadApk to the last path segment of the download URL and later passed to
     * FileUtils.installApk. It stays null until a download has started.
     */
    private String mFileName = null;
    /**
     * Set while building the update dialog from AppIsNeed ("0" gives true) and read again when
     * AsyncDownloadApk builds its progress dialog. A forced update therefore gets a
     * non-cancellable download dialog with no cancel button.
     */
    private boolean mCanCancle = true;
    private int mIconRes;
    /**
     * Supplies the API URL and the texts shown in toasts and dialogs on every path below.
     */
    private ParameterBuilder mBuilder = null;
    private GenericHandleCallBack mCallBack = null;

    /*
     * 程序构造函数
     */
    public AppCheckUpdate(Context context, String softcode, int iconRes, ParameterBuilder builder, GenericHandleCallBack callBack) {
        mContext = context;
        mSoftcode = softcode;
        mIconRes = iconRes;
        mBuilder = builder;
        mCallBack = callBack;
    }

    /**
     * Starts a check with no loading view; isForeground decides whether outcomes are shown as
     * toasts or, for error codes, only printed.
     */
    public void launchUpdate(boolean isForeground) {
        new AsyncCheckVersion(mContext, null, isForeground).execute(new String[]{mSoftcode});
    }

    /**
     * Same check, but in foreground mode initloading is shown while the request runs and hidden
     * once a result arrives.
     */
    public void launchUpdate(LinearLayout initloading, boolean isForeground) {
        new AsyncCheckVersion(mContext, initloading, isForeground).execute(new String[]{mSoftcode});
    }

    /**
     * 检测更新API请求类
     *
     */
    private class AsyncCheckVersion extends AsyncTask<String, Integer, String> {
        private Context mContext = null;
        private boolean mIsForeground;
        private LinearLayout mInitloadding = null;
        /**
         * Passed to InteractiveHandler.repeatGetData together with the error code when the first
         * request throws.
         */
        private int counter = 3;

        public AsyncCheckVersion(Context context, LinearLayout initloadding, boolean isForeground) {
            mContext = context;
            mInitloadding = initloadding;
            mIsForeground = isForeground;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // Only touches the view in foreground mode, and only when it is not already visible.
            if (mIsForeground && mInitloadding != null && mInitloadding.getVisibility() != LinearLayout.VISIBLE) {
                mInitloadding.setVisibility(LinearLayout.VISIBLE);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(String... params) {
            String res = "";
            try {
                //获取API远程XML数据
                res = InteractiveHandler.HandlerByHttpGetRequest(mContext, mBuilder.ApiUrl, params[0]);
                return res;
            } catch (Exception ex) {
                // The exception becomes a negative code from CommonUtils, for example an
                // UnknownHostException becomes -4. repeatGetData receives that code both as a
                // number and as text.
                int error = CommonUtils.setExceptionFlag(ex);
                res = InteractiveHandler.repeatGetData(mContext, mBuilder.ApiUrl, error, counter, String.valueOf(error), params);
                return res;
            } finally {
                // Finally runs after the return value is chosen, so nulling res here does not
                // change what is returned.
                params = null;
                res = null;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(String result) {
            // A result that is only an optional minus sign and digits, such as "-5", is treated as
            // an error code. Any other text is parsed as XML, including null, because matcher
            // throws and validInput returns false.
            if (!CommonUtils.validInput(result, "^-?\\d+$")) {
                // The loading view is hidden on both branches before any toast or dialog appears.
                if (mIsForeground && mInitloadding != null && mInitloadding.getVisibility() != LinearLayout.GONE) {
                    mInitloadding.setVisibility(LinearLayout.GONE);
                }
                XmlParser.getData(mContext, result, new AppUpdateXmlHandlerCallBack() {

                    @Override
                    public void successHandler(List<HashMap<String, String>> sources) {
                        HashMap<String, String> hashMap = null;
                        String remoteVersion = null;
                        String currentVersion = null;
                        AlertDialog.Builder builder = null;
                        try {
                            // Each early exit below follows the same pattern: toast
                            // UnavaiableUpdateMsg in foreground mode, report operateFinished and
                            // show no dialog.
                            if (sources == null || sources.isEmpty()) {
                                if (mIsForeground) {
                                    CommonUtils.customToast(mContext, mBuilder.UnavaiableUpdateMsg, Toast.LENGTH_SHORT).show();
                                }
                                mCallBack.operateFinished();
                                return;
                            }
                            // Only the first parsed record is used.
                            hashMap = sources.get(0);
                            if (hashMap == null || hashMap.isEmpty()) {
                                if (mIsForeground) {
                                    CommonUtils.customToast(mContext, mBuilder.UnavaiableUpdateMsg, Toast.LENGTH_SHORT).show();
                                }
                                mCallBack.operateFinished();
                                return;
                            }
                            //远程程序版本
                            remoteVersion = hashMap.get("AppVer");
                            currentVersion = CommonUtils.getversionName(mContext);
                            // A remote version of "-1" means the server offers no version.
                            if (remoteVersion == null || currentVersion == null || "-1".equals(remoteVersion.trim())) {
                                if (mIsForeground) {
                                    CommonUtils.customToast(mContext, mBuilder.UnavaiableUpdateMsg, Toast.LENGTH_SHORT).show();
                                }
                                mCallBack.operateFinished();
                                return;
                            }
                            // Versions are compared part by part as numbers. Current 1.9 against
                            // remote 1.10 gives -1, so the update goes ahead; 1.2 against 1.2.0
                            // gives 0, so it does not. A non-numeric part throws and lands in the
                            // catch block below.
                            if (CommonUtils.compareVersion(currentVersion, remoteVersion) >= 0) {
                                if (mIsForeground) {
                                    CommonUtils.customToast(mContext, mBuilder.UnavaiableUpdateMsg, Toast.LENGTH_SHORT).show();
                                }
                                mCallBack.operateFinished();
                                return;
                            }
                            // AppIsNeed of "-1" suppresses the update, "0" makes it optional, and
                            // any other value makes it forced.
                            if ("-1".equals(hashMap.get("AppIsNeed"))) {
                                if (mIsForeground) {
                                    CommonUtils.customToast(mContext, mBuilder.UnavaiableUpdateMsg, Toast.LENGTH_SHORT).show();
                                }
                                mCallBack.operateFinished();
                                return;
                            }
                            final String urlStr = hashMap.get("AppDown");
                            // A missing AppDown makes trim() throw, which also ends in the catch
                            // block.
                            if ("-1".equals(urlStr.trim()) || "".equals(urlStr.trim())) {
                                if (mIsForeground) {
                                    CommonUtils.customToast(mContext, mBuilder.UnavaiableUpdateMsg, Toast.LENGTH_SHORT).show();
                                }
                                mCallBack.operateFinished();
                                return;
                            }
                            // Content is used as a format string with one argument:
                            // AppUpdateintro, or ContentEmpty when the intro is "-1". The last
                            // argument also stores the cancellable flag into mCanCancle for
                            // AsyncDownloadApk to reuse.
                            builder = CommonUtils.setAlertDialog(mContext, mIconRes, mBuilder.BuildTitle,
                                    "-1".equals(hashMap.get("AppUpdateintro")) ? String.format(mBuilder.Content, mBuilder.ContentEmpty)
                                            : String.format(mBuilder.Content, hashMap.get("AppUpdateintro")),
                                    mCanCancle = "0".equals(hashMap.get("AppIsNeed").trim()));
                            builder.setPositiveButton(mBuilder.ButtonConfirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reset before each download so an earlier cancel does not
                                    // stop this one. The listener passed on becomes the progress
                                    // dialog's cancel button.
                                    mSwitcher = true;
                                    new AsyncDownloadApk(mContext, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mSwitcher = false;
                                        }
                                    }).execute(new String[]{urlStr});
                                }
                            });
                            // Only optional updates get a cancel button; a forced update dialog
                            // offers confirm alone and cannot be dismissed with back.
                            if ("0".equals(hashMap.get("AppIsNeed"))) {
                                builder.setNegativeButton(mBuilder.ButtonCancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mCallBack.operateFinished();
                                    }
                                });
                            }
                            if (builder != null) {
                                builder.show();
                            }
                        } catch (Exception ex) {
                            CommonUtils.printLogInfo(TAG, "AppCheckUpdate:AsyncCheckVersion:onPostExecute:getData", ex.getMessage());
                            if (mIsForeground) {
                                CommonUtils.customToast(mContext, mBuilder.UnavaiableUpdateMsg, Toast.LENGTH_SHORT).show();
                            }
                            mCallBack.operateFinished();
                        } finally {
                            // Clearing empties the list object itself, not just this reference.
                            if (sources != null && !sources.isEmpty()) {
                                sources.clear();
                            }
                            sources = null;
                            hashMap = null;
                            remoteVersion = null;
                            currentVersion = null;
                            builder = null;
                        }
                    }
                });
            } else {
                if (mIsForeground && mInitloadding != null && mInitloadding.getVisibility() != LinearLayout.GONE) {
                    mInitloadding.setVisibility(LinearLayout.GONE);
                }
                // showToast maps the code to a message, or only prints it when not in foreground
                // mode.
                CommonUtils.showToast(mContext, Integer.parseInt(result), mIsForeground, mBuilder);
                mCallBack.operateFinished();
            }
        }
    }

    /**
     * 软件安装文件下载
     *
     */
    private class AsyncDownloadApk extends AsyncTask<String, Integer, Boolean> {
        private Context mContext = null;
        private ProgressDialog mPdialog = null;

        public AsyncDownloadApk(Context context, DialogInterface.OnClickListener onClickListener) {
            mContext = context;
            // Built in the constructor, which runs on the UI thread when confirm is pressed. It
            // reads mCanCancle, so the update dialog must have set it first.
            mPdialog = CommonUtils.setProgressDialog(mContext, mBuilder.ProgressDialogTitle, mIconRes, mCanCancle, mBuilder.CancelDownloading, onClickListener);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // Shown before doInBackground so progress updates have a visible dialog to update.
            if (mPdialog != null && !mPdialog.isShowing()) {
                mPdialog.show();
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(String... params) {
            return downloadApk(mContext, params[0], new UpdateProgressCallback() {

                @Override
                public void updateProgress(int count, long total) {
                    // Converts bytes so far to a percentage: 512 of 2048 bytes gives 25.
                    // downloadApk calls this only when the total is above zero.
                    publishProgress((int) ((((float) count) / total) * 100));
                }

            });
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress is ignored once the dialog is no longer showing, for example after the user
            // cancels.
            if (mPdialog != null && mPdialog.isShowing()) {
                mPdialog.setProgress(values[0]);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (mPdialog != null && mPdialog.isShowing()) {
                mPdialog.dismiss();
            }
            // False covers both a failed and a cancelled download, and both report
            // downloadFailure.
            if (result) {
                AlertDialog.Builder builder = null;
                try {
                    builder = CommonUtils.setAlertDialog(mContext, mIconRes, mBuilder.AlertBuilderInstallTitle, mBuilder.AlertBuilderInstallMsg, true);
                    builder.setPositiveButton(mBuilder.ButtonConfirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // mFileName was set by downloadApk during this download.
                            if (mFileName != null) {
                                FileUtils.installApk(mContext, mFileName, mSoftcode);
                            }
                        }
                    });
                    // Only this button reports operateFinished; confirming hands over to the
                    // installer instead.
                    builder.setNegativeButton(mBuilder.ButtonCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mCallBack.operateFinished();
                        }
                    });
                    if (builder != null) {
                        builder.show();
                    }
                } catch (Exception ex) {
                    CommonUtils.printLogInfo(TAG, "AppCheckUpdate:AsyncDownloadApk:onPostExecute", ex.getMessage());
                } finally {
                    builder = null;
                }
            } else {
                mCallBack.downloadFailure();
            }
        }
    }

    /**
     * @param context  上下文对象
     * @param urlStr   下载地址
     * @param callback 回调对象
     * @return 下载成功返回true,否则false
     */
    private boolean downloadApk(Context context, String urlStr, UpdateProgressCallback callback) {
        URL url = null;
        HttpURLConnection conn = null;
        File file = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        long totalSize = 0;
        int length = 0;
        int count = 0;
        byte[] buffer = null;
        boolean flag = false;

        try {
            // Proceeds only with storage available and a non-blank URL; otherwise flag stays
            // false.
            if (FileUtils.sdcardIsAvailable() && urlStr != null && !(urlStr.trim().equals(""))) {
                // Takes the text after the last slash, so a URL ending in files/app.apk saves as
                // app.apk. A URL with no slash uses the whole string, since lastIndexOf gives -1
                // and the start becomes 0.
                mFileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);//请确保URL类似于后缀名为*.apk
                if (mFileName != null) {
                    // The directory comes from FileUtils using mSoftcode, the same value later
                    // used to delete or install the file.
                    file = FileUtils.createDirectory(context, mSoftcode);
                    if (file != null && file.isDirectory()) {
                        file = new File(file, mFileName);
                        if (file != null) {
                            if (file.exists()) {
                                //如果原有这个版本,则删除
                                FileUtils.deleteResources(context, mFileName, mSoftcode);
                            }
                            // Checked again so the download proceeds only if the old copy was
                            // actually removed.
                            if (!file.exists()) {
                                url = new URL(urlStr);
                                conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");
                                conn.setConnectTimeout(300000);// 超时响应时间为5分钟
                                // A status other than 200, or a content length that is unknown
                                // (-1) or zero, leaves flag false without writing a file.
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    totalSize = conn.getContentLength();
                                    if (totalSize > 0) {
                                        buffer = new byte[1024];
                                        inStream = conn.getInputStream();
                                        outStream = new FileOutputStream(file);
                                        // Reads in 1 KB chunks until end of stream. flag turns
                                        // true after the first written chunk, so a complete read
                                        // returns true.
                                        while ((length = inStream.read(buffer)) != -1) {
                                            if (mSwitcher) {
                                                outStream.write(buffer, 0, length);
                                                count += length;
                                                //更新当前下载进度
                                                callback.updateProgress(count, totalSize);
                                                flag = true;
                                            } else {
                                                // A cancel cleared mSwitcher, so the partial file is
                                                // deleted and false is returned.
                                                FileUtils.deleteResources(context, mFileName, mSoftcode);
                                                flag = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(String.format("%s:%s---->%s", TAG, "downloadApk", ex.getMessage()));
            // Any exception during setup or transfer makes the result false.
            flag = false;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
            } catch (Exception ex) {
                System.out.println(String.format("%s:%s---->%s", TAG, "downloadApk:Stream", ex.getMessage()));
            }
            // The connection is released whether or not the download succeeded.
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            url = null;
            urlStr = null;
            file = null;
            buffer = null;
        }
        return flag;
    }

    /**
     * Plain holder for the API URL and the texts used in toasts and dialogs. Content is formatted
     * with one argument, the update notes or ContentEmpty.
     */
    public static final class ParameterBuilder {
        //API地址
        public String ApiUrl;
        //更新窗口标题
        public String BuildTitle;
        //更新内容
        public String Content;
        //更新内容为空
        public String ContentEmpty;
        //不可用的更新信息
        public String UnavaiableUpdateMsg;
        //确认
        public String ButtonConfirm;
        //取消
        public String ButtonCancel;
        //安装apk文件的提示标题
        public String AlertBuilderInstallTitle;
        //安装apk文件的提示内容
        public String AlertBuilderInstallMsg;
        //软件下载进度条
        public String ProgressDialogTitle;
        //取消下载
        public String CancelDownloading;
        //连接超时提示信息
        public String ConnectionTimeoutMsg;
        //不可用的网络连接的提示信息
        public String NetworkUnavailableMsg;
        //其它错误
        public String ErrorMsg;
    }
}
