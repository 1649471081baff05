/*
 * On a close-system-dialogs broadcast whose reason extra is the Home key, asks BaseApplication to
 * schedule its automatic exit; any other action or reason, including a missing extra, is ignored.
 */
package igs.android.protocol.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 关闭系统对话框的广播接收器：按下Home键时应用进入后台，安排自动退出；页面回到前台时取消。
 */
public class SystemDialogReceiver extends BroadcastReceiver {
    private static final String KEY_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && REASON_HOME_KEY.equals(intent.getStringExtra(KEY_REASON))) {
            BaseApplication.getInstance().scheduleAutoExit();
        }
    }
}
