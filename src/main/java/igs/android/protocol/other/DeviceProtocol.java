/*
 * Static gateway between the app, a Bluetooth device and one HTTP lookup. init must run first,
 * because the request and callback methods read secretKey and mCallbackInterface, and
 * setConnection must supply a connected BluetoothThread before anything can be sent. Outgoing
 * commands are built with ByteWriter, framed by wrapFrame with two markers, a length, a flag and
 * an XOR checksum, then written by send. Incoming complete frames go to handleData, which
 * dispatches on the opcode and reports results through the callback on the main thread.
 */
package igs.android.protocol.other;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import igs.android.protocol.bean.shared.GenericBean;
import igs.android.protocol.bluetooth.bean.shared.ConfigStateBean;
import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceStateBean;
import igs.android.protocol.bluetooth.bean.shared.SensorBean;
import igs.android.protocol.bluetooth.interfaces.shared.ProtocolBluetoothCallbackInterface;
import igs.android.protocol.tool.AsyncTask_Net;
import igs.android.protocol.tool.LogTool;
import igs.android.protocol.tool.OnFinishListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class DeviceProtocol {

    /**
     * Static, so one callback, one connection and one key serve the whole process; init and
     * setConnection overwrite them.
     */
    private static ProtocolBluetoothCallbackInterface mCallbackInterface;
    private static BluetoothThread connection;
    private static String secretKey;

    public static void init(@NonNull String key, @NonNull ProtocolBluetoothCallbackInterface callbackInterface) {
        secretKey = key;
        mCallbackInterface = callbackInterface;
    }

    /**
     * Sends the secret key and the device's Bluetooth name; the response is parsed as
     * GenericBean<List<SensorBean>> and handed to onFinishListener.
     */
    public static void requestSensorListByDevice(BluetoothDevice device, OnFinishListener<List<SensorBean>> onFinishListener) {
        Map<String, String> params = new HashMap<>();
        params.put("SecretKey", secretKey);
        params.put("DeviceNicks", device.getName());

        AsyncTask_Net<List<SensorBean>> asyncTask = new AsyncTask_Net<>(params, new TypeToken<GenericBean<List<SensorBean>>>() {
        }.getType());
        asyncTask.executeOnExecutor(Executors.newCachedThreadPool(), "http://api.example:80/api/3.0/sensor/list_by_deviceNick_for_ios");
        asyncTask.setOnFinishListener(onFinishListener);
    }

    // 由主线程处理数据
    public static void doWork_ConnectBluetoothReturn(final ConnectStateBean connectState) {
        // The Thread object is used only as a Runnable: the Handler runs its run method on the
        // main looper and no new thread is started, so callback implementations may touch the UI.
        new Handler(Looper.getMainLooper()).post(new Thread() {
            @Override
            public void run() {
                //通知设备已经连接蓝牙
                mCallbackInterface.doWork_ConnectBluetoothReturn(connectState);
            }
        });
    }

    /**
     * 使用主线程调用UI接口
     */
    public static void doWork_ConfigDeviceParamsReturn(final ConfigStateBean configState) {
        new Handler(Looper.getMainLooper()).post(new Thread() {
            @Override
            public void run() {
                //通知配置参数的结果
                mCallbackInterface.doWork_ConfigDeviceParamsReturn(configState);
            }
        });
    }

    public static void doWork_ReadDeviceStateReturn(final DeviceStateBean deviceState) {
        new Handler(Looper.getMainLooper()).post(new Thread() {
            @Override
            public void run() {
                //在主线程通知设备状态
                mCallbackInterface.doWork_ReadDeviceStateReturn(deviceState);
            }
        });
    }

    /**
     * Returns true only if the framed command was written; an unknown charsetName throws
     * UnsupportedEncodingException, an IOException, so the method logs it and returns false.
     */
    public static boolean sendDeviceConfig(String wifiNick, String deviceNick, String wifiEncryption, String charsetName) {

        boolean returnBool = false;

        try {

            ByteWriter writer = new ByteWriter();

            writer.writeUint8(ServerConstants.OPCODE_CONFIG_DEVICE_PARAMS);
            byte[] wifiNickBytes = wifiNick.getBytes(charsetName);
            // The Wi-Fi name uses the caller's charset, while the device name and the charset name
            // are always encoded as ASCII.
            writer.writeBytesPadded(wifiNickBytes, 32, ServerConstants.NULL_BYTE);

            byte[] deviceNickBytes = deviceNick.getBytes("ASCII");
            writer.writeBytesPadded(deviceNickBytes, 32, ServerConstants.NULL_BYTE);

            // WifiEncryption.codeOf maps the encryption name to the single type byte the frame
            // carries.
            int wifiType = WifiEncryption.codeOf(wifiEncryption);
            writer.writeUint8(wifiType);
            writer.writeBytesPadded(null, 64, ServerConstants.NULL_BYTE);
            writer.writeInt16(0);

            writer.writeUint8(0x02);
            writer.writeUint8(0x0);

            writer.writeUint8(0);
            writer.writeUint8(0);

            writer.writeInt16(2750);

            // 字符集名称，12字节的ASCII码字符串，不足末尾补0
            byte[] charsetBytes = charsetName.getBytes("ASCII");
            // The same charsetName used for the Wi-Fi name is sent at the end of the payload.
            writer.writeBytesPadded(charsetBytes, 12, ServerConstants.NULL_BYTE);

            byte[] data = writer.toByteArray();
            writer.release();

            // Same framing that sendPacket applies; the payload is wrapped once and then written.
            data = wrapFrame(data);

            returnBool = send(data);

        } catch (IOException ex) {

            LogTool.printException("给设备发送配置参数发生异常！", ex);
        }

        return returnBool;
    }

    /**
     * Nothing comes back through the return value except whether the write succeeded; a state
     * reply is decoded by the OPCODE_READ_DEVICE_STATE_RETURN case of handleData.
     */
    public static boolean readDeviceState() {

        boolean returnBool = false;

        try {

            ByteWriter writer = new ByteWriter();

            writer.writeUint8(ServerConstants.OPCODE_READ_DEVICE_STATE);

            byte[] data = writer.toByteArray();
            writer.release();

            returnBool = sendPacket(data);

        } catch (Exception ex) {

            LogTool.printException("读取设备状态发生异常！", ex);
        }

        return returnBool;
    }

    private static byte[] wrapFrame(byte[] data) {
        ByteWriter writer = new ByteWriter();
        writer.writeUint8(ServerConstants.MARKER_A); //封包标记0xEB
        writer.writeUint8(ServerConstants.MARKER_B); //封包标记0x90
        // Frame length counts markers, length field, flag, data and checksum; a 1-byte command
        // such as readDeviceState gives 2+2+1+1+1 = 7, the smallest length PacketBuffer accepts.
        int len = 2 + 2 + 1 + data.length + 1;
        writer.writeInt16(len);
        writer.writeUint8(1);

        writer.writeBytes(data);

        byte[] array = writer.toByteArray();

        // 从第3个字节起做异或校验
        byte result = 0x00;
        // The XOR skips the two markers and covers the length, the flag and the data; appending
        // the result makes the XOR from index 2 to the end zero, which is the check
        // PacketBuffer.readPacket performs.
        for (int i = 2; i < array.length; i++) {
            result ^= array[i];
        }

        writer.writeUint8(result);

        array = writer.toByteArray();

        writer.release();

        return array;
    }

    public static void setConnection(BluetoothThread thread) {
        connection = thread;
    }

    private static boolean sendPacket(byte[] data) {
        byte[] array = wrapFrame(data);
        return send(array);
    }

    private static boolean send(byte[] data) {
        boolean returnBool = false;
        try {
            // A missing or disconnected connection goes to the catch block, so callers see only
            // false plus a log entry.
            if (connection != null && connection.isConnected()) {
                returnBool = connection.writeData(data);
            } else {
                throw new Exception("蓝牙未连接或蓝牙已断开！");
            }
        } catch (Exception ex) {
            returnBool = false;
            LogTool.printException("发送数据发生异常！", ex);
        }
        return returnBool;
    }

    public static void handleData(byte[] array) throws Exception {
        // Seven bytes is the smallest frame: two markers, two length bytes, flag, opcode and
        // checksum.
        if (array == null || array.length < 7) {
            throw new Exception("数据包长度不足！");
        }

        // Index 5 is the first data byte after the flag, where the sender's opcode sits.
        byte functionCode = array[5];

        boolean handleResult = false;

        LogTool.println("业务中心正在处理数据：" + functionCode, true);

        // Keeps the payload after the opcode and drops the checksum; for example a 30-byte frame
        // yields 23 bytes starting at index 6.
        byte[] buffer = new byte[array.length - 2 - 2 - 1 - 1 - 1];//包数据的长度
        System.arraycopy(array, 6, buffer, 0, buffer.length);

        switch (functionCode) {
            case ServerConstants.OPCODE_CONFIG_DEVICE_PARAMS_RETURN: {
                handleResult = true;
                ConfigStateBean configState = new ConfigStateBean();
                configState.bool_ConfigResult = true;

                doWork_ConfigDeviceParamsReturn(configState);
                break;
            }

            case ServerConstants.OPCODE_READ_DEVICE_STATE_RETURN: {
                handleResult = true;
                // The reader throws if the payload is shorter than these fields, and handleData
                // passes that exception to its caller.
                PacketReader reader = new PacketReader(buffer);
                int deviceId = reader.readInt16();
                int totalNodeNum = reader.readUint8();
                int sampleNodeNum = reader.readUint8();
                int dataValidFlag = reader.readUint8();
                int rssi = reader.readUint8();
                int indexNum = reader.readUint8();

                // 组装一个数据元
                SensorData model = new SensorData();
                model.status = reader.readUint8();
                model.sampleCount = reader.readUint8();
                model.sensorType = reader.readUint8();

                model.temperature = reader.readInt16();

                float humidity = reader.readInt16();
                if (humidity > 0) {
                    // Float division: raw 10000 becomes 100 - 60 = 40; zero or negative raw values
                    // are kept unchanged.
                    humidity = (humidity / 100 - 60);
                }
                model.humidity = humidity;

                float pressure = reader.readInt16();
                if (pressure > 0) {
                    // Raw 9870 becomes 98.7; zero or negative raw values are kept unchanged.
                    pressure = (pressure / 100);
                }
                model.pressure = pressure;

                byte[] extension = reader.readBytes(8);

                DeviceStateBean deviceState = new DeviceStateBean();
                // The callback's DeviceStateBean receives netState derived from model.sampleCount
                // through NetStatus.toNetState.
                deviceState.netState = NetStatus.toNetState(model.sampleCount);
                doWork_ReadDeviceStateReturn(deviceState);
                break;
            }

            default:
                // Unknown opcodes produce no callback, only the log line with result false.
                handleResult = false;
                break;
        }

        LogTool.println("业务中心处理数据结果：" + functionCode + "====处理结果：" + handleResult, true);
    }
}
