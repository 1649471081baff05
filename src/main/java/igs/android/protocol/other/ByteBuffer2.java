/*
 * Holds a growable byte array with a read index and a write index, where the bytes between readPos
 * and writePos are the unread data. Every access takes the monitor of the private lock array, and
 * getLock exposes that lock so a subclass or caller can hold it across several calls. Java
 * monitors are reentrant, so the nested synchronized blocks inside write, grow and the getters do
 * not block a thread that already holds the lock. When a write does not fit, write first shifts
 * the unread data to the front with compact, then grows the array by growSize, calling itself
 * again after each step.
 */
package igs.android.protocol.other;

import igs.android.protocol.tool.LogTool;

import java.io.Serializable;

/**
 * 线程安全的字节缓存，带读指针和写指针。
 * 写入时空间不足，先丢弃已读数据，仍不足再按growSize扩容。
 */
public class ByteBuffer2 implements Serializable {

	private static final long serialVersionUID = 1L;// 序列化ID

	/**
	 * An empty array used only as a monitor; it is final, so every thread locks the same object
	 * even after buffer is replaced.
	 */
	private final byte lock[] = new byte[0];

	private byte buffer[];// 所有数据总容量空间
	private int readPos;// 已读取字节数（读指针）
	private int writePos;// 已写入字节数（写指针）
	private int growSize;// 缓存不够时增加的空间大小

	// ------------ 构造方法 ------------ //

	public ByteBuffer2() {
		this(10240, 1024);
	}

	public ByteBuffer2(int bufferSize, int increment) {
		buffer = new byte[bufferSize];
		growSize = increment;
		readPos = 0;
		writePos = 0;
	}

	// ------------ 写数据 ------------ //

	// 同步方法，多线程数据不会被写乱。
	public void write(byte b[], int b_len) {

		synchronized (lock) {

			if (b_len <= 0) {

				LogTool.println("字节数为" + b_len + "，不需增加。");
				return;
			}

			int available = buffer.length - writePos;

			if (available >= b_len) {// 缓存空间够用

				System.arraycopy(b, 0, buffer, writePos, b_len);
				writePos += b_len;
			} else {// 缓存空间不够时

				// Example with capacity 10240, readPos 100 and writePos 10200, writing 200 bytes:
				// compact leaves writePos 10100 and 140 bytes free, the retry sees readPos 0 and
				// grows the array to 11264, and the next retry copies the data. Every recursion
				// frees or adds space, so the retries end.
				if (readPos > 0) {// 指定的读指针读过的字节数

					compact(readPos);

					LogTool.println("Buffer可用空间不足，ReadPoint重置后__" + "Buffer.length==" + buffer.length + "__" + "ReadPoint==" + readPos + "__" + "WritePoint==" + writePos);
				} else {

					grow(growSize);

					LogTool.println("Buffer可用空间不足，增加空间" + growSize + "字节后__" + "Buffer.length==" + buffer.length + "__" + "ReadPoint==" + readPos + "__" + "WritePoint==" + writePos);
				}
				write(b, b_len);
			}
		}
	}

	// 同步方法，扩大Buffer的容量并保留已写入的数据。
	private void grow(int increment) {

		synchronized (lock) {

			byte grown[] = new byte[buffer.length + increment];
			// Only bytes up to writePos are copied; everything after it is unwritten space.
			System.arraycopy(buffer, 0, grown, 0, writePos);
			buffer = grown;
		}
	}

	// 丢弃Buffer开头的bytes个字节，其余数据前移，读写指针随之前移。
	public void compact(int bytes) {

		if (0 < bytes) {

			synchronized (lock) {

				byte shifted[] = new byte[buffer.length];
				int newReadPos = readPos - bytes;
				int newWritePos = writePos - bytes;
				System.arraycopy(buffer, bytes, shifted, 0, newWritePos);
				System.arraycopy(shifted, 0, buffer, 0, newWritePos);
				readPos = newReadPos;
				writePos = newWritePos;
			}
		}
	}

	// ------------ 数据读写 ------------ //

	// 得到Buffer
	public byte[] getBuffer() {

		synchronized (lock) {

			// Returns the backing array itself, not a copy; grow swaps in a new array, so a
			// reference kept after the lock is released can go stale.
			return buffer;
		}
	}

	// 得到Buffer中已写入、未读取的字节值
	public byte[] getUnreadBytes() {

		synchronized (lock) {

			byte unread[] = new byte[writePos - readPos];
			System.arraycopy(buffer, readPos, unread, 0, writePos - readPos);
			return unread;
		}
	}

	public byte[] getLock() {

		return lock;
	}

	// 得到Buffer的整体容量，包括已写和未写的。
	public int getCapacity() {

		synchronized (lock) {

			return buffer.length;
		}
	}

	public int getReadPos() {

		synchronized (lock) {

			return readPos;
		}
	}

	// 移动读指针，通常在读取某个数据后调用
	public void advanceReadPos(int bytes) {

		synchronized (lock) {

			readPos += bytes;
		}
	}

	public int getWritePos() {

		synchronized (lock) {

			return writePos;
		}
	}

	public String describe() {

		StringBuilder sb = new StringBuilder();

		synchronized (lock) {

			sb.append("Buffer总字节数为：");
			sb.append(buffer.length);
			sb.append("，已写字节数为：");
			sb.append(writePos);
			sb.append("::BEGIN_");
			// Dumps everything from index 0, so bytes already consumed by the read pointer are
			// included.
			for (int i = 0; i < writePos; i++) {
				sb.append(HexUtil.toHexUpper(buffer[i]));
				sb.append("_");
			}
			sb.append("END");
		}
		return sb.toString();
	}

	public byte peekByte(int atIndex) {

		byte b = -1;

		synchronized (lock) {

			// Returns -1 when atIndex is past the unread data, which is also what a stored 0xFF
			// byte reads as, so callers check the unread length first.
			if (readPos + atIndex < writePos) {

				b = buffer[readPos + atIndex];
			}
		}

		return b;
	}

	// 释放资源
	public void release() {

		synchronized (lock) {

			if (buffer != null) {

				buffer = null;
			}
		}
	}
}
