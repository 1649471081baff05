/*
 * Drives the SDK the way an app would, under Robolectric. It starts ServerStandIn and sends the
 * JVM's HTTP traffic to it through the proxy properties, and it fakes a bonded device that
 * DeviceStandIn serves. It then calls ProtocolBluetooth to connect, configure, read the state,
 * fetch the sensor list and disconnect. Every answer lands in callback or sensorList, which print
 * it and raise the shared answers count. After each call, await blocks until the count reaches
 * that step's number, so the calls run strictly one after another.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import igs.android.protocol.bluetooth.ProtocolBluetooth;
import igs.android.protocol.bluetooth.bean.shared.ConfigStateBean;
import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceStateBean;
import igs.android.protocol.bluetooth.bean.shared.SensorBean;
import igs.android.protocol.bluetooth.interfaces.shared.ProtocolBluetoothCallbackInterface;
import igs.android.protocol.stubs.DeviceStandIn;
import igs.android.protocol.stubs.ServerStandIn;
import igs.android.protocol.tool.OnFinishListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * An app's use of the SDK, run under Robolectric against the stand-ins in stubs/ (not a test; the
 * plain test run leaves it out):
 * mvn -q test -Dtest=ExampleUsage -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleUsage {
    /**
     * Running total of answers, never reset: step k waits for answers to reach k, so an extra or
     * missing callback shifts every later wait.
     */
    private int answers = 0;

    /**
     * Registered through ProtocolBluetooth.init. Each connect, config and state reply counts as
     * one answer, including the connect reply that closing the connection produces.
     */
    private final ProtocolBluetoothCallbackInterface callback = new ProtocolBluetoothCallbackInterface() {
        @Override
        public void doWork_ConnectBluetoothReturn(ConnectStateBean state) {
            System.out.println("connect callback: connected=" + state.bool_ConnectResult + ", tries left " + state.tryTimes
                    + ", device " + state.deviceBean_Connect.DeviceNick);
            answers++;
        }

        @Override
        public void doWork_ConfigDeviceParamsReturn(ConfigStateBean state) {
            System.out.println("config callback: configured=" + state.bool_ConfigResult);
            answers++;
        }

        @Override
        public void doWork_ReadDeviceStateReturn(DeviceStateBean state) {
            System.out.println("state callback: " + state.netState);
            answers++;
        }
    };

    /**
     * Only a final outcome counts. onComplete, which SensorListTest sees arrive before the result,
     * adds nothing, so the sensor request raises the count by exactly one.
     */
    private final OnFinishListener<List<SensorBean>> sensorList = new OnFinishListener<List<SensorBean>>() {
        @Override public void onComplete() { }

        @Override
        public void onSucceed(List<SensorBean> sensors) {
            for (SensorBean sensor : sensors) {
                System.out.println("sensor-list callback: " + sensor.getSensorName() + " (" + sensor.SensorID + ")");
            }
            answers++;
        }

        @Override public void onFail(String message) { System.out.println("sensor-list failed: " + message); answers++; }
        @Override public void onCancelled() { answers++; }
        @Override public void onException(int stateCode, Exception e) { System.out.println("sensor-list error " + stateCode); answers++; }
    };

    /** Lets the main looper deliver callbacks until the n-th answer came. */
    private void await(int n) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep, about 10 s plus looper work, then it returns
        // quietly even if the answer never came. idle() runs the tasks queued on Robolectric's
        // main looper, which is where the callbacks are delivered.
        for (int i = 0; i < 500 && answers < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        // the maker's server and the device are stand-ins on this machine
        ServerStandIn server = new ServerStandIn(new File("stubs/sensor-data.json"), null);
        // Plain HTTP from the JVM now goes to the local server at the port that start returns, so
        // the sensor-list request never leaves the machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The address prefix is one the SDK recognises; recognisesDevicesByTheAddressPrefix shows
        // that a device outside it yields no DeviceBean.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:0E:00:00:01");
        shadowOf(device).setName("IGS-01");
        // Marked bonded so that connectDeviceOrBondDevice connects straight away instead of
        // starting a bond.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        new DeviceStandIn().serveSpp(device);

        // the app's part
        ProtocolBluetooth.init(app, callback, "demo-key", false);
        DeviceBean bean = ProtocolBluetooth.getDeviceBeanByBluetoothDevice(device);
        ProtocolBluetooth.connectDeviceOrBondDevice(bean);
        await(1);
        // Arguments are the Wi-Fi name, device nick, encryption and charset; the classic tests
        // expect "WPA2 AES" to reach the device as encryption code 5.
        ProtocolBluetooth.sendData_ConfigDeviceParams("HomeWifi", bean.DeviceNick, "WPA2 AES", "UTF-8");
        await(2);
        ProtocolBluetooth.sendData_ReadDeviceStatus();
        await(3);
        ProtocolBluetooth.requestSensorListByDevice(device, sensorList);
        await(4);
        // Closing yields a final connect callback with connected=false, which is the fifth answer.
        ProtocolBluetooth.closeConnect_Bluetooth();
        await(5);
        server.stop();
    }
}
