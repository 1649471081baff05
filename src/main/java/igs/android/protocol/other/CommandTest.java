/*
 * Exercises PacketReader and ByteWriter with one request format: three single-byte header fields,
 * a 4-byte length, a command byte and a discarded 4-byte field. Command 0xFF carries a 16-bit
 * count of 32-bit values. It prints each value and their XOR, then builds a reply that echoes the
 * header and command and appends a length-prefixed body holding the XOR.
 */
package igs.android.protocol.other;

public class CommandTest {
    public static void runTest(String[] args) throws Exception {
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        processCommand(buffer);
    }

    private static void processCommand(byte[] bytes) throws Exception {
        PacketReader reader = new PacketReader(bytes);
        // 获取协议头部分
        int recvVer = reader.readUint8();
        int recvFlag = reader.readUint8();
        int recvSno = reader.readUint8();
        int recvLen = reader.readInt32();
        // 获取协议业务部分
        int cmdIndex = reader.readUint8();
        // This 4-byte field is read only to move the reader on to the command's payload.
        reader.readInt32();
        ByteWriter newWriter = null;
        switch (cmdIndex) {
            case 0xFF:
                int smallLength = reader.readUint16();
                int xorResult = 0;
                for (int index = 0; index < smallLength; index++) {
                    int testValue = reader.readInt32();
                    System.out.println("测试数据" + index + "：" + testValue);
                    // The XOR accumulates from 0: values 5 and 3 give 5 ^ 3 = 6.
                    xorResult = xorResult ^ testValue;
                }
                System.out.println("测试数据异或结果是：" + xorResult);
                newWriter = new ByteWriter();
                newWriter.writeUint8(recvVer);
                newWriter.writeUint8(recvFlag);
                newWriter.writeUint8(recvSno);
                newWriter.writeInt32(recvLen);
                newWriter.writeUint8(cmdIndex);
                ByteWriter childWriter = new ByteWriter();
                childWriter.writeInt32(xorResult);
                newWriter.writeInt32(childWriter.toByteArray().length);
                newWriter.writeBytes(childWriter.toByteArray());
                childWriter.release();
                newWriter.release();
                break;
            default:
                System.out.println("没有该命令的处理器：" + cmdIndex);
                break;
        }
    }
}
