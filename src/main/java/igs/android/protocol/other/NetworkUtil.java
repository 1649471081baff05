/*
 * Checks whether an active network is available and leads the user to the system settings screen.
 * showNetworkDialog shows a dialog whose positive button calls openNetworkSettings with the
 * application context; its negative button only dismisses the dialog.
 */
package igs.android.protocol.other;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class NetworkUtil {


    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo active = manager.getActiveNetworkInfo();
            if (active != null) {
                // If there is no active network or no ConnectivityManager, the result stays false.
                result = active.isAvailable();
            }
        }
        return result;
    }

    /**
     * 显示系统网络设置界面
     * @param context Context
     * @param title 提示内容
     */
    public static void showNetworkDialog(final Context context,String title){
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(title)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The application context is not an Activity, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK, which openNetworkSettings sets.
                        openNetworkSettings(context.getApplicationContext());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * 启动系统设置界面
     * @param context Context
     */
    public static void openNetworkSettings(Context context){
        Intent wirelessSettingsIntent = null;
        // From API 11 (HONEYCOMB) the general settings screen opens; older versions target the
        // wireless settings activity by explicit component.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // honeycomb
            wirelessSettingsIntent = new Intent(Settings.ACTION_SETTINGS);
        } else {
            // others
            wirelessSettingsIntent = new Intent();
            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
            wirelessSettingsIntent.setComponent(comp);
            wirelessSettingsIntent.setAction(Intent.ACTION_VIEW);
        }
        // NEW_TASK lets this start from a non-Activity context, as the dialog's button does.
        wirelessSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(wirelessSettingsIntent);
    }

}
