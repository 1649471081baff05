/*
 * Checks ProtocolBluetooth.init in both modes. Classic mode accepts a null callback and keeps the
 * application context. BLE mode throws when FEATURE_BLUETOOTH_LE is missing, and with the feature
 * but no location permission it only shows a toast and returns.
 */
package igs.android.protocol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ProtocolBluetooth.init in classic and BLE mode. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolBluetoothInitTest {

    @Test
    public void classicInitKeepsTheApplicationContext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProtocolBluetooth.init(app, null, "key", false);
        assertNotNull(ProtocolBluetooth.getApplicationContext());
    }

    @Test
    public void bleInitWithoutTheFeatureThrows() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ProtocolBluetooth.init(app, null, "key", true);
            // Reached only if init returned, which the BLE feature check must prevent.
            fail("BLE init went on without FEATURE_BLUETOOTH_LE");
        } catch (Exception e) {
            // The exception's message is compared exactly.
            assertEquals("本机不支持低功耗蓝牙！", e.getMessage());
        }
    }

    @Test
    public void bleInitWithoutLocationPermissionToastsAndGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Debug model is turned on so the permission toast is shown. The finally block turns
        // toasts and logging back off even if the assertion fails, since these settings are
        // static.
        ProtocolBluetooth.enableDebugModel();
        try {
            ProtocolBluetooth.init(app, null, "key", true);
            assertEquals("程序必需权限未打开，程序部分功能可能不能正常使用！", ShadowToast.getTextOfLatestToast());
        } finally {
            ProtocolBluetooth.disableToast();
            ProtocolBluetooth.disableLog();
        }
    }
}
