/*
 * Checks the pieces the Bluetooth protocol is built on, each on its own. A frame from
 * DeviceStandIn is pushed into a PacketBuffer, read back whole by readPacket and handed to
 * DeviceProtocol.handleData, whose device-state callback the test captures. Further tests feed
 * PacketBuffer corrupt, too-short and headerless input and check what each readPacket call returns
 * in turn. The remaining tests run a LoopThread until it stops itself and pin down the status-code
 * groups of NetStatus and the label and code table of WifiEncryption.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import igs.android.protocol.bluetooth.bean.shared.ConfigStateBean;
import igs.android.protocol.bluetooth.bean.shared.ConnectStateBean;
import igs.android.protocol.bluetooth.bean.shared.DeviceStateBean;
import igs.android.protocol.bluetooth.constants.shared.NetState;
import igs.android.protocol.bluetooth.interfaces.shared.ProtocolBluetoothCallbackInterface;
import igs.android.protocol.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules that the Bluetooth SDK rests on: frames in PacketBuffer, handleData, the status and encryption codes. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    private static void write(PacketBuffer buffer, byte[] bytes) {
        // Writes the whole array; the buffer takes an explicit byte count.
        buffer.write(bytes, bytes.length);
    }

    @Test
    public void aStateFrameGoesThroughPacketBufferAndHandleDataToTheCallback() throws Exception {
        final List<DeviceStateBean> states = new ArrayList<>();
        // Only the device-state callback records anything; the other two stay empty because no
        // connect or config frame is sent.
        DeviceProtocol.init("key", new ProtocolBluetoothCallbackInterface() {
            @Override
            public void doWork_ConnectBluetoothReturn(ConnectStateBean connStateBean) {
            }

            @Override
            public void doWork_ConfigDeviceParamsReturn(ConfigStateBean configStateBean) {
            }

            @Override
            public void doWork_ReadDeviceStateReturn(DeviceStateBean deviceStateBean) {
                states.add(deviceStateBean);
            }
        });
        byte[] payload = new byte[16];
        // The status byte sits at offset 8 of the 16-byte payload; the other bytes stay zero.
        payload[8] = (byte) NetStatus.Net_ClosedException.getValue();
        byte[] frame = DeviceStandIn.frame(0x08, payload);
        PacketBuffer buffer = new PacketBuffer();
        write(buffer, frame);
        byte[] packet = buffer.readPacket();
        // A single well-formed frame comes out of the buffer byte for byte as it went in.
        assertArrayEquals(frame, packet);
        DeviceProtocol.handleData(packet);
        // Idles the main looper so that a callback posted there has run before states is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Net_ClosedException falls in the failure group, so the callback sees Net_Failure.
        assertEquals(NetState.Net_Failure, states.get(0).netState);
    }

    @Test
    public void badFramesAreDroppedAndTheNextFrameIsRead() {
        PacketBuffer buffer = new PacketBuffer();
        byte[] bad = DeviceStandIn.frame(0x06, new byte[]{1, 2});
        // Flipping bits in the last byte spoils the frame while keeping its length.
        bad[bad.length - 1] ^= 0x55;
        byte[] good = DeviceStandIn.frame(0x06, new byte[0]);
        write(buffer, bad);
        write(buffer, good);
        // The first read drops the bad frame and returns null; the good frame comes only on the
        // next read, one result per call.
        assertNull(buffer.readPacket());
        assertArrayEquals(good, buffer.readPacket());

        // a length under 7 drops only the header; the 16 bytes after it are read as a block
        byte[] tooShort = new byte[18];
        tooShort[0] = (byte) 0xEB;
        tooShort[1] = (byte) 0x90;
        // Index 3 holds the length field; bytes 0 and 1 are the header.
        tooShort[3] = 5;
        write(buffer, tooShort);
        write(buffer, good);
        assertNull(buffer.readPacket());
        assertEquals(16, buffer.readPacket().length);
        assertArrayEquals(good, buffer.readPacket());
    }

    @Test
    public void aBlockWithoutTheHeaderNoLongerStallsTheFrameBehindIt() {
        PacketBuffer buffer = new PacketBuffer();
        byte[] block = new byte[16];
        for (int i = 0; i < block.length; i++) {
            // Values 1 to 16, none of which is a header byte, so the block holds no frame start.
            block[i] = (byte) (i + 1);
        }
        byte[] frame = DeviceStandIn.frame(0x06, new byte[0]);
        write(buffer, block);
        write(buffer, frame);
        // The headerless block is returned on its own before the frame instead of holding up the
        // frame behind it.
        assertArrayEquals(block, buffer.readPacket());
        assertArrayEquals(frame, buffer.readPacket());
        // readBlocks still yields the block after readPacket has handed it out.
        assertArrayEquals(block, buffer.readBlocks(16, 64));
    }

    @Test
    public void aRepeatingLoopThreadEndsEachCycleButTheOneStoppedDuringIt() throws Exception {
        final int[] counts = new int[2];
        final CountDownLatch exited = new CountDownLatch(1);
        // loopBody counts its runs in counts[0], onCycleEnd counts completed cycles in counts[1],
        // and the latch opens when the thread exits.
        LoopThread thread = new LoopThread(true, false) {
            @Override
            protected void loopBody() {
                if (++counts[0] == 3) {
                    // Stopping inside the third body run means that cycle never reaches
                    // onCycleEnd, hence 3 runs but only 2 cycle ends.
                    stopLoop();
                }
            }

            @Override
            protected void onCycleEnd() {
                counts[1]++;
            }

            @Override
            protected void onThreadExit() {
                exited.countDown();
            }
        };
        thread.start();
        // Waits at most five seconds, so a loop that never stops fails the test instead of hanging
        // it.
        assertTrue(exited.await(5, TimeUnit.SECONDS));
        assertEquals(3, counts[0]);
        assertEquals(2, counts[1]);
    }

    @Test
    public void statusCodesMapToNetStatesByGroup() {
        // Codes 1, 3, 4 and 153 form the OK group; 10 is failure; 0, 2 and 5 are connecting; 6 and
        // 255 fall back to Net_Null.
        assertEquals(NetState.Net_OK, NetStatus.toNetState(1));
        assertEquals(NetState.Net_OK, NetStatus.toNetState(3));
        assertEquals(NetState.Net_OK, NetStatus.toNetState(4));
        assertEquals(NetState.Net_OK, NetStatus.toNetState(153));
        assertEquals(NetState.Net_Failure, NetStatus.toNetState(10));
        assertEquals(NetState.Net_Connecting, NetStatus.toNetState(0));
        assertEquals(NetState.Net_Connecting, NetStatus.toNetState(2));
        assertEquals(NetState.Net_Connecting, NetStatus.toNetState(5));
        assertEquals(NetState.Net_Null, NetStatus.toNetState(255));
        assertEquals(NetState.Net_Null, NetStatus.toNetState(6));
    }

    @Test
    public void encryptionLabelsMapToCodesAndAnUnknownLabelToTheDefault() {
        assertEquals(3, WifiEncryption.codeOf("WPA2 AES"));
        assertEquals(8, WifiEncryption.codeOf("WPA/WPA2 TKIP"));
        // Labels match case-sensitively; a lowercase label is unknown and gives code 0.
        assertEquals(0, WifiEncryption.codeOf("wpa2 aes"));
        assertEquals(WifiEncryption.WEP, WifiEncryption.fromLabel("WEP"));
        // A code outside the table maps to DEFAULT.
        assertEquals(WifiEncryption.DEFAULT, WifiEncryption.fromCode(9));
    }
}
