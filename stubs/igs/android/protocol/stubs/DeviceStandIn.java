package igs.android.protocol.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import igs.android.protocol.other.NetStatus;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the project's Bluetooth device, which is not rebuilt here. It plays the device's side
 * of the link on Robolectric's Bluetooth shadows: over SPP on the shadow socket's pipes, over BLE on
 * the shadow GATT (one service with a write and a notify characteristic). Both transports feed the
 * same frame logic: a frame is EB 90, the big-endian length of the whole frame, a flag, the function
 * code, the payload and an XOR of everything after the header. A 0x05 configuration frame is stored
 * (Wi-Fi name, nick, encryption code, charset) and answered with 0x06; a 0x07 state request is
 * answered with 0x08, whose 16-byte payload carries the network status code in byte 8: Net_Closed
 * until a configuration with a Wi-Fi name came, then Net_Connected_ServerOK.
 */
public class DeviceStandIn {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** Whole frames received, in order. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    /** Sizes of the BLE writes received, in order. */
    public final List<Integer> chunkSizes = Collections.synchronizedList(new ArrayList<>());

    public volatile String wifiName = "";
    public volatile String deviceNick = "";
    public volatile int encryptionCode = -1;
    public volatile String charsetName = "";

    private BluetoothGatt gatt;
    private String address;

    /** The status code that a 0x08 answer carries. */
    public int netStatus() {
        return wifiName.isEmpty() ? NetStatus.Net_Closed.getValue() : NetStatus.Net_Connected_ServerOK.getValue();
    }

    /** Takes bytes off the link and returns the answers to the whole frames among them. */
    public synchronized List<byte[]> receive(byte[] data, int length) {
        pending.write(data, 0, length);
        List<byte[]> answers = new ArrayList<>();
        while (true) {
            byte[] buf = pending.toByteArray();
            int start = 0;
            while (start + 1 < buf.length && !(buf[start] == (byte) 0xEB && buf[start + 1] == (byte) 0x90)) {
                start++;
            }
            if (buf.length - start < 4) {
                keep(buf, Math.min(start, buf.length));
                break;
            }
            int len = ((buf[start + 2] & 0xff) << 8) | (buf[start + 3] & 0xff);
            if (len < 7) {
                keep(buf, start + 2);
                continue;
            }
            if (buf.length - start < len) {
                keep(buf, start);
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, start, start + len);
            keep(buf, start + len);
            byte xor = 0;
            for (int i = 2; i < len; i++) {
                xor ^= frame[i];
            }
            if (xor != 0) {
                continue;
            }
            frames.add(frame);
            byte[] answer = answer(frame);
            if (answer != null) {
                answers.add(answer);
            }
        }
        return answers;
    }

    private void keep(byte[] buf, int from) {
        pending.reset();
        pending.write(buf, from, buf.length - from);
    }

    private byte[] answer(byte[] frame) {
        byte[] payload = Arrays.copyOfRange(frame, 6, frame.length - 1);
        switch (frame[5]) {
            case 0x05:
                if (payload.length < 149) {
                    return null;
                }
                charsetName = text(payload, 137, 12, StandardCharsets.US_ASCII.name());
                wifiName = text(payload, 0, 32, charsetName);
                deviceNick = text(payload, 32, 32, StandardCharsets.US_ASCII.name());
                encryptionCode = payload[64] & 0xff;
                return frame(0x06, new byte[0]);
            case 0x07:
                byte[] state = new byte[16];
                state[8] = (byte) netStatus();
                return frame(0x08, state);
            default:
                return null;
        }
    }

    private static String text(byte[] bytes, int offset, int width, String charset) {
        int end = offset;
        while (end < offset + width && bytes[end] != 0) {
            end++;
        }
        try {
            return new String(bytes, offset, end - offset, charset);
        } catch (IOException e) {
            return new String(bytes, offset, end - offset, StandardCharsets.US_ASCII);
        }
    }

    /** Builds a frame as the device sends it. */
    public static byte[] frame(int code, byte[] payload) {
        int len = 2 + 2 + 1 + 1 + payload.length + 1;
        byte[] frame = new byte[len];
        frame[0] = (byte) 0xEB;
        frame[1] = (byte) 0x90;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = 1;
        frame[5] = (byte) code;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        for (int i = 2; i < len - 1; i++) {
            frame[len - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * Serves SPP on the shadow socket, which Robolectric hands out once for every device: reads what
     * the SDK writes and answers on the socket's input. When the SDK closes its side, so does this.
     */
    public void serveSpp(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream fromSdk = shadow.getOutputStreamSink();
        OutputStream toSdk = shadow.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = fromSdk.read(buffer)) != -1) {
                    for (byte[] answer : receive(buffer, count)) {
                        toSdk.write(answer);
                        toSdk.flush();
                    }
                }
            } catch (IOException e) {
                // the link is gone
            } finally {
                try {
                    toSdk.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }, "DeviceStandIn-SPP");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Serves BLE: when the SDK opens a GATT connection to the device, the stand-in offers its service,
     * brings the link up as a device does (after connectGatt has returned), answers the read that
     * follows discovery, takes the SDK's writes and answers them as notifications of at most the
     * negotiated payload. The shadow makes no read or notification callback; the stand-in makes them.
     */
    public void serveBle(BluetoothDevice device) {
        address = device.getAddress();
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // the readable value is the device's 6-byte address, which asks for the small MTU
        write.setValue(addressBytes());
        Relay relay = new Relay(shadow.getGattCallback(), notify);
        shadow.setGattCallback(relay);
        Thread link = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            shadow.notifyConnection(address);
            shadow.readIncomingCharacteristic(write);
        }, "DeviceStandIn-BLE");
        link.setDaemon(true);
        link.start();
    }

    private byte[] addressBytes() {
        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** Drops the BLE link from the device's side. */
    public void dropBleLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sits between the shadow GATT and the SDK's callback, as the device's end of the link. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback sdk;
        private final BluetoothGattCharacteristic notify;
        private volatile int payloadSize = 20;

        Relay(BluetoothGattCallback sdk, BluetoothGattCharacteristic notify) {
            this.sdk = sdk;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            sdk.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                payloadSize = mtu - 3;
            }
            sdk.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] chunk = c.getValue();
            chunkSizes.add(chunk.length);
            for (byte[] answer : receive(chunk, chunk.length)) {
                for (int i = 0; i < answer.length; i += payloadSize) {
                    byte[] part = Arrays.copyOfRange(answer, i, Math.min(answer.length, i + payloadSize));
                    notify.setValue(part);
                    sdk.onCharacteristicChanged(g, notify, part);
                }
            }
            sdk.onCharacteristicWrite(g, c, status);
        }
    }
}
