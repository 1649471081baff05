/*
 * Builds on PermissionActivity by declaring external-storage write access as the needed
 * permission. In onAllPermissionsGranted it initializes the application and starts an update check
 * with this activity as the listener. On denial it shows a dialog whose only way out ends the
 * app's pages. The UpdateListener callbacks are left empty, so a subclass overrides only the
 * events it needs.
 */
package igs.android.protocol.other;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * 处理权限后的基类，默认更新应用
 */

public abstract class BasePermissionActivity extends PermissionActivity
        implements UpdateTask.UpdateListener {

    @Override
    public void onCheckStart() {

    }

    @Override
    public void onNoUpdate() {

    }

    @Override
    public void onCheckFailed() {

    }

    @Override
    public void onUpdateCancelled() {

    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onDownloadSuccess() {

    }

    @Override
    public void onDownloadFailed() {

    }

    @Override
    public void onUpdateFound(Bundle bundle) {

    }

    @Override
    public void onUpdateInfo(Bundle bundle) {

    }

    @Override
    protected void onAllPermissionsGranted() {
        BaseApplication.getInstance().initialize(AppInfo.debug);
        UpdateTask update = new UpdateTask(BaseApplication.getInstance(), this);
        update.setListener(this);
        // Each call creates a new cached thread pool to run the task on.
        update.executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    protected void onPermissionDenied() {
        // The dialog cannot be dismissed with back or an outside touch, so the confirm button,
        // which calls finishPage, is the only way to close it.
        new AlertDialog.Builder(this)
                .setTitle(BaseApplication.getInstance().getAppName())
                .setMessage("应用必需权限被禁止，将结束应用。")
                .setPositiveButton("确　定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseApplication.getInstance().finishPage();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected List<StringTriple> getPermissionItems() {
        List<StringTriple> items = new ArrayList<>();
        // One entry holds a storage label, the permission name and a reason text mentioning
        // automatic upgrade and error logs.
        items.add(new StringTriple("存储", "android.permission.WRITE_EXTERNAL_STORAGE", "使用存储权限是为了自动升级、记录错误日志等"));
        return items;
    }
}
