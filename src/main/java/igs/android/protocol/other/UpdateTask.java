/*
 * Checks a remote config for a newer app version and drives the upgrade dialogs. In the
 * background, checkVersion fetches JSON from downloadUrl, copies the matching DeviceInfo into
 * fields and compares its version code with the installed one. showUpdateDialog later reads those
 * same fields to build the prompt. Accepting downloads the file with DownloadTask and opens the
 * package installer; declining, task cancellation or giving up after a failed download all go
 * through cancelUpdate.
 */
package igs.android.protocol.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import igs.android.protocol.tool.LogTool;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * 检查应用版本，发现新版本时提示用户下载并安装。
 */
public class UpdateTask extends CustomAsyncTask {

    public interface UpdateListener {
        void onNoUpdate();

        void onUpdateDeclined();

        void onCheckStart();

        void onCheckFailed();

        void onUpdateCancelled();

        void onDownloadStart();

        void onDownloadSuccess();

        void onDownloadFailed();

        void onUpdateFound(Bundle bundle);

        void onUpdateInfo(Bundle bundle);
    }

    private BaseApplication app = null;
    // SoftReference 持有 Activity
    private SoftReference<Activity> activityRef = null;

    private String baseUrl = null; //升级基地址，使用拼接：baseUrl + fileName
    private String downloadUrl = null; //升级配置文件地址
    private boolean finishOnCancel = false; //用户点击取消时，是否结束当前应用

    private String fileName = null; //升级文件名称
    private String remotePath = null; //升级文件的本地存放路径，使用拼接：app.getAppDir() + remotePath
    private int latestVersionCode = -1; //最新版本号
    private String latestVersionName = null; //最新版本名称
    private int currentVersionCode = -1; //当前版本号
    private String currentVersionName = null; //当前版本名称
    private boolean forceUpdate = false; //是否强制升级
    private boolean uninstallOld = false; //安装新版本时，是否卸载旧版本软件
    private String updateDetail = null; //更新内容说明
    private UpdateListener listener = null; //升级状态监听器

