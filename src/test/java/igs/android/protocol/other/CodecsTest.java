/*
 * Round-trips values through ByteWriter and PacketReader in both byte orders, and traces
 * ByteBuffer2's compaction and growth with concrete sizes. Also checks that PacketBuffer returns
 * block reads only whole, and captures CommandTest's console output. Runs as plain JUnit without
 * the Robolectric runner.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** ByteWriter and PacketReader, ByteBuffer2, PacketBuffer's blocks, CommandTest. */
public class CodecsTest {

    @Test
    public void whatByteWriterWritesPacketReaderReadsBack() throws Exception {
        // Reads mirror the writes in order and width. Every pair is checked under both orders, so
        // an order-dependent encode or decode shows up.
        for (ByteOrder order : new ByteOrder[]{ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            ByteWriter writer = new ByteWriter(order);
            writer.writeBoolean(true);
            writer.writeUint8(250);
            writer.writeInt16(-2);
            writer.writeInt24(0x123456);
            writer.writeInt32(-7);
            writer.writeInt64(1L << 40);
            writer.writeFloat(1.5f);
            writer.writeDouble(-2.25);
            // writeString pairs with readUtf8String, and writeStringWithCharset pairs with
            // readString in the same charset. The non-ASCII text checks multi-byte encoding.
            writer.writeString("配置");
            writer.writeStringWithCharset("ssid", "US-ASCII");
            // An int32 length of 3 followed by three bytes is exactly what readBlob consumes,
            // giving {9, 8, 7}.
            writer.writeInt32(3);
            writer.writeBytes(new byte[]{9, 8, 7});
            // Pads the single byte to length 3 with 0x55, read back as {1, 0x55, 0x55}.
            writer.writeBytesPadded(new byte[]{1}, 3, (byte) 0x55);
            byte[] data = writer.toByteArray();

            PacketReader reader = new PacketReader(data, order);
            assertTrue(reader.readBoolean());
            assertEquals(250, reader.readUint8());
            assertEquals(-2, reader.readInt16());
            assertEquals(0x123456, reader.readInt24());
            assertEquals(-7, reader.readInt32());
            assertEquals(1L << 40, reader.readInt64());
            assertEquals(1.5f, reader.readFloat(), 0);
            assertEquals(-2.25, reader.readDouble(), 0);
            assertEquals("配置", reader.readUtf8String());
            assertEquals("ssid", reader.readString("US-ASCII"));
            assertArrayEquals(new byte[]{9, 8, 7}, reader.readBlob());
            assertArrayEquals(new byte[]{1, 0x55, 0x55}, reader.readBytes(3));
            // isAtEnd shows nothing extra was written, and a read past the end returns null
            // instead of throwing.
            assertTrue(reader.isAtEnd());
            assertNull(reader.readBytes(1));
        }
        // The no-argument writer is big-endian: 0x0102 becomes {1, 2}, and little-endian gives {2,
        // 1}.
        ByteWriter big = new ByteWriter();
        big.writeInt16(0x0102);
        assertArrayEquals(new byte[]{1, 2}, big.toByteArray());
        ByteWriter little = new ByteWriter(ByteOrder.LITTLE_ENDIAN);
        little.writeInt16(0x0102);
        assertArrayEquals(new byte[]{2, 1}, little.toByteArray());
        // Reads the bytes as unsigned big-endian: 0xFF, 0xFE gives 255 * 256 + 254 = 65534, not
        // -2.
        assertEquals(65534, new PacketReader(new byte[]{(byte) 0xFF, (byte) 0xFE}).readUint16());
    }

    @Test
    public void byteBuffer2CompactsReadBytesBeforeItGrows() {
        // Trace: 6 bytes written and 4 read leaves 2 unread. Writing 4 more needs 10 in a capacity
        // of 8, so the 2 unread bytes move to the front and 6 fit without growing. Three more make
        // 9, over 8, so capacity grows by 4 to 12.
        ByteBuffer2 buffer = new ByteBuffer2(8, 4);
        buffer.write(new byte[]{1, 2, 3, 4, 5, 6}, 6);
        buffer.advanceReadPos(4);
        buffer.write(new byte[]{7, 8, 9, 10}, 4);
        assertEquals(8, buffer.getCapacity());
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9, 10}, buffer.getUnreadBytes());
        buffer.write(new byte[]{11, 12, 13}, 3);
        assertEquals(12, buffer.getCapacity());
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9, 10, 11, 12, 13}, buffer.getUnreadBytes());
    }

    @Test
    public void packetBufferHandsOutWholeBlocksOnly() {
        PacketBuffer buffer = new PacketBuffer();
        byte[] blocks = new byte[40];
        blocks[0] = 1;
        buffer.write(blocks, 40);
        // After the readPacket calls, reads come back null or whole. 64 at once is refused, two
        // 16-byte reads succeed, and a third gets null.
        buffer.readPacket();
        buffer.readPacket();
        buffer.readPacket();
        assertNull(buffer.readBlocks(64, 64));
        assertEquals(16, buffer.readBlocks(16, 16).length);
        assertEquals(16, buffer.readBlocks(16, 64).length);
        assertNull(buffer.readBlocks(16, 64));
    }

    @Test
    public void commandTestRunsItsSample() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 stream so the non-ASCII line compares exactly. It is
        // restored in finally so a failure cannot leave later tests printing into the buffer.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            CommandTest.runTest(new String[0]);
        } finally {
            System.setOut(console);
        }
        // trim drops the line ending, and the output must be that single line and nothing else.
        assertEquals("没有该命令的处理器：0", out.toString("UTF-8").trim());
    }
}
