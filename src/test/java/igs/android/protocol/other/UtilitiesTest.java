/*
 * Checks helper classes under Robolectric, using the shadow services of the TestApp application.
 * The areas covered are date texts, alarms, network checks with the settings dialog, Wi-Fi
 * security lookup, reflection calls, Bluetooth bonding, MD5 and hex text, log levels and custom
 * toasts. @Config also installs NoListWifiShadow, so every WifiManager here is shadowed by it. Its
 * static noList switch is on only inside one try block. The log and toast tests flip global debug
 * switches and turn them off in finally, so later tests start with that output off.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import igs.android.protocol.bluetooth.ProtocolBluetooth;
import igs.android.protocol.tool.LogTool;
import igs.android.protocol.tool.ToastCustom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Dates, alarms, network, Wi-Fi security, reflection, bonding, digests, log and toasts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = UtilitiesTest.NoListWifiShadow.class)
public class UtilitiesTest {

    /** A Wi-Fi manager that, while asked to, has no list of configured networks (as with Wi-Fi off). */
    @Implements(WifiManager.class)
    public static class NoListWifiShadow extends ShadowWifiManager {
        /**
         * Static because Robolectric creates the shadow instance itself and the test holds no
         * handle on it. It stays set across tests unless reset.
         */
        static boolean noList = false;

        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // While the switch is on, the manager answers null. Otherwise it returns the networks
            // that addNetwork stored in the base shadow.
            return noList ? null : super.getConfiguredNetworks();
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void dateUtilComputesFormatsAndFriendlyTexts() {
        // The second time is subtracted from the first: 10:00:30 minus 10:00:00 gives 30. Text
        // that does not parse gives 0 rather than an exception.
        assertEquals(30, DateUtil.secondsBetween("2026-01-01 10:00:30", "2026-01-01 10:00:00"));
        assertEquals(0, DateUtil.secondsBetween("bad", "2026-01-01 10:00:00"));
        Date date = DateUtil.parseDate("2026-03-05 14:05:09", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2026-03-05 14:05:09", DateUtil.formatMillis(date.getTime()));
        assertEquals("2026-03-05", DateUtil.formatDay(date));
        assertEquals("14:05", DateUtil.formatTime(date));
        // A string that does not match the pattern yields roughly the current time, within five
        // seconds, rather than null.
        assertTrue(Math.abs(DateUtil.parseDate("bad", "yyyy").getTime() - System.currentTimeMillis()) < 5000);
        assertEquals("05/03/2026", DateUtil.convertDateFormat("2026-03-05", "yyyy-MM-dd", "dd/MM/yyyy"));
        // Input that does not parse comes back unchanged.
        assertEquals("x", DateUtil.convertDateFormat("x", "yyyy-MM-dd", "dd/MM/yyyy"));

        Calendar now = Calendar.getInstance();
        String today = DateUtil.formatDay(now.getTime());
        // For today the friendly texts keep only the time, on a 12-hour clock after a prefix. So
        // 14:05 becomes 02:05, and 09:30 stays 09:30 under the other prefix.
        assertEquals("下午02:05", DateUtil.formatFriendlyTime(today + " 14:05:00"));
        assertEquals("上午09:30", DateUtil.formatFriendlyDate(today + " 09:30:00"));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String friendly = DateUtil.formatFriendlyTime(DateUtil.formatDay(yesterday.getTime()) + " 08:15:00");
        // Yesterday in the same month gets a fixed word before the time. Across a month boundary
        // it gets month and day instead. Calendar.MONTH counts from zero, so one is added: on
        // March 1 the expectation is month 2, day 28 or 29.
        assertEquals(yesterday.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? "昨天 上午08:15"
                : (yesterday.get(Calendar.MONTH) + 1) + "月" + yesterday.get(Calendar.DATE) + "日 上午08:15", friendly);
        // Skipped in January, when January 1 is today, yesterday or an earlier day of the current
        // month, each formatting differently. From February on it gets the month-and-day form,
        // with 13:00 shown as 01:00.
        if (now.get(Calendar.MONTH) > 0) {
            assertEquals("1月1日 下午01:00", DateUtil.formatFriendlyTime(now.get(Calendar.YEAR) + "-01-01 13:00:00"));
        }
        // A date in another year carries year, month and day. formatFriendlyDate drops the time
        // for it, while for today it gives the time alone.
        assertEquals("2020年1月2日 上午03:04", DateUtil.formatFriendlyTime("2020-01-02 03:04:05"));
        assertEquals("2020年1月2日", DateUtil.formatFriendlyDate("2020-01-02 03:04:05"));

        Calendar start = DateUtil.startOfDay(date);
        assertEquals("2026-03-05 00:00:00", DateUtil.formatMillis(start.getTimeInMillis()));
        assertEquals(0, start.get(Calendar.MILLISECOND));
        // With yyyy-MM-dd as the third pattern the result equals startOfDay of the same date. With
        // HH:mm the seconds still read 9, so the time is not cut to what that pattern shows.
        assertEquals(start, DateUtil.parseToCalendar("2026-03-05 14:05:09", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
        assertEquals(9, DateUtil.parseToCalendar("2026-03-05 14:05:09", "yyyy-MM-dd HH:mm:ss", "HH:mm").get(Calendar.SECOND));
        // formatMillis drops milliseconds, so a time taken 5000 ms ago can read as nearly 6 s
        // elapsed. The window from 3.5 to 7 s leaves room for that and for slow runs.
        float elapsed = DateUtil.elapsedSeconds(DateUtil.formatMillis(System.currentTimeMillis() - 5000));
        assertTrue(elapsed > 3.5f && elapsed < 7f);
    }

    @Test
    public void alarmsAreSetAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        AlarmHelper.startRepeatingAlarm(app, "igs.TICK", 1, 60000);
        AlarmHelper.startDelayedAlarm(app, "igs.ONCE", 2, 30000);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC, alarm.getType());
            // The one-shot alarm is told apart by its 30000 ms window. The repeating one must fire
            // between the test's start and now, the delayed one 30000 ms later within the same
            // bounds.
            boolean delayed = alarm.getWindowLengthMs() == 30000;
            assertTrue(alarm.getTriggerAtMs() >= before + (delayed ? 30000 : 0));
            assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + (delayed ? 30000 : 0));
        }
        AlarmHelper.cancelAlarm(app, "igs.TICK", 1);
        // Cancelling by action and code removes only the repeating alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(30000, alarms.getScheduledAlarms().get(0).getWindowLengthMs());
    }

    @Test
    public void networkUtilTellsAvailabilityAndOpensTheSettings() {
        assertTrue(NetworkUtil.isNetworkAvailable(app));
        // Robolectric starts with an active network. Clearing it must make the check report no
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkAvailable(app));

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkUtil.showNetworkDialog(page, "网络不可用");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络不可用", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses. The click arrives through a looper message, hence
        // the idle before isShowing is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        NetworkUtil.showNetworkDialog(page, "网络不可用");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        // The settings screen must be started as a new task.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Saves a network in the shadow manager and returns its id. The SSID is wrapped in double
     * quotes, as Android stores named networks. One key-management bit is set, and WEP key slot 0
     * may hold a key.
     */
    private static int add(WifiManager manager, String ssid, int keyManagement, String wepKey) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(keyManagement);
        config.wepKeys[0] = wepKey;
        return manager.addNetwork(config);
    }

    @Test
    public void wifiSecurityFollowsTheKeyManagement() {
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Expected mapping: WPA_PSK gives WPA_WPA2_AES, WPA_EAP gives DEFAULT, NONE with a WEP key
        // gives WEP, and NONE without one gives OPEN.
        int psk = add(manager, "Home", WifiConfiguration.KeyMgmt.WPA_PSK, null);
        int eap = add(manager, "Office", WifiConfiguration.KeyMgmt.WPA_EAP, null);
        int wep = add(manager, "Old", WifiConfiguration.KeyMgmt.NONE, "\"12345\"");
        int open = add(manager, "Cafe", WifiConfiguration.KeyMgmt.NONE, null);
        assertEquals(WifiEncryption.WPA_WPA2_AES, WifiSecurityUtil.findSecurityType(manager, "Home", psk));
        assertEquals(WifiEncryption.DEFAULT, WifiSecurityUtil.findSecurityType(manager, "Office", eap));
        assertEquals(WifiEncryption.WEP, WifiSecurityUtil.findSecurityType(manager, "Old", wep));
        assertEquals(WifiEncryption.OPEN, WifiSecurityUtil.findSecurityType(manager, "Cafe", open));
        // A name paired with another saved network's id gives DEFAULT.
        assertEquals(WifiEncryption.DEFAULT, WifiSecurityUtil.findSecurityType(manager, "Home", open));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Old");
        shadowOf(info).setNetworkId(wep);
        shadowOf(manager).setConnectionInfo(info);
        // The current type follows the connection info's name and id, here those of the WEP
        // network.
        assertEquals(WifiEncryption.WEP, WifiSecurityUtil.getCurrentSecurityType(app));
        NoListWifiShadow.noList = true;
        try {
            // With no saved list both lookups fall back to DEFAULT.
            assertEquals(WifiEncryption.DEFAULT, WifiSecurityUtil.getCurrentSecurityType(app));
            assertEquals(WifiEncryption.DEFAULT, WifiSecurityUtil.findSecurityType(manager, "Old", wep));
        } finally {
            NoListWifiShadow.noList = false;
        }
        assertEquals("WPA/WPA2 AES", WifiEncryption.WPA_WPA2_AES.getLabel());
        // fromEnumName takes the constant's name, not its label.
        assertEquals(WifiEncryption.OPEN, WifiEncryption.fromEnumName("OPEN"));
    }

    @Test
    public void reflectUtilReadsCallsAndBuilds() throws Exception {
        ReflectUtil reflect = new ReflectUtil();
        DeviceInfo info = new DeviceInfo();
        info.deviceNick = "IGS";
        assertEquals("IGS", reflect.getFieldValue(info, "deviceNick"));
        assertEquals(AppConfig.VERSION_NAME, reflect.getStaticField(AppConfig.class.getName(), "VERSION_NAME"));
        // Arguments go in an Object array, with null meaning none. Results come back boxed: 3 from
        // length, 12 from Integer.valueOf.
        assertEquals("abcd", reflect.invokeMethod("abc", "concat", new Object[]{"d"}));
        assertEquals(3, reflect.invokeMethod("abc", "length", null));
        assertEquals(12, reflect.invokeStaticMethod("java.lang.Integer", "valueOf", new Object[]{"12"}));
        // An unknown class name, or arguments no constructor takes (an Object for Integer), give
        // null instead of an exception.
        assertEquals("x", ReflectUtil.newInstance("java.lang.StringBuilder", new Object[]{"x"}).toString());
        assertNull(ReflectUtil.newInstance("no.such.Type", null));
        assertEquals(ArrayList.class, ReflectUtil.newInstance(ArrayList.class, null).getClass());
        assertNull(ReflectUtil.newInstance(Integer.class, new Object[]{new Object()}));
        assertTrue(reflect.isInstanceOf(info, java.io.Serializable.class));
        // A null object counts as an instance of nothing, not even Object.
        assertFalse(reflect.isInstanceOf(null, Object.class));
        assertEquals(5, reflect.getArrayElement(new int[]{4, 5}, 1));
    }

    @Test
    public void bondUtilCallsTheDevicesBondMethods() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:0E:00:00:09");
        // Makes the shadow's createBond succeed, so the bond state can change.
        shadowOf(device).setCreatedBond(true);
        // The bond methods are looked up on the class passed in, here the device's own. The shadow
        // then reports the new bond state.
        assertTrue(BluetoothBondUtil.createBond(device.getClass(), device));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(BluetoothBondUtil.removeBond(device.getClass(), device));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        try {
            // Object has no createBond, so the lookup error must reach the caller rather than turn
            // into false.
            BluetoothBondUtil.createBond(Object.class, device);
            fail("a class without createBond was taken");
        } catch (NoSuchMethodException expected) {
            // the method is looked up on the given class
        }
    }

    @Test
    public void digestsHexAndByteOrder() {
        // Digests are 32 upper-case hex digits. md5Half drops eight digits at each end:
        // 900150983CD24FB0D6963F7D28E17F72 keeps 3CD24FB0D6963F7D. A null input gives the empty
        // string.
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5Util.md5(""));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.md5("abc"));
        assertEquals("3CD24FB0D6963F7D", Md5Util.md5Half("abc"));
        assertEquals("", Md5Util.md5(null));
        // Bytes are read as unsigned with two digits: 10 gives 0a and -1 gives ff.
        // toHexUpperFromInt keeps only the low byte, so 0x1AB gives AB.
        assertEquals("0a", HexUtil.toHex((byte) 10));
        assertEquals("ff", HexUtil.toHex((byte) -1));
        assertEquals("AB", HexUtil.toHexUpper((byte) 0xAB));
        assertEquals("AB", HexUtil.toHexUpperFromInt(0x1AB));
        // The default order must be big-endian, Java's own default for buffers.
        assertEquals(ByteOrder.BIG_ENDIAN, ByteOrderUtil.getDefaultOrder());
        assertFalse(ByteOrderUtil.isJavaDefaultOrder(ByteOrder.LITTLE_ENDIAN));
        assertEquals(ByteOrder.nativeOrder(), ByteOrderUtil.getNativeOrder());
    }

    @Test
    public void logToolKeepsItsLevels() {
        // With limit 2, the level-1 line is dropped and the level-3 line passes. The line flagged
        // false is dropped and the exception is printed. Once debug mode is off, even a line
        // flagged true is not printed.
        LogTool.enableDebugModel();
        try {
            LogTool.setDebugLimit(2);
            LogTool.println("level-1", 1);
            LogTool.println("level-3", 3);
            LogTool.println("unimportant", false);
            LogTool.printException("failure-x", new IllegalStateException());
        } finally {
            // Limit and mode are global, so they are reset in finally.
            LogTool.setDebugLimit(0);
            LogTool.disableDebugModel();
        }
        LogTool.println("after-off", true);
        String logs = ShadowLog.getLogs().toString();
        assertFalse(logs.contains("level-1"));
        assertTrue(logs.contains("level-3"));
        assertFalse(logs.contains("unimportant"));
        assertTrue(logs.contains("failure-x"));
        assertFalse(logs.contains("after-off"));
    }

    @Test
    public void toastsLastTheirDurationAndANewOneReplacesTheOld() {
        // Toast and log output are switched off afterwards, since these switches are shared by all
        // tests.
        ProtocolBluetooth.enableDebugModel();
        try {
            ToastCustom.showToast(app, "first", Toast.LENGTH_SHORT);
            Toast first = ShadowToast.getLatestToast();
            // LENGTH_SHORT lasts 2000 ms. The toast is still up after 1999 ms and cancelled one
            // millisecond later, through work run on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
            assertFalse(shadowOf(first).isCancelled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(shadowOf(first).isCancelled());

            ToastCustom.showToast(app, "second", 9000);
            Toast second = ShadowToast.getLatestToast();
            ToastCustom.showToast(app, "third", -5);
            // Showing a new toast cancels the one still up.
            assertTrue(shadowOf(second).isCancelled());
            assertEquals("third", ShadowToast.getTextOfLatestToast());
            Toast third = ShadowToast.getLatestToast();
            // A negative duration must end within 1000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertTrue(shadowOf(third).isCancelled());
        } finally {
            ProtocolBluetooth.disableToast();
            ProtocolBluetooth.disableLog();
        }
    }
}
