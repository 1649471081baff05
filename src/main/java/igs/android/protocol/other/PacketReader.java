/*
 * Decodes numbers, strings and byte runs from a fixed array and advances position after each read.
 * Integers go through readValue, which assembles them big-endian when the constructor's order is
 * BIG_ENDIAN and little-endian otherwise. readFloat and readDouble always pass false and so always
 * assemble little-endian. When enableLog is on, each typed read appends a labeled value to log,
 * and describe prints that log instead of the hex dump.
 */
package igs.android.protocol.other;

import java.io.Serializable;
import java.nio.ByteOrder;

public class PacketReader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;// 数据字节顺序
	private final boolean bigEndian;
	private byte[] data = null;// 缓存数据
	private int position = 0;// 读指针
	private StringBuilder log = null;// 记录读数据

	// ------------ 构造方法 ------------ //

	public PacketReader(byte[] b) {
		this(b, 0, ByteOrderUtil.getDefaultOrder());
	}

	public PacketReader(byte[] b, ByteOrder byteOrder) {
		this(b, 0, byteOrder);
	}

	private PacketReader(byte[] b, int position, ByteOrder byteOrder) {
		data = b;
		this.position = position;
		if (byteOrder == null) {
			byteOrder = ByteOrderUtil.getDefaultOrder();
		}
		// bigEndian is true only for BIG_ENDIAN; a null order falls back to ByteOrderUtil's
		// default before the comparison.
		bigEndian = byteOrder.equals(this.byteOrder);
	}

	// ------------ 方法 ------------ //

	// 记录读数据
	public void enableLog(boolean enable) {
		if (enable) {
			log = new StringBuilder();
		} else {
			log = null;
		}
	}

	private synchronized long readValue(int byteCount) throws Exception {
		return readNumber(byteCount, bigEndian);
	}

	private synchronized long readNumber(int byteCount, boolean splitByMSB) throws Exception {
		long value = 0;

		if (position + byteCount <= this.data.length) {
			if (splitByMSB) {
				for (int i = 0; i < byteCount; i++) {
					// With splitByMSB the first byte gets the highest shift, so bytes 0x01 0x02
					// read as 0x0102 = 258; the other branch reads them as 0x0201 = 513.
					value += (((long) this.data[position + (byteCount - 1 - i)]) & 0xFF) << (8 * i);
				}
			} else {
				for (int i = 0; i < byteCount; i++) {
					value += (((long) this.data[position + i]) & 0xFF) << (8 * i);
				}
			}

			position += byteCount;
		} else {
			// On overrun the method throws before moving position, so the reader stays at the
			// field that failed.
			throw new Exception("读取超出缓存总大小！");
		}

		return value;
	}

	// 重置读指针到头，方法同步
	public synchronized void rewind() {
		position = 0;
	}

	// 设置读指针，方法同步
	public synchronized void seek(int offset) {
		position = offset;
	}

	public boolean readBoolean() throws Exception {
		int b = (int) readValue(1);
		if (log != null) {
			log.append("boolean型值int8：");
			log.append(b);
			log.append("_");
		}
		return (b != 0);
	}

	public int readUint8() throws Exception {
		int i = (int) readValue(1);
		if (i < 0) {
			i += 256;
		}
		if (log != null) {
			log.append("无符号整数int8：");
			log.append(i);
			log.append("_");
		}
		return i;
	}

	public int readUint16() throws Exception {
		// Two bytes never exceed 65535, so the value is returned without a sign adjustment.
		int i = (int) readValue(2);
		if (log != null) {
			log.append("无符号整数int16：");
			log.append(i);
			log.append("_");
		}
		return i;
	}

	public int readInt16() throws Exception {
		int i = (int) readValue(2);// 16位整数
		// Example: bytes 0xFF 0xFE give 65534, which becomes -2.
		if (i > 32767)
			i -= 65536;// 是否为负数
		if (log != null) {
			log.append("有符号整数int16：");
			log.append(i);
			log.append("_");
		}
		return i;
	}

	public int readInt24() throws Exception {
		// Returns the unsigned 24-bit value, 0 to 16777215.
		int i = (int) readValue(3);
		if (log != null) {
			log.append("整数int24：");
			log.append(i);
			log.append("_");
		}
		return i;
	}

	public int readInt32() throws Exception {
		// Casting to int makes four-byte values above 2147483647 come out negative, so the result
		// is signed.
		int i = (int) readValue(4);
		if (log != null) {
			log.append("整数int32：");
			log.append(i);
			log.append("_");
		}
		return i;
	}

	public long readInt64() throws Exception {
		long l = readValue(8);
		if (log != null) {
			log.append("长整数int64：");
			log.append(l);
			log.append("_");
		}
		return l;
	}

	public long readLong() throws Exception {
		long l = readValue(8);
		if (log != null) {
			log.append("长整数long：");
			log.append(l);
			log.append("_");
		}
		return l;
	}

	public float readFloat() throws Exception {
		// The byteOrder field is always BIG_ENDIAN, so this flag is always false and the bits are
		// assembled little-endian whatever order the constructor got.
		float f = Float.intBitsToFloat((int) readNumber(4, byteOrder.equals(ByteOrder.LITTLE_ENDIAN)));
		if (log != null) {
			log.append("单精度浮点数single：");
			log.append(f);
			log.append("_");
		}
		return f;
	}

	public double readDouble() throws Exception {
		double d = Double.longBitsToDouble(readNumber(8, byteOrder.equals(ByteOrder.LITTLE_ENDIAN)));
		if (log != null) {
			log.append("双精度浮点数double：");
			log.append(d);
			log.append("_");
		}
		return d;
	}

	public String readUtf8String() throws Exception {
		return readString("UTF-8");
	}

	public String readString(String charsetName) throws Exception {

		String s = "";
		// The 4-byte length prefix uses the reader's byte order; zero or a negative length yields
		// an empty string and reads no more bytes.
		int len = (int) readValue(4);
		if (len > 0) {
			s = new String(readBytes(len), charsetName);
		}

		if (log != null) {
			log.append("字符串【编码：");
			log.append(charsetName);
			log.append("】：");
			log.append(s);
			log.append("_");
		}
		return s;
	}

	public byte[] readBlob() throws Exception {
		byte[] blob = null;
		// A length of zero or less returns null and reads no more bytes.
		int len = (int) readValue(4);
		if (len > 0) {
			blob = readBytes(len);
		}

		if (log != null) {
			log.append("文件【大小：");
			log.append(len);
			log.append("字节】_");
		}
		return blob;
	}

	public synchronized byte[] readBytes(int len) {

		byte b[];

		// On a negative length or an overrun this returns null instead of throwing and leaves
		// position unchanged.
		if (len >= 0 && position + len <= this.data.length) {
			b = new byte[len];
			System.arraycopy(this.data, position, b, 0, len);
			position += len;
		} else {
			b = null;
		}

		return b;
	}

	public synchronized byte[] getReadBytes() {

		// Copies the consumed part, from index 0 up to position.
		byte b[] = new byte[position];
		System.arraycopy(this.data, 0, b, 0, b.length);

		return b;
	}

	public synchronized byte[] getRemainingBytes() {
		byte[] b = new byte[data.length - position];
		System.arraycopy(this.data, position, b, 0, data.length - position);
		return b;
	}

	public synchronized boolean isAtEnd() {
		return (position >= this.data.length);
	}

	public String describe() {

		byte read[] = getReadBytes();

		StringBuilder sb = new StringBuilder("【Reader的Buffer总字节数为：" + data.length + "====已读字节数为：" + read.length + "::BEGIN_");
		if (log == null) {
			for (byte b : read) {
				sb.append(HexUtil.toHexUpper(b));
				sb.append("_");
			}
		} else {
			sb.append(log);
		}

		sb.append("END】");

		return sb.toString();
	}

	public synchronized void release() {

		data = null;
		log = null;
	}
}
