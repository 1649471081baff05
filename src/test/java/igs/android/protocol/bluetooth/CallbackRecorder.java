/*
 * Records each ProtocolBluetoothCallbackInterface reply into a list for its kind, in arrival
 * order, and offers waits that drive the main looper until a reply lands. Replies are delivered
 * through that looper, so they only show up while within or await is idling it.
 */
package igs.android.protocol.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import igs.android.protocol.bluetooth.bean.shared.ConfigStateBean;
import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceStateBean;
import igs.android.protocol.bluetooth.interfaces.shared.ProtocolBluetoothCallbackInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's callback in the tests: keeps what arrives on the main looper. */
class CallbackRecorder implements ProtocolBluetoothCallbackInterface {
    final List<ConnectStateBean> connects = new ArrayList<>();
    final List<ConfigStateBean> configs = new ArrayList<>();
    final List<DeviceStateBean> states = new ArrayList<>();

    @Override
    public void doWork_ConnectBluetoothReturn(ConnectStateBean connStateBean) {
        connects.add(connStateBean);
    }

    @Override
    public void doWork_ConfigDeviceParamsReturn(ConfigStateBean configStateBean) {
        configs.add(configStateBean);
    }

    @Override
    public void doWork_ReadDeviceStateReturn(DeviceStateBean deviceStateBean) {
        states.add(deviceStateBean);
    }

    /** The connect callbacks about this device, leaving out those of earlier tests' threads. */
    List<ConnectStateBean> connectsOf(DeviceBean device) {
        List<ConnectStateBean> list = new ArrayList<>();
        for (ConnectStateBean bean : connects) {
            // Compares by reference, not by address: only callbacks that carry this very
            // DeviceBean object count, so a bean obtained separately for the same device would not
            // match.
            if (bean.deviceBean_Connect == device) {
                list.add(bean);
            }
        }
        return list;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        assertTrue("timed out", within(condition, timeoutMs));
    }

    /** Runs the main looper for up to timeoutMs; tells whether the condition came to hold. */
    static boolean within(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Wall-clock deadline. Each round idles the looper, checks, then sleeps 20 ms, so a 5000
        // ms timeout gives roughly 250 checks.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so a reply posted during the final sleep
        // still counts instead of timing out.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
