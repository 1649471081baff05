/*
 * Runs the BLE path end to end. setUp turns on the LE feature and the permissions that BLE-mode
 * init needs, lets DeviceStandIn answer over GATT, connects, and waits for the first connect
 * callback; tearDown closes the connection. The tests check chunked configuration, state reads and
 * closing. They also cover failed connects to devices that nothing serves, whose waits are sized
 * from the SDK's connect, retry and cycle timings.
 */
package igs.android.protocol.bluetooth;

import static igs.android.protocol.bluetooth.CallbackRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceBean;
import igs.android.protocol.bluetooth.constants.shared.NetState;
import igs.android.protocol.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Connecting, configuring, reading the state and disconnecting in BLE mode, from ProtocolBluetooth's calls to the device stand-in's GATT and back. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolBluetoothBleTest {
    private final CallbackRecorder callback = new CallbackRecorder();
    private final DeviceStandIn standIn = new DeviceStandIn();
    private BluetoothDevice device;
    private DeviceBean bean;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without this feature, init in BLE mode throws, as ProtocolBluetoothInitTest shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ProtocolBluetooth.init(app, callback, "key", true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:0E:00:00:02");
        shadowOf(device).setName("IGS-BLE");
        standIn.serveBle(device);
        bean = ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device);
        ProtocolBluetooth.connectDevice(bean);
        // Up to 8 s for this bean's first connect callback; every test assumes setUp has ended
        // connected.
        await(() -> !callback.connectsOf(bean).isEmpty(), 8000);
    }

    @After
    public void tearDown() {
        ProtocolBluetooth.closeConnect_Bluetooth();
    }

    @Test
    public void connectsOnceTheMtuIsSet() {
        ConnectStateBean state = callback.connectsOf(bean).get(0);
        assertTrue(state.bool_ConnectResult);
        // Exactly one GATT was opened, so the connect succeeded without a retry.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void configuresInChunksOfTheMtuPayload() throws Exception {
        assertTrue(ProtocolBluetooth.sendData_ConfigDeviceParams("HomeNet", "Dev01", "WPA AES", "UTF-8"));
        await(() -> callback.configs.size() == 1, 5000);
        assertTrue(callback.configs.get(0).bool_ConfigResult);
        // Seven 20-byte chunks plus one of 16 make 156, the whole frame length asserted next.
        assertEquals(Arrays.asList(20, 20, 20, 20, 20, 20, 20, 16), standIn.chunkSizes);
        assertEquals(156, standIn.frames.get(0).length);
        assertEquals("HomeNet", standIn.wifiName);
        // "WPA AES" is expected to arrive as encryption code 5, the same code the classic test
        // gets for "WPA2 AES".
        assertEquals(5, standIn.encryptionCode);
    }

    @Test
    public void readsTheDeviceState() throws Exception {
        assertTrue(ProtocolBluetooth.sendData_ReadDeviceStatus());
        await(() -> callback.states.size() == 1, 5000);
        // Before any configuration the device reports Net_Connecting, as the classic state test
        // also expects.
        assertEquals(NetState.Net_Connecting, callback.states.get(0).netState);
    }

    @Test
    public void disconnectClosesTheGatt() throws Exception {
        // Taken before closing so that this very GATT's closed state can be checked afterwards.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ProtocolBluetooth.closeConnect_Bluetooth();
        // Closing yields a second connect callback for the bean, with connected=false.
        await(() -> callback.connectsOf(bean).size() == 2, 5000);
        assertFalse(callback.connectsOf(bean).get(1).bool_ConnectResult);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aCloseDuringAConnectEndsTheThread() throws Exception {
        // serveBle is never called for this device, so nothing answers and the connect attempt
        // waits until its time runs out.
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:0E:00:00:03");
        DeviceBean other = ProtocolBluetooth.getDeviceBeanByBluetoothDevice(silent);
        ProtocolBluetooth.connectDevice(other);
        // Gives the connect thread time to start its attempt, so the close lands while it is
        // connecting.
        Thread.sleep(300);
        ProtocolBluetooth.closeConnect_Bluetooth();
        // the attempt under way fails after its 5-s wait; the thread then ends after the 3-s pause instead of retrying
        await(() -> callback.connectsOf(other).size() == 2, 11000);
        for (ConnectStateBean state : callback.connectsOf(other)) {
            assertFalse(state.bool_ConnectResult);
        }
        // tryTimes of 0 on the second callback shows that no retries remain.
        assertEquals(0, callback.connectsOf(other).get(1).tryTimes);
        // A single GATT shows that no retry opened another one.
        assertEquals(1, shadowOf(silent).getBluetoothGatts().size());
        assertFalse(ProtocolBluetooth.sendData_ReadDeviceStatus());
    }

    @Test
    public void aRetryClosesTheGattOfTheFailedAttempt() throws Exception {
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:0E:00:00:04");
        ProtocolBluetooth.connectDevice(ProtocolBluetooth.getDeviceBeanByBluetoothDevice(silent));
        // the first attempt fails after its 5-s wait and the retry comes 3 s later
        await(() -> shadowOf(silent).getBluetoothGatts().size() == 2, 12000);
        // The first attempt's GATT must already be closed when the retry opens the second.
        assertTrue(shadowOf(shadowOf(silent).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aLostLinkEndsTheThread() throws Exception {
        // Breaks the link without any close call, so the SDK can only learn of it through its own
        // timeout.
        standIn.dropBleLink();
        // the single loop thread waits out its minute-long cycle timeout before it exits
        await(() -> callback.connectsOf(bean).size() == 2, 70000);
        assertFalse(callback.connectsOf(bean).get(1).bool_ConnectResult);
        // Once the thread has ended no connection is left, so sends are refused.
        assertFalse(ProtocolBluetooth.sendData_ReadDeviceStatus());
    }
}
