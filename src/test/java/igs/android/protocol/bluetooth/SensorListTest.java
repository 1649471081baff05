/*
 * Tests ProtocolBluetooth.requestSensorListByDevice against ServerStandIn, which serves data from
 * stubs/sensor-data.json. setUp points the JVM's HTTP proxy at the local server, and tearDown
 * stops the server and removes the proxy settings. The listener records every callback in events
 * and keeps the list from a success. Each test then asserts which event followed the completion:
 * success with three sensors, the server's failure message, or an exception code.
 */
package igs.android.protocol.bluetooth;

import static igs.android.protocol.bluetooth.CallbackRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;

import igs.android.protocol.bluetooth.bean.shared.SensorBean;
import igs.android.protocol.stubs.ServerStandIn;
import igs.android.protocol.tool.OnFinishListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** ProtocolBluetooth.requestSensorListByDevice against the server stand-in, reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class SensorListTest {
    private final ServerStandIn server = new ServerStandIn(new File("stubs/sensor-data.json"), null);
    /**
     * Callbacks in arrival order; request waits until exactly two have arrived.
     */
    private final List<String> events = new ArrayList<>();
    private List<SensorBean> sensors;
    private Application app;

    private final OnFinishListener<List<SensorBean>> listener = new OnFinishListener<List<SensorBean>>() {
        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onSucceed(List<SensorBean> list) {
            sensors = list;
            events.add("succeed");
        }

        @Override
        public void onFail(String message) {
            events.add("fail:" + message);
        }

        @Override
        public void onCancelled() {
            events.add("cancelled");
        }

        @Override
        public void onException(int stateCode, Exception e) {
            events.add("exception:" + stateCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // System properties are JVM-wide, so tearDown clears them to keep later tests from routing
        // through a stopped server.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void request(String apiKey, String nick) throws Exception {
        // A fresh init for each request, so the API key under test is the one that gets sent.
        ProtocolBluetooth.init(app, new CallbackRecorder(), apiKey, false);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:0E:0E:00:00:03");
        shadowOf(device).setName(nick);
        ProtocolBluetooth.requestSensorListByDevice(device, listener);
        // Up to 8 s for both events; onComplete is expected first, before the outcome.
        await(() -> events.size() == 2, 8000);
        assertEquals("complete", events.get(0));
    }

    @Test
    public void aKnownDeviceGetsItsSensors() throws Exception {
        request("key-1", "IGS-01");
        assertEquals("succeed", events.get(1));
        assertEquals(3, sensors.size());
        assertEquals("S-0102", sensors.get(1).SensorID);
        assertEquals("IGS-01_2", sensors.get(1).getSensorName());
        assertEquals(2, sensors.get(1).Device.DeviceType);
        // The request line carries the absolute URL, as a request sent through an HTTP proxy does,
        // so the host and path the SDK uses can be checked.
        assertTrue(server.requests.get(0).startsWith("POST http://api.example:80" + ServerStandIn.SENSOR_LIST_PATH));
        // The form body carries the API key as SecretKey and the device's name as DeviceNicks.
        assertTrue(server.forms.get(0).contains("SecretKey=key-1"));
        assertTrue(server.forms.get(0).contains("DeviceNicks=IGS-01"));
    }

    @Test
    public void anUnknownNickFailsWithTheServersMessage() throws Exception {
        request("key-1", "IGS-99");
        // The failure message comes from the server and names the unknown nick.
        assertEquals("fail:未找到设备：IGS-99", events.get(1));
    }

    @Test
    public void noKeyIsAParameterError() throws Exception {
        request("", "IGS-01");
        // An empty key ends in onException with state code 5.
        assertEquals("exception:5", events.get(1));
    }

    @Test
    public void noActiveNetworkGivesNoReplyAndSendsNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the SDK is expected to report state code -1 without contacting
        // the server, so requests stays empty.
        shadowOf(manager).setActiveNetworkInfo(null);
        request("key-1", "IGS-01");
        assertEquals("exception:-1", events.get(1));
        assertTrue(server.requests.isEmpty());
    }
}
