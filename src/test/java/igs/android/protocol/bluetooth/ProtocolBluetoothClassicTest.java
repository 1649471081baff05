/*
 * Exercises the SPP path of ProtocolBluetooth against DeviceStandIn. setUp initialises classic
 * mode with a fresh CallbackRecorder and names the device; connect() serves it, marks it bonded
 * and waits for its first connect callback. The tests cover recognition by address, bonding,
 * successful and refused connects, the byte layout of the configuration frame, state reads,
 * refused sends with their toast, and the dated debug log file. tearDown closes the connection and
 * turns toasts and logging off, because these are static settings of ProtocolBluetooth and would
 * otherwise carry into the next test.
 */
package igs.android.protocol.bluetooth;

import static igs.android.protocol.bluetooth.CallbackRecorder.await;
import static igs.android.protocol.bluetooth.CallbackRecorder.within;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.gson.Gson;

import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceBean;
import igs.android.protocol.bluetooth.bean.shared.SensorBean;
import igs.android.protocol.bluetooth.constants.shared.NetState;
import igs.android.protocol.stubs.DeviceStandIn;
import igs.android.protocol.tool.LogTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Recognising, bonding, connecting, configuring, reading the state, disconnecting and the debug log over SPP, from ProtocolBluetooth's calls to the device stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolBluetoothClassicTest {
    /**
     * Its prefix is the one the SDK recognises, as recognisesDevicesByTheAddressPrefix checks.
     */
    private static final String ADDRESS = "00:0E:0E:00:00:01";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CallbackRecorder callback = new CallbackRecorder();
    private final DeviceStandIn standIn = new DeviceStandIn();
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ProtocolBluetooth.init(app, callback, "key", false);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("IGS-01");
    }

    @After
    public void tearDown() {
        ProtocolBluetooth.closeConnect_Bluetooth();
        ProtocolBluetooth.disableToast();
        ProtocolBluetooth.disableLog();
    }

    private DeviceBean connect() throws Exception {
        standIn.serveSpp(device);
        // Bonded before the call, so the connect path is taken rather than the bonding one.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        DeviceBean bean = ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device);
        ProtocolBluetooth.connectDeviceOrBondDevice(bean);
        // Up to 5 s for the first connect callback of this exact bean; callers read its result
        // from the recorder.
        await(() -> !callback.connectsOf(bean).isEmpty(), 5000);
        return bean;
    }

    @Test
    public void recognisesDevicesByTheAddressPrefix() {
        assertEquals("IGS-01", ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device).DeviceNick);
        assertSame(device, ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device).Device_Bluetooth);
        // An empty name and a null name both fall back to the <未识别> nick instead of yielding no
        // bean.
        shadowOf(device).setName("");
        assertEquals("<未识别>", ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device).DeviceNick);
        shadowOf(device).setName(null);
        assertEquals("<未识别>", ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device).DeviceNick);
        // A device outside the recognised prefix gets null, not a DeviceBean.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:0F:00:00:01");
        assertNull(ProtocolBluetooth.getDeviceBeanByBluetoothDevice(other));
    }

    @Test
    public void bondsAnUnbondedDeviceAndWaitsOnOneThatIsBonding() {
        // Debug model is turned on before every toast check in these tests, so the toast asserted
        // below is shown.
        ProtocolBluetooth.enableDebugModel();
        // createBond on the shadow reports success, which lets connectDeviceOrBondDevice take its
        // bonding branch.
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        ProtocolBluetooth.connectDeviceOrBondDevice(ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device));
        // the shadow completes a bond that createBond starts at once
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);

        // A device that is still bonding gets only a toast asking to wait; no connect starts, so
        // no connect callback arrives.
        ProtocolBluetooth.connectDeviceOrBondDevice(ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device));
        assertEquals("正在配对蓝牙，请稍候...", ShadowToast.getTextOfLatestToast());
        assertTrue(callback.connects.isEmpty());
    }

    @Test
    public void connectsABondedDevice() throws Exception {
        DeviceBean bean = connect();
        ConnectStateBean state = callback.connectsOf(bean).get(0);
        assertTrue(state.bool_ConnectResult);
        assertFalse(state.bool_NeedScan);
        // Null because a device, not a sensor, was connected.
        assertNull(state.sensorBean_Connect);
        // The first callback reports 4 tries left; aRefusedConnectIsRetried shows this dropping to
        // 3 on the next attempt.
        assertEquals(4, state.tryTimes);
    }

    /** Connects a sensor as the server's list gives it; its type follows the device's type. */
    private void connectsASensor(int deviceType, int sensorType) throws Exception {
        standIn.serveSpp(device);
        // Parsed the way the server's list gives it. JSON cannot carry a BluetoothDevice, so the
        // device is set on the nested DeviceBean next.
        SensorBean sensor = new Gson().fromJson("{\"SensorID\":\"s3\",\"SensorNumber\":3,\"Device\":{\"DeviceNick\":\"IGS-01\",\"DeviceType\":"
                + deviceType + "}}", SensorBean.class);
        sensor.Device.Device_Bluetooth = device;
        ProtocolBluetooth.connectSensor(sensor);
        // Checked before any callback, so the test expects the type to be set by the time
        // connectSensor returns: device type 2 gives the sensor number 3, and type 1 gives 0.
        assertEquals(sensorType, sensor.SensorType_Device);
        await(() -> !callback.connectsOf(sensor.Device).isEmpty(), 5000);
        ConnectStateBean state = callback.connectsOf(sensor.Device).get(0);
        assertTrue(state.bool_ConnectResult);
        // The reply carries the same SensorBean object that was passed in.
        assertSame(sensor, state.sensorBean_Connect);
    }

    @Test
    public void connectsASensorByItsNumber() throws Exception {
        connectsASensor(2, 3);
    }

    @Test
    public void connectsTheSensorOfASingleSensorDeviceAsType0() throws Exception {
        connectsASensor(1, 0);
    }

    /** The shadow socket throws its connect exception once it is closed. */
    private void refuseConnects(IOException e) throws IOException {
        // The SDK's later connects on this device then fail with the given exception, which is
        // what the refusal tests rely on.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(DeviceStandIn.SPP_UUID);
        socket.close();
        shadowOf(socket).setConnectException(e);
    }

    @Test
    public void aRefusedConnectIsRetried() throws Exception {
        refuseConnects(new IOException("refused"));
        DeviceBean bean = ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device);
        ProtocolBluetooth.connectDevice(bean);
        // Two callbacks within 6 s: the failed first attempt and its retry.
        await(() -> callback.connectsOf(bean).size() >= 2, 6000);
        List<ConnectStateBean> states = callback.connectsOf(bean);
        assertEquals(4, states.get(0).tryTimes);
        // tryTimes counts down by one per attempt, 4 then 3.
        assertEquals(3, states.get(1).tryTimes);
        for (ConnectStateBean state : states) {
            assertFalse(state.bool_ConnectResult);
            assertFalse(state.bool_NeedScan);
        }
    }

    @Test
    public void aListedConnectErrorAsksForARescanAndStopsTrying() throws Exception {
        // Unlike a plain refusal, this message is expected to end the attempts and set
        // bool_NeedScan.
        refuseConnects(new IOException("read failed: Service discovery failed"));
        DeviceBean bean = ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device);
        ProtocolBluetooth.connectDevice(bean);
        await(() -> !callback.connectsOf(bean).isEmpty(), 5000);
        // within is used so the wait can end false without failing: no second callback may come
        // within 4 s, while a retry would have produced one.
        assertFalse(within(() -> callback.connectsOf(bean).size() > 1, 4000));
        ConnectStateBean state = callback.connectsOf(bean).get(0);
        assertFalse(state.bool_ConnectResult);
        assertTrue(state.bool_NeedScan);
    }

    @Test
    public void configuresTheDeviceWithTheFrameThatDeviceProtocolLaysOut() throws Exception {
        connect();
        assertTrue(ProtocolBluetooth.sendData_ConfigDeviceParams("家里WiFi", "Dev01", "WPA2 AES", "UTF-8"));
        await(() -> callback.configs.size() == 1, 5000);
        assertTrue(callback.configs.get(0).bool_ConfigResult);

        byte[] frame = standIn.frames.get(0);
        assertEquals(156, frame.length);
        // The first six bytes must match exactly; byte 3 equals the frame length, 156.
        assertArrayEquals(new byte[]{(byte) 0xEB, (byte) 0x90, 0, (byte) 156, 1, 5}, Arrays.copyOf(frame, 6));
        byte[] ssid = "家里WiFi".getBytes(StandardCharsets.UTF_8);
        // The SSID is written as UTF-8 from offset 6. "家里WiFi" is 3+3+4 = 10 bytes, so the zero
        // checked next sits at offset 16.
        assertArrayEquals(ssid, Arrays.copyOfRange(frame, 6, 6 + ssid.length));
        assertEquals(0, frame[6 + ssid.length]);
        // The nick starts at offset 38 in ASCII, and the charset name starts at offset 143.
        assertArrayEquals("Dev01".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(frame, 38, 43));
        assertEquals(3, frame[70]);
        assertEquals(2, frame[137]);
        // Bytes 141 and 142, read big-endian, must give 2750.
        assertEquals(2750, ((frame[141] & 0xff) << 8) | (frame[142] & 0xff));
        assertArrayEquals("UTF-8".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(frame, 143, 148));
        assertEquals("家里WiFi", standIn.wifiName);
        assertEquals("Dev01", standIn.deviceNick);

        // In the three-argument form the charset defaults to ASCII, and "WEP" is expected as code
        // 2.
        assertTrue(ProtocolBluetooth.sendData_ConfigDeviceParams("Net3", "Dev03", "WEP"));
        await(() -> callback.configs.size() == 2, 5000);
        assertEquals(2, standIn.encryptionCode);
        assertEquals("ASCII", standIn.charsetName);

        // The two-argument form gives encryption code 0 and charset ASCII.
        assertTrue(ProtocolBluetooth.sendData_ConfigDeviceParams("Net2", "Dev02"));
        await(() -> callback.configs.size() == 3, 5000);
        assertEquals("Net2", standIn.wifiName);
        assertEquals(0, standIn.encryptionCode);
        assertEquals("ASCII", standIn.charsetName);
    }

    @Test
    public void readsTheDeviceStateBeforeAndAfterAConfiguration() throws Exception {
        connect();
        assertTrue(ProtocolBluetooth.sendData_ReadDeviceStatus());
        await(() -> callback.states.size() == 1, 5000);
        // Net_Connecting before any configuration and Net_OK after one, so the reported state
        // depends on whether the device has been configured.
        assertEquals(NetState.Net_Connecting, callback.states.get(0).netState);

        assertTrue(ProtocolBluetooth.sendData_ConfigDeviceParams("HomeNet", "Dev01"));
        await(() -> callback.configs.size() == 1, 5000);
        assertTrue(ProtocolBluetooth.sendData_ReadDeviceStatus());
        await(() -> callback.states.size() == 2, 5000);
        assertEquals(NetState.Net_OK, callback.states.get(1).netState);
    }

    @Test
    public void disconnectEndsTheThreadAndRefusesLaterSends() throws Exception {
        DeviceBean bean = connect();
        ProtocolBluetooth.closeConnect_Bluetooth();
        // Closing yields a second connect callback with connected=false and 0 tries left; after
        // it, both send calls return false.
        await(() -> callback.connectsOf(bean).size() == 2, 5000);
        ConnectStateBean state = callback.connectsOf(bean).get(1);
        assertFalse(state.bool_ConnectResult);
        assertEquals(0, state.tryTimes);
        assertFalse(ProtocolBluetooth.sendData_ConfigDeviceParams("HomeNet", "Dev01"));
        assertFalse(ProtocolBluetooth.sendData_ReadDeviceStatus());
    }

    @Test
    public void sendsWithoutAConnectionAreRefusedWithAToastUnlessToastsAreOff() {
        ProtocolBluetooth.enableDebugModel();
        // With nothing connected, the send returns false at once and shows exactly one toast.
        assertFalse(ProtocolBluetooth.sendData_ConfigDeviceParams("HomeNet", "Dev01"));
        assertEquals("当前未连接设备！请先连接设备！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // After disableToast the refused send stays silent, so the toast count is still 1.
        ProtocolBluetooth.disableToast();
        assertFalse(ProtocolBluetooth.sendData_ReadDeviceStatus());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void debugModelWithAPathWritesTheDaysLogFileUntilTheLogIsOff() throws Exception {
        String dir = folder.getRoot().getAbsolutePath() + File.separator;
        // console logging first, then the switch to the file on the same day
        ProtocolBluetooth.enableDebugModel();
        LogTool.println("console only", true);
        // With a directory path, later log lines go to a file there named after today's date as
        // yyyy-MM-dd.txt.
        ProtocolBluetooth.enableDebugModel(dir);
        DeviceBean bean = connect();
        // Built from the default locale and the current clock to match the file name the log is
        // expected to use.
        File log = new File(dir + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("蓝牙连接成功[" + ADDRESS + "]"));

        // Once the log is off the disconnect writes nothing, so the file length must stay as
        // measured here.
        ProtocolBluetooth.disableLog();
        long length = log.length();
        ProtocolBluetooth.closeConnect_Bluetooth();
        await(() -> callback.connectsOf(bean).size() == 2, 5000);
        assertEquals(length, log.length());
    }
}
