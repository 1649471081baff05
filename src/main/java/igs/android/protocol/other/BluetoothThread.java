/*
 * Runs one Bluetooth link to a device on its own loop thread, either BLE through GATT or classic
 * RFCOMM through a socket. loopBody makes up to five connection attempts and reports each outcome
 * through DeviceProtocol.doWork_ConnectBluetoothReturn. Once connected, incoming bytes go into a
 * PacketBuffer that is shared with a ProtocolParseThread. For BLE, gattCallback and loopBody
 * communicate only through the volatile gattState and mtuPayloadSize. A link counts as ready only
 * after service discovery, a characteristic read and an MTU change have all completed. writeData
 * sends outgoing bytes, and stopLoop, releaseResources and onThreadExit close the handles.
 */
package igs.android.protocol.other;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceBean;
import igs.android.protocol.bluetooth.bean.shared.SensorBean;
import igs.android.protocol.constants.shared.TimeSpace;
import igs.android.protocol.tool.LogTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * 负责建立与设备的蓝牙通道，包括传统的Socket和BLE的Gatt两种，一端接收网络数据并写入，一端读取数据并处理。
 */
public class BluetoothThread extends SingleLoopThread {
    /**
     * Substrings of an SPP connect exception message that mark the failure as needing a rescan;
     * each match also decrements failureCount.
     */
    private final String[] errorMessages = new String[]{"Binder has been finalized", "Service discovery failed",
            "Connection is not created (failed or aborted)"};
    private Context mApplicationContext;
    //是否为BLE蓝牙。
    private boolean bool_BLE;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean connected;
    /**
     * Monitor that serialises a whole chunked BLE write in writeData, so chunks from two callers
     * never interleave.
     */
    private final byte[] writeLock = new byte[0];
    /**
     * -1 means no GATT callback yet. The callback thread writes this field and the polling loops
     * in loopBody read it.
     */
    private volatile int gattState = -1;
    private BluetoothGatt gatt = null;
    /**
     * Set by onMtuChanged to the MTU minus 3. loopBody counts a BLE link as ready only once this
     * is above 0, and writeData uses it as the chunk size.
     */
    private volatile int mtuPayloadSize = 0;
    /**
     * Both characteristics are chosen in onServicesDiscovered from the first service that offers a
     * notify characteristic and a write-capable one.
     */
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private ProtocolParseThread protocolThread;
    /**
     * Cleared by stopLoop, by a rescan or after an SPP connection; it ends both the retry loop and
     * the BLE idle loop.
     */
    private boolean keepRunning = false;
    // SPP相关参数==begin==
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Shared with protocolThread: the socket read loop or onCharacteristicChanged writes into it,
     * and the parser reads packets from it.
     */
    private PacketBuffer dataBuffer;
    // SPP相关参数==end==
    private String macAddress;//需要连接的蓝牙模块的Mac
    private String serviceUuid;//蓝牙连接的UUID
    /**
     * Attempts left. It starts at 5, drops by one before each attempt and is reported as tryTimes.
     */
    private int retryCount;
    /**
     * Starts at 3 and drops on each rescan-class failure; once it falls below 0, the adapter is
     * disabled and enabled again.
     */
    private int failureCount;//连接失败次数
    private DeviceBean deviceBean;//负责生成此线程的蓝牙模块
    private SensorBean sensorBean;//负责生成此线程的传感器

