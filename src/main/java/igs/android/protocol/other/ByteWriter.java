/*
 * Serializes values into a growable byte array in order. Integers use the byte order chosen at
 * construction, floats and doubles are always little-endian, and strings are a 4-byte byte-count
 * prefix followed by the encoded bytes. Every write goes through putBytesOrdered or
 * writeBytesPadded, which enlarge the buffer by growStep through grow and advance position, the
 * end of valid data. toByteArray and size expose only the first position bytes, reset rewinds for
 * reuse, and release drops the buffer. An optional debug log records each typed write for
 * describe.
 */
package igs.android.protocol.other;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

public class ByteWriter implements Serializable {
    private static final long serialVersionUID = 1L;
    // 字节写入默认使用的大小端。
    private final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    // 字节写入器的大小端是否为大端，否则为小端。
    private final boolean bigEndian;
    // 写入数据的缓冲区，从0开始到position - 1的索引为有效数据。
    private byte[] buffer = null;
    // 当长度不够时，需要扩容的长度。
    private int growStep = 0;
    // 数据有效索引的下一位，当有数据时position > 0。
    private int position = 0;
    // 调试日志，为null时不启用。
    private StringBuilder debugLog = null;

    /**
     * 构造函数：创建字节写入器默认大小端。
     */
    public ByteWriter() {
        // Passes on the order from ByteOrderUtil.getDefaultOrder and ends in the 10240-byte,
        // 3072-step constructor.
        this(ByteOrderUtil.getDefaultOrder());
    }

    /**
     * 构造函数：创建指定大小端的字节写入器。
     *
     * @param byteOrder
     *     ==null，使用默认大小端的字节写入器；!=null，使用指定大小端的字节写入器。
     */
    public ByteWriter(ByteOrder byteOrder) {
        // 初始化大小为10240，增长步长为3072的字节写入器。
        this(10240, 3072, byteOrder);
    }

    /**
     * 构造函数：创建指定大小的字节写入器。
     *
     * @param size
     *     字节初始化长度
     * @param step
     *     长度不够时，增长步长
     * @param byteOrder
     *     写入数据的大小端
     */
    public ByteWriter(int size, int step, ByteOrder byteOrder) {
        // 创建指定大小的字节缓冲区。
        this.buffer = new byte[size];
        // 设置缓冲区超限时的增长步长。
        this.growStep = step;
        // 写入位置归零。
        this.position = 0;
        // 未指定大小端时使用默认大小端。
        if (null == byteOrder) {
            // After this fallback, bigEndian is true only when the order equals the BIG_ENDIAN
            // held in the byteOrder field; any other order writes integers least significant byte
            // first.
            byteOrder = ByteOrderUtil.getDefaultOrder();
        }
        // 将字节数据的字节顺序设置到字节写入器。
        this.bigEndian = byteOrder.equals(this.byteOrder);
    }

    /**
     * 设置是否启用调试日志。
     *
     * @param flag
     *     是否启用调试日志，默认不启用。
     */
    public void enableDebugLog(boolean flag) {
        // Enabling always starts a fresh, empty log and discards what an earlier one held; while a
        // log exists, describe prints it instead of the hex bytes.
        if (flag) {
            // 日志处理类，此对象调试完毕后必须禁用！
            debugLog = new StringBuilder();
        } else {
            debugLog = null;
        }
    }

    /**
     * 按指定的数值，字节数以buffer默认的字节顺序追加数据。
     */
    private synchronized void putBytes(long value, int count) {
        // Every integer, boolean and string-length write comes through here, so they all follow
        // the constructor's order.
        putBytesOrdered(value, count, bigEndian);
    }

    /**
     * 按指定的数值，字节数以指定的Order的字节顺序追加数据。
     */
    private synchronized void putBytesOrdered(long value, int count, boolean bigEndian) {
        // 处理缓冲区空间不够问题。
        while (buffer.length - position < count) {
            // 不够存放，进行缓冲区扩容！
            grow(growStep);
        }
        // 根据是否为大端进行数据的存储。
        if (bigEndian) {
            // Big-endian fills from the last slot backwards: value 0x1234 with count 2 puts 0x34
            // at position+1 and 0x12 at position.
            for (int i = 0; i < count; i++) {
                buffer[position + count - 1 - i] = (byte) ((value >> (8 * i)) & 0xFF);
            }
        } else {
            // Little-endian writes the same shifted bytes forward, so 0x1234 becomes 34 12.
            for (int i = 0; i < count; i++) {
                buffer[position + i] = (byte) ((value >> (8 * i)) & 0xFF);
            }
        }
        // 增加已写入数据的字节数。
        position += count;
    }

