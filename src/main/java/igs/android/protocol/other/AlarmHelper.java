/*
 * Schedules and cancels AlarmManager broadcasts for a given action, with each alarm keyed by its
 * action plus requestCode. startRepeatingAlarm first fires at the current wall-clock time, and
 * startDelayedAlarm fires one interval later. On API 19 and above both use setWindow, which
 * delivers once; older releases use setRepeating. cancelAlarm needs the same action and
 * requestCode as the start call, because it rebuilds an equal PendingIntent to find the alarm.
 */
package igs.android.protocol.other;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmHelper {

    /**
     * A null context or a missing AlarmManager service makes this return without scheduling
     * anything.
     */
    public static void startRepeatingAlarm(Context context, String alarmAction, int requestCode, long intervalMillis) {
        if (context == null) return;

        // 创建 Intent 和 PendingIntent
        Intent intent = new Intent(alarmAction);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with the same action and
        // requestCode, so a second call replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // API 19 (KitKat) 及以上使用 setWindow，在指定的时间窗口内触发。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // RTC does not wake a sleeping device; the window opens now and lasts intervalMillis,
            // so with 60000 the broadcast arrives once within the next minute.
            alarmManager.setWindow(
                    AlarmManager.RTC,
                    System.currentTimeMillis(),
                    intervalMillis,
                    pendingIntent
            );
        } else {
            // API 18 及以下使用 setRepeating，按间隔重复触发。
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    intervalMillis,
                    pendingIntent
            );
        }
    }

    /**
     * 延迟指定时长后启动定时器。
     * @param context 应用上下文，用于获取系统服务
     * @param alarmAction 闹钟对应的Action
     * @param requestCode 闹钟对应的ID
     * @param intervalMillis 执行间隔时长（毫秒）
     */
    public static void startDelayedAlarm(Context context, String alarmAction, int requestCode, long intervalMillis) {
        if (context == null) return;

        // 创建 Intent 和 PendingIntent
        Intent intent = new Intent(alarmAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // With intervalMillis 60000, API 19 and above get one delivery between now+60 s and
        // now+120 s, while older releases fire at now+60 s and then every 60 s.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //在时间窗口内执行一次闹钟
            alarmManager.setWindow(
                    AlarmManager.RTC, //类型  ELAPSED_REALTIME_WAKEUP 系统启动开始的相对时间，RTC_WAKEUP 从Epoch开始的绝对时间
                    System.currentTimeMillis() + intervalMillis,//首次触发的时间
                    intervalMillis, //触发的时间窗口长度
                    pendingIntent
            );
        } else {
            //每隔一段时间执行一次闹钟
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP, //类型  ELAPSED_REALTIME_WAKEUP 系统启动开始的相对时间，RTC_WAKEUP 从Epoch开始的绝对时间
                    System.currentTimeMillis() + intervalMillis,//首次触发的时间
                    intervalMillis, //重复触发的间隔
                    pendingIntent
            );
        }

    }

    // 停止 AlarmManager
    public static void cancelAlarm(Context context, String alarmAction, int requestCode) {
        if (context == null) return;
        Intent intent = new Intent(alarmAction);
        // Building the PendingIntent exactly as the start methods do yields a matching one, which
        // is what AlarmManager.cancel looks up.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }
}