    // 构造函数
    public UpdateTask(BaseApplication application, Activity activity) {
        super();
        app = application;
        // A SoftReference lets the Activity be collected under memory pressure; get() then returns
        // null, which showUpdateDialog and downloadAndInstall check before showing any dialog.
        activityRef = new SoftReference<>(activity);
        // 在构造函数中接收从外部传入的参数
        downloadUrl = app.getAppKey();
        finishOnCancel = app.isFeatureEnabled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] os) {
        // The Boolean from checkVersion becomes the result that onPostExecute casts back and
        // passes to showUpdateDialog.
        return checkVersion();
    }

    /**
     * 检查当前版本信息。
     *
     * @return boolean
     */
    protected Boolean checkVersion(Void... voids) {
        boolean shouldUpdate = false;
        try {
            // Without a network or a URL nothing is fetched, and the result is false with every
            // field at its initial value.
            if (NetworkUtil.isNetworkAvailable(BaseApplication.getInstance().getApplicationContext()) && downloadUrl != null) {
                // baseUrl keeps everything up to and including the last slash: for
                // dir/sub/ver.json it is dir/sub/, and with no slash lastIndexOf gives -1, so
                // baseUrl is empty.
                baseUrl = downloadUrl.substring(0, downloadUrl.lastIndexOf("/") + 1);
                String json = HttpUtil.get(downloadUrl);
                if (json != null && !json.equals("")) {
                    DeviceInfo info = JsonUtil.parseJsonToClass(json, DeviceInfo.class);
                    // The config is accepted only when its deviceNick equals app.getName(); the
                    // DeviceInfo fields are then read as file name, local path, version code,
                    // version name, force flag, uninstall flag and update notes.
                    if (info != null && app.getName().equals(info.deviceNick)) {
                        fileName = info.deviceName;
                        remotePath = info.deviceAddress;
                        latestVersionCode = info.deviceType;
                        latestVersionName = info.deviceModel;
                        forceUpdate = info.connected;
                        uninstallOld = info.enabled;
                        updateDetail = info.remark;
                        // Throwing here lands in the general catch, which clears all fields, so a
                        // path outside the app directory never reaches the download step.
                        if (!isInsideBase(app.getAppDir(), remotePath)) {
                            throw new Exception("升级文件的本地存放路径超出了存放目录！remotePath::" + remotePath);
                        }
                    } else {
                        throw new Exception("转换发生异常或应用程序名称不符！mApplication.getAppName()::" + app.getName() + "==verjson::" + json);
                    }
                    // 获取当前应用的版本信息
                    Activity activity = activityRef.get();
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    currentVersionCode = packageInfo.versionCode;
                    currentVersionName = packageInfo.versionName;
                    // 比较版本号，判断是否可以升级
                    if (BaseApplication.getInstance().isDebugOutputEnabled()) {
                        LogTool.println("当前应用版本是：" + packageInfo.versionName + "DEBUG====" + packageInfo.versionCode + "服务器版本号：" + latestVersionCode, true);
                    } else {
                        LogTool.println("当前应用版本是：" + packageInfo.versionName + "RELEASE====" + packageInfo.versionCode + "服务器版本号：" + latestVersionCode, true);
                    }
                    // Only a strictly higher server code triggers an update: server 12 against
                    // installed 11 does, but 11 against 11 does not.
                    if (latestVersionCode > packageInfo.versionCode) {
                        shouldUpdate = true;
                        LogTool.println("发现新版本更新！版本号是：" + latestVersionCode, true);
                    } else {
                        shouldUpdate = false;
                        LogTool.println("此版本已是最新版本，无需更新！");
                    }
                } else {
                    throw new Exception("解析升级的配置文件为空！");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves the parsed config fields as they were and only forces the
            // result to false.
            shouldUpdate = false;
            LogTool.printException("得到得到PackageInfo发生异常！", e);
        } catch (Exception e) {
            // Any other failure, including the checks thrown above, is logged, and then every
            // parsed field is cleared, so showUpdateDialog and the finally block never act on
            // half-parsed config.
            shouldUpdate = false;
            LogTool.printException("解析升级的配置文件出现异常！__mURL::" + downloadUrl, e);
            // 初始化数据
            fileName = "";
            remotePath = "";
            latestVersionCode = -1;
            latestVersionName = "";
            currentVersionCode = -1;
            currentVersionName = "";
            forceUpdate = false;
            uninstallOld = false;
            updateDetail = "";
        } finally {
            // When debug output is on, a forced update turns it off; with forceUpdate false the
            // call sets it to true again, so nothing changes, and it is never switched on here.
            if (app.isDebugOutputEnabled()) {
                app.setDebugOutputEnabled(!forceUpdate);
            }
        }
        return shouldUpdate;
    }

    /**
     * 判断拼接后的本地路径是否位于基路径之内。
     */
    private static boolean isInsideBase(String base, String relative) throws IOException {
        // String.valueOf turns a null base into the text "null" rather than throwing.
        String basePath = String.valueOf(base);
        File baseDir = new File(basePath).getCanonicalFile();
        // relative is appended with no separator, and the result is canonicalized, which resolves
        // .. and links. With base /x/app, /files/a.apk passes; /../a.apk resolves to /x/a.apk and
        // fails; files/a.apk gives /x/appfiles/a.apk, which also fails.
        File target = new File(basePath + relative).getCanonicalFile();
        // Walking the parents up to the root accepts the target only if the canonical base is the
        // target itself or one of its ancestors.
        for (File f = target; f != null; f = f.getParentFile()) {
            if (f.equals(baseDir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 回报进度信息。
     *
     * @param values 更新的进度值
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[]) values);
    }

    /**
     * 向调用者返回进度信息。
     *
     * @param values 更新的进度值
     */
    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LogTool.printException("自动更新被用户取消。");
        // Cancellation is handled like the user declining: the page is finished or the listener is
        // notified.
        cancelUpdate();
    }

    /**
     * 提示用户升级，下载安装时弹出下载安装进度提示窗口。
     *
     * @param result true为更新，false为不更新
     */
    @Override
    protected void onPostExecute(Object result) {
        showUpdateDialog((Boolean) result);
    }

    /**
     * 提示用户升级，下载安装时弹出下载安装进度提示窗口。
     *
     * @param result true为更新，false为不更新
     */
    protected void showUpdateDialog(Boolean result) {
        // The superclass hook runs first. The dialog then appears only when an update was found
        // and the Activity is still alive; otherwise the listener receives onNoUpdate.
        super.onPostExecute(result);
        Activity activity = activityRef.get();
        if (result && activity != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("　当前版本：").append(currentVersionName).append("　版本号：").append(currentVersionCode);
            sb.append("\n发现新版本：").append(latestVersionName).append("　版本号：").append(latestVersionCode);
            if (updateDetail != null && !updateDetail.equals("")) {
                sb.append("\n更新内容：").append(updateDetail);
            }
            sb.append("\n\n请升级程序。");
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
            dlgBuilder.setTitle("\"" + BaseApplication.getInstance().getAppName() + "\"" + "软件升级");
            dlgBuilder.setMessage(sb.toString());
            // The download URL is baseUrl plus fileName, and the target is app.getAppDir() plus
            // remotePath, the same concatenation that isInsideBase checked.
            dlgBuilder.setPositiveButton("现在升级", (dialog, which) -> downloadAndInstall(baseUrl + fileName, app.getAppDir() + remotePath, uninstallOld));
            dlgBuilder.setNegativeButton("暂不升级", (dialog, which) -> cancelUpdate());
            // The dialog is not cancelable, so it closes only through a button, and declining
            // always reaches cancelUpdate.
            dlgBuilder.setCancelable(false);
            dlgBuilder.show();
        } else {
            if (listener != null) {
                listener.onNoUpdate();
            }
        }
    }

    /**
     * 下载文件并开始安装。
     *
     * @param url       远程文件的路径
     * @param filePath  下载文件的本地完全路径
     * @param uninstall 是否卸载旧版本软件
     */
    private void downloadAndInstall(final String url, final String filePath, final boolean uninstall) {
        // 安装程序的Activity容器，用于弹出下载窗体等。
        final Activity currentActivity = activityRef.get();
        if (currentActivity != null) {
            // Each retry from the error or cancel dialog calls this method again and builds a
            // fresh DownloadTask with the same arguments.
            DownloadTask downloadTask = new DownloadTask(currentActivity, url, filePath, true);
            downloadTask.execute();
            downloadTask.setListener(new DownloadTask.DownloadListener() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The installer is started from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK; the APK MIME type routes the file URI to the package
                    // installer.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(
                            Uri.fromFile(new File(filePath)),
                            "application/vnd.android.package-archive"
                    );
                    app.startActivity(intent);
                    // When uninstallOld was set, the uninstall screen for this app's own package
                    // is opened right after the installer.
                    if (uninstall) {
                        Uri packageUri = Uri.parse("package:" + app.getPackageName());
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(uninstallIntent);
                    }
                    currentActivity.finish();
                }

                @Override
                public void onError(String msg) {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(currentActivity);
                    dlgBuilder.setTitle("警告");
                    dlgBuilder.setMessage(msg);
                    dlgBuilder.setPositiveButton("重新下载", (dialog, which) -> downloadAndInstall(url, filePath, uninstall));
                    dlgBuilder.setNegativeButton("取消升级", (dialog, which) -> cancelUpdate());
                    dlgBuilder.setCancelable(false);
                    dlgBuilder.show();
                }

                @Override
                public void onCancel() {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(currentActivity);
                    dlgBuilder.setTitle("信息");
                    dlgBuilder.setMessage("下载更新文件已被取消！");
                    dlgBuilder.setPositiveButton("重新下载", (dialog, which) -> downloadAndInstall(url, filePath, uninstall));
                    dlgBuilder.setNegativeButton("取消升级", (dialog, which) -> cancelUpdate());
                    dlgBuilder.setCancelable(false);
                    dlgBuilder.show();
                }
            });
        }
    }

    /**
     * 取消升级程序，主应用点击取消后，按配置文件中的配置处理应用程序！
     */
    private void cancelUpdate() {
        // finishOnCancel, set from app.isFeatureEnabled(), decides between closing through
        // app.finishPage and handing control back through onUpdateDeclined.
        if (finishOnCancel) {
            app.finishPage();
        } else {
            if (listener != null) {
                listener.onUpdateDeclined();
            }
        }
    }

    /**
     * 设置升级状态监听器。
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }
}