    /**
     * 写入位置归零，重置有效数据。
     */
    public synchronized void reset() {
        // Capacity and the old bytes stay; the next write simply overwrites from index 0.
        position = 0;
    }

    /**
     * 将缓冲区的容量扩容指定的长度。
     *
     * @param length
     *     扩容的长度。
     */
    private synchronized void grow(int length) {
        // 创建新长度的缓冲区。
        byte[] newBuffer = new byte[buffer.length + length];
        // 将原缓冲区有效数据拷贝到新的缓冲区。
        System.arraycopy(buffer, 0, newBuffer, 0, position);
        // 使用新的缓冲区。
        buffer = newBuffer;
    }

    /**
     * 生成8位数据，以byteOrder的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeBoolean(boolean value) {
        // Stored as a single byte, 1 for true and 0 for false.
        int number = 0;
        if (value) {
            number = 1;
        }
        {
            putBytes(number, 1);
        }
        if (debugLog != null) {
            debugLog.append("boolean值：");
            debugLog.append(number);
            debugLog.append("_");
        }
    }

    /**
     * 生成8位数据，以byteOrder的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeUint8(int value) {
        {
            // Only the low 8 bits survive: 300 (0x12C) is written as 0x2C.
            putBytes(value, 1);
        }
        if (debugLog != null) {
            debugLog.append("无符号整数int8：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * 生成16位数据，以byteOrder的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeInt16(int value) {
        {
            putBytes(value, 2);
        }
        if (debugLog != null) {
            debugLog.append("整数int16：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * 生成24位数据，以byteOrder的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeInt24(int value) {
        {
            // Keeps the low three bytes, so 0x01020304 is written as 02 03 04 in big-endian order.
            putBytes(value, 3);
        }
        if (debugLog != null) {
            debugLog.append("整数int24：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * 生成32位数据，以byteOrder的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeInt32(int value) {
        {
            putBytes(value, 4);
        }
        if (debugLog != null) {
            debugLog.append("整数int32：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * 生成64位数据，以byteOrder的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeInt64(long value) {
        {
            // Produces the same eight bytes as writeLong; the two differ only in the debug-log
            // label.
            putBytes(value, 8);
        }
        if (debugLog != null) {
            debugLog.append("长整数int64：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * 生成64位数据，以byteOrder的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeLong(long value) {
        {
            putBytes(value, 8);
        }
        if (debugLog != null) {
            debugLog.append("长整数long：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * float值转成int值处理，以小端的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeFloat(float value) {
        int bits = Float.floatToIntBits(value);
        {
            // The byteOrder field is always BIG_ENDIAN, so this flag is always false and the bits
            // go out little-endian whatever the constructor chose: 1.0f (0x3F800000) becomes 00 00
            // 80 3F.
            putBytesOrdered(bits, 4, ByteOrder.LITTLE_ENDIAN.equals(byteOrder));
        }
        if (debugLog != null) {
            debugLog.append("单精度浮点数single：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * double值转成long值处理，以小端的方式存储在内存中。
     *
     * @param value
     *     数据值
     */
    public void writeDouble(double value) {
        // double值转成long值处理
        long bits = Double.doubleToLongBits(value);
        {
            // Same rule as writeFloat: the double's eight bits are always written little-endian.
            putBytesOrdered(bits, 8, ByteOrder.LITTLE_ENDIAN.equals(byteOrder));
        }
        if (debugLog != null) {
            debugLog.append("双精度浮点数double：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * 默认以"UTF-8"字符处理字符串。
     *
     * @param value
     *     字符串
     */
    public void writeString(String value) throws UnsupportedEncodingException {
        // 默认以"UTF-8"字符处理字符串。
        writeStringWithCharset(value, "UTF-8");
    }

    /**
     * 以charsetName字符处理字符串。
     *
     * @param value
     *     字符串
     * @param charsetName
     *     字符串编码类型
     */
    public void writeStringWithCharset(String value, String charsetName) throws UnsupportedEncodingException {
        // 解决传入空字符串问题
        if (null == value) {
            value = "";
        }
        // 字符串按指定编码进行编码
        byte[] array = value.getBytes(charsetName);
        // 写入编码字符数据长度
        {
            // The prefix counts encoded bytes, not characters: in UTF-8 one Chinese character
            // takes 3 bytes, so a one-character string is written as length 3 followed by 3 bytes.
            putBytes(array.length, 4);
        }
        // 写入编码后的字符串数据
        writeBytes(array);
        // The placeholder changes only the log text; an empty or null string was already written
        // as a zero length with no data bytes.
        if (value.equals("")) {
            value = "[空]";
        }
        if (debugLog != null) {
            debugLog.append("字符串【编码：");
            debugLog.append(charsetName);
            debugLog.append("】：");
            debugLog.append(value);
            debugLog.append("_");
        }
    }

    /**
     * 写入指定的字节数组，为null时不写入。
     */
    public void writeBytes(byte[] data) {
        // A null array here adds nothing, unlike passing null to writeBytesPadded, which writes
        // length padding bytes.
        if (data == null) {
            return;
        }
        writeBytesPadded(data, data.length, (byte) 0);
    }

    /**
     * 写入指定大小的字节数组，缺省部分以paddingByte填充。
     */
    public synchronized void writeBytesPadded(byte[] data, int length, byte paddingByte) {
        // 重置buffer的大小，以适应写入数据的大小。
        while (position + length > buffer.length) {
            // Grows in growStep chunks until length more bytes fit after position.
            this.grow(growStep);
        }
        // 写入指定大小的字节数组，不足部分填充
        if (data != null) {
            int dataLength = data.length;
            // The loop always writes exactly length bytes: data {1,2,3} with length 5 and padding
            // 0 gives 1 2 3 0 0, while length 2 truncates it to 1 2.
            for (int dataLenLoopIdx = 0; dataLenLoopIdx < length; dataLenLoopIdx++) {
                if (dataLenLoopIdx < dataLength) {
                    buffer[position + dataLenLoopIdx] = data[dataLenLoopIdx];
                } else {
                    buffer[position + dataLenLoopIdx] = paddingByte;
                }
            }
        } else {
            // With null data, the whole length is filled with paddingByte.
            for (int dataLenLoopIdx = 0; dataLenLoopIdx < length; dataLenLoopIdx++) {
                buffer[this.position + dataLenLoopIdx] = paddingByte;
            }
        }
        position += length;
    }

    /**
     * 获取有效数据，实际上是备份有效数据到一个新的数组对象中。
     *
     * @return 获取当前有效数据
     */
    public synchronized byte[] toByteArray() {
        // 不能直接使用buffer获取数据，因为长度包含未占用长度！
        // 创建一个有效的数组
        byte[] array = new byte[position];
        // 获取有效数组副本。
        System.arraycopy(this.buffer, 0, array, 0, position);
        // The returned array is a copy, so later writes or reset do not change it.
        return array;
    }

    /**
     * 获取基础缓冲区中有效数据的字节大小。
     *
     * @return 返回缓冲区中有效数据的字节数
     */
    public synchronized int size() {
        // 不能直接使用buffer的长度，因为其中包含未占用的数据空间！
        return this.position;
    }

    /**
     * 获取字节写入器的对象描述信息。
     *
     * @return 返回缓冲区中所有数据的描述
     */
    public String describe() {
        // 获取有效数据字节数组。
        byte[] array = this.toByteArray();
        StringBuilder builder = new StringBuilder("【Writer的Buffer总字节数为：");
        // Capacity is buffer.length; the written count is position, which is always at most that.
        builder.append(this.buffer.length).append("====已写字节数为：");
        builder.append(array.length).append("::").append("BEGIN_");
        if (debugLog == null) {
            for (byte b : array) {
                builder.append(HexUtil.toHexUpper(b));
                builder.append("_");
            }
        } else {
            builder.append(debugLog);
        }
        builder.append("END】");
        return builder.toString();
    }

    /**
     * 释放字节写入器资源。
     */
    public synchronized void release() {
        // 引用置空
        buffer = null;
        // With buffer null, every later write, toByteArray or describe call fails, so the writer
        // must not be used after this.
        debugLog = null;
    }
}