    /**
     * 构造函数
     */
    public BluetoothThread(Context applicationContext, boolean bool_BLE, BluetoothAdapter mBluetoothAdapter,
                           String mBluetoothMacAddress, String serviceUuid, SensorBean sensorBean,
                           DeviceBean deviceBean) {
        super();
        this.mApplicationContext = applicationContext;
        this.bool_BLE = bool_BLE;
        this.mBluetoothAdapter = mBluetoothAdapter;
        this.macAddress = mBluetoothMacAddress;
        this.serviceUuid = serviceUuid;
        this.sensorBean = sensorBean;
        this.deviceBean = deviceBean;
        this.dataBuffer = new PacketBuffer();
        // The parser shares this buffer but is started only after a successful connection.
        this.protocolThread = new ProtocolParseThread(dataBuffer);
        this.retryCount = 5;
        this.failureCount = 3;
        this.connected = false;
    }
    @Override
    protected void onThreadExit() {
        //1、把本线程结束的动作告诉界面
        LogTool.println("蓝牙线程已停止。", true);
        // The final report always says failed with no rescan and tryTimes 0, and it is sent before
        // the handles are released.
        ConnectStateBean connectStateBean = new ConnectStateBean();
        connectStateBean.deviceBean_Connect = deviceBean;
        connectStateBean.sensorBean_Connect = sensorBean;
        connectStateBean.bool_ConnectResult = false;
        connectStateBean.bool_NeedScan = false;
        connectStateBean.tryTimes = 0;
        DeviceProtocol.doWork_ConnectBluetoothReturn(connectStateBean);
        releaseResources();
    }
    @Override
    protected void onCycleEnd() {
    }
    @Override
    protected void loopBody() {
        this.keepRunning = true;
        try {
            // Each pass is one attempt. The loop ends when retries run out or keepRunning is
            // cleared; an escaping exception ends it through the catch below.
            while (keepRunning && retryCount > 0) {//多次重试机制。
                retryCount--;
                connected = false;
                boolean rescan = false;
                this.outputStream = null;
                if (bool_BLE == true) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
                    if (device != null) {
                        // These are reset before a new connectGatt, so callback values left over
                        // from a failed attempt cannot count as ready.
                        gattState = -1;
                        mtuPayloadSize = 0;
                        int i = 5;
                        // The client of a failed attempt is closed before a new one replaces it.
                        if (gatt != null)
                            gatt.close();
                        // From API 23 the LE transport is forced; older versions use the default
                        // transport.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            gatt = device.connectGatt(mApplicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        else
                            gatt = device.connectGatt(mApplicationContext, false, gattCallback);
                        // Polls up to 5 times, once per second, for STATE_CONNECTED. After a
                        // connect, i becomes 3 to wait up to 3 more seconds for the MTU, and the
                        // inner loop always leaves i at 0 unless it succeeded. For example, a
                        // connect at 2 s and an MTU at 4 s is ready after about 4 s; no MTU means
                        // a failed attempt after about 5 s.
                        while (i > 0) {
                            if (connected == true)
                                break;
                            i--;
                            Thread.sleep(TimeSpace.SECOND1);
                            if (gattState == BluetoothGatt.STATE_CONNECTED) {
                                //已连接后继续等待MTU协商结果，计数器沿用外层的i
                                i = 3;
                                while (i > 0) {
                                    i--;
                                    Thread.sleep(TimeSpace.SECOND1);
                                    // Ready needs both an open link and a positive payload size,
                                    // which only a successful onMtuChanged sets.
                                    if ((gattState == BluetoothGatt.STATE_CONNECTED) && mtuPayloadSize > 0) {
                                        connected = true;
                                        keepRunning = true;
                                        break;
                                    } else if (gattState == BluetoothGatt.STATE_DISCONNECTED) {
                                        connected = false;
                                        i = 0;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    try {
                        LogTool.println("正在尝试连接蓝牙[" + macAddress + "]____count::" + retryCount);
                        // A malformed serviceUuid makes UUID.fromString throw; the catch below
                        // turns that into an ordinary failed attempt.
                        socket = mBluetoothAdapter.getRemoteDevice(macAddress)
                                .createRfcommSocketToServiceRecord(UUID.fromString(serviceUuid));
                        socket.connect();
                        connected = true;
                    } catch (Exception ex) {
                        connected = false;
                        LogTool.printException("蓝牙连接发生异常！Mac::" + macAddress, ex);
                        // The failed socket is closed before the next attempt creates a new one.
                        try {
                            if (socket != null)
                                socket.close();
                        } catch (IOException e1) {
                            LogTool.printException("蓝牙Socket关闭发生异常！", e1);
                        }
                        // Only the first matching message counts, so one failure decrements
                        // failureCount at most once.
                        for (String errString : errorMessages) {
                            if (ex.getMessage().contains(errString)) {
                                rescan = true;
                                failureCount--;
                                if (failureCount < 0) {
                                    mBluetoothAdapter.disable();
                                    mBluetoothAdapter.enable();
                                }
                                break;
                            }
                        }
                    }
                }
                // The failure report carries the retries left. A rescan ends the loop so the app
                // can scan again; other failures wait 3 s and retry while retries remain, unless
                // stopLoop cleared keepRunning.
                if (!connected) {
                    ConnectStateBean connectStateBean = new ConnectStateBean();
                    connectStateBean.deviceBean_Connect = deviceBean;
                    connectStateBean.sensorBean_Connect = sensorBean;
                    connectStateBean.bool_ConnectResult = false;
                    connectStateBean.bool_NeedScan = rescan;
                    connectStateBean.tryTimes = retryCount;
                    DeviceProtocol.doWork_ConnectBluetoothReturn(connectStateBean);
                    if (rescan) {
                        //告诉APP重新扫描
                        keepRunning = false;
                    } else {
                        Thread.sleep(TimeSpace.SECOND3);//3秒后再试
                    }
                    continue;
                }
                LogTool.println("蓝牙连接成功[" + macAddress + "]____count::" + retryCount);
                // The success report carries the retries left; a connection on the first attempt
                // reports 4.
                ConnectStateBean connectStateBean = new ConnectStateBean();
                connectStateBean.deviceBean_Connect = deviceBean;
                connectStateBean.sensorBean_Connect = sensorBean;
                connectStateBean.bool_ConnectResult = true;
                connectStateBean.bool_NeedScan = false;
                connectStateBean.tryTimes = retryCount;
                DeviceProtocol.doWork_ConnectBluetoothReturn(connectStateBean);
                if (bool_BLE == true) {
                    // Both success paths leave the retry loop afterwards, so the parser thread is
                    // started at most once.
                    protocolThread.start();
                    // BLE data arrives through onCharacteristicChanged, so this thread only checks
                    // for a disconnect once per second. Either a disconnect or stopLoop ends it
                    // with an exception that reaches the catch.
                    while (keepRunning) {
                        Thread.sleep(TimeSpace.SECOND1);
                        if (gattState == BluetoothGatt.STATE_DISCONNECTED) {
                            throw new Exception("蓝牙BLE已断开！");
                        }
                    }
                    throw new Exception("蓝牙Thread停止循环，将要停止！");
                } else {
                    // Cleared so that the retry loop ends when the stream ends, rather than
                    // reconnecting.
                    keepRunning = false;
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    protocolThread.start();
                    int count;
                    byte[] buffer = new byte[4096];
                    // read blocks; it returns -1 at end of stream or throws once stopLoop closes
                    // the streams, which ends loopBody.
                    while ((count = inputStream.read(buffer)) != -1) {
                        dataBuffer.write(buffer, count);
                    }
                }
            }
        } catch (Exception exception) {
            // connected tells apart a failure while reading data from a failure while connecting.
            if(connected==true)
                LogTool.printException("蓝牙读取数据发生未知异常！结束蓝牙线程。",exception);
            else
                LogTool.printException("蓝牙连接发生未知异常！结束蓝牙线程。",exception);
        }
    }
    /**
     * Stops the parser, then closes the GATT link or the streams and socket. This unblocks a read
     * waiting in loopBody before the base loop is stopped. Synchronized with releaseResources, so
     * an app that closes on the disconnect callback does not meet handles being released.
     */
    @Override
    public synchronized void stopLoop(){
        try {
            if (bool_BLE == true)
                LogTool.println("尝试强制关闭BLE连接", true);
            else
                LogTool.println("尝试强制关闭" + "" + socket, true);
            // Cleared first so that the BLE idle loop and the retry loop stop on their next check.
            keepRunning = false;
            if (protocolThread != null) {
                protocolThread.stopLoop();
                protocolThread = null;
            }
            if (bool_BLE == true) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                    LogTool.println("蓝牙BLE已被强制关闭。", true);
                }
            } else {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                if (socket != null) {
                    socket.close();
                    LogTool.println("" + socket + "已被强制关闭。", true);
                }
            }
        } catch (IOException e) {
            LogTool.printException("" + "强制关闭" + socket + "发生异常！", e);
        }
        // Called only after the handles are closed, so a blocked read is already released when the
        // base loop stops.
        super.stopLoop();
    }
    private synchronized void releaseResources() {//释放资源
        // Leaves isConnected false after the thread exits.
        connected = false;
        if (protocolThread != null) {
            protocolThread.stopLoop();
            protocolThread = null;
        }
        dataBuffer = null;
        try {
            if (bool_BLE == true) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                    LogTool.println("蓝牙BLE已关闭。", true);
                }
            } else {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (socket != null) {
                    socket.close();
                    LogTool.println("蓝牙连接" + socket + "已关闭。", true);
                    socket = null;
                }
            }
        } catch (IOException e1) {
            LogTool.printException("蓝牙Socket关闭发生异常！", e1);
        }
    }
    public boolean isConnected() {
        return this.connected;
    }
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Callback
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Runs on the callback thread; loopBody's polling loops pick the value up within a
            // second.
            BluetoothThread.this.gattState = newState;
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                LogTool.println("监测到蓝牙BLE连接成功。", true);
                // Starts the chain: discovery leads to a characteristic read, and the read result
                // leads to an MTU request.
                BluetoothThread.this.gatt.discoverServices();//更新BLE服务
            } else if ((newState == BluetoothGatt.STATE_DISCONNECTED)) {
                LogTool.println("监测到蓝牙BLE连接状态改为断开，等待蓝牙线程关闭BLE连接。", true);
            }
        }
        @Callback
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Ignores failed discovery and a client that stopLoop or releaseResources has already
            // dropped.
            if (status != BluetoothGatt.GATT_SUCCESS || BluetoothThread.this.gatt == null)
                return;
            List<BluetoothGattService> gattServices = BluetoothThread.this.gatt.getServices();
            int i = 0;
            // Within a service, the last matching characteristic of each kind wins. A service
            // without both kinds has its picks cleared, so a notify-only service A followed by
            // service B with both selects B's pair.
            while (i < gattServices.size()) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattServices.get(i).getCharacteristics();
                int j = 0;
                while (j < gattCharacteristics.size()) {
                    BluetoothGattCharacteristic characteristic = gattCharacteristics.get(j);
                    if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) || (characteristic.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        writeCharacteristic = characteristic;
                    }
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        notifyCharacteristic = characteristic;
                    }
                    j = j + 1;
                }
                if (writeCharacteristic != null && notifyCharacteristic != null) {
                    // Enables delivery of notifyCharacteristic's changes to
                    // onCharacteristicChanged.
                    BluetoothThread.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);//开通知
                    LogTool.println("蓝牙BLE通道已建立，可以接收和发送数据了。", true);
                    BluetoothThread.this.gatt.readCharacteristic(writeCharacteristic);//先读一次，触发RequestMTU，然后再写数据
                    break;
                } else {
                    writeCharacteristic = null;
                    notifyCharacteristic = null;
                }
                i = i + 1;
            }
        }
        @Callback
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful read leads to an MTU request; a failed read leaves mtuPayloadSize
            // at 0, and the attempt times out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] readBuffer = characteristic.getValue();
                if(AppConfig.DEBUG_ENABLED==true) {
                    PacketReader reader = new PacketReader(readBuffer);
                    reader.readBytes(readBuffer.length);
                    LogTool.println("蓝牙BLE：Read数据==" + reader.describe(), true);
                }
                // requestMtu exists from API 21; below that no MTU change arrives, mtuPayloadSize
                // stays 0, and loopBody never marks a BLE link connected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //根据读到的数据长度请求不同的MTU
                    if (readBuffer.length == 6) {
                        BluetoothThread.this.gatt.requestMtu(23);
                    } else {
                        BluetoothThread.this.gatt.requestMtu(203);
                    }
                }
            }
        }
        @Callback
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] buffer = characteristic.getValue();
            // Each notification is appended whole; splitting the stream into packets is left to
            // the parser.
            dataBuffer.write(buffer, buffer.length);
        }
        @Callback
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogTool.println("蓝牙BLE收到onMtuChanged====status:" + status + "==mtu:" + mtu, true);
            // Only a successful change updates the payload; for example, an MTU of 203 gives 200
            // bytes per chunk.
            if (status == BluetoothGatt.GATT_SUCCESS)
                mtuPayloadSize = mtu - 3; //设置最大载荷，3个必须存在的字节Operation[1]、Handle[2]不计算在有效载荷中
        }
    };

    /**
     * 当返回false时，说明写通道异常，应结束蓝牙线程。
     */
    public boolean writeData(byte[] data) throws IOException, InterruptedException {
        // SPP writes the whole array at once. Empty data writes nothing over BLE and returns true;
        // a missing write characteristic stops the thread and returns false.
        boolean result = true;
        if (bool_BLE != true)
            outputStream.write(data);
        else {
            if (writeCharacteristic != null) {
                /*按最大载荷分包写入，并保证多线程下每一次写命令是正确的序列。*/
                synchronized (writeLock) {
                    byte[] tmpBytes;
                    int tmpLength;
                    int length = data.length;
                    // Needs mtuPayloadSize above 0, which holds once loopBody has reported a BLE
                    // connection. With 450 bytes and a payload of 200, the chunks start at offsets
                    // 0, 200 and 400 and have sizes 200, 200 and 50.
                    for (int i = 0; i < length; i = i + mtuPayloadSize) {
                        if (length - i >= mtuPayloadSize) {
                            tmpLength = mtuPayloadSize;
                            tmpBytes = new byte[tmpLength];
                            System.arraycopy(data, i, tmpBytes, 0, tmpLength);
                        } else {
                            tmpLength = length - i;
                            tmpBytes = new byte[tmpLength];
                            System.arraycopy(data, i, tmpBytes, 0, tmpLength);
                        }
                        writeCharacteristic.setValue(tmpBytes);

                        // A false result means the write was not started. Marking the link
                        // disconnected makes loopBody's idle loop throw, which ends the thread.
                        result = gatt.writeCharacteristic(writeCharacteristic);
                        LogTool.println("向蓝牙BLE写数据偏移量" + i + "结果：" + result, 1);
                        if (result != true) {
                            gattState = BluetoothGatt.STATE_DISCONNECTED;//哪怕只有一个包通信异常，就停止线程
                            break;
                        }
                        // The 10 ms pause runs only when more data follows this chunk.
                        if ((length - i) > mtuPayloadSize)
                            Thread.sleep(10);
                    }
                    return result;
                }
            } else {
                LogTool.printException("写通道为空，结束蓝牙线程！");
                // Without a write characteristic the link cannot send, so the whole thread is
                // stopped.
                this.stopLoop();
                result = false;
            }
        }
        return result;
    }
    public void requestMtu(int mtu) {
        // The result comes back through onMtuChanged, which updates mtuPayloadSize for later
        // writes.
        gatt.requestMtu(mtu);
    }
}
