/*
 * Splits the bytes written into the inherited buffer into frames. readPacket returns one
 * marker-prefixed frame whose big-endian length field is satisfied and whose XOR from byte 2 to
 * the end is zero. When the unread data does not start with the markers, it instead returns a
 * 16-byte block and also copies that block into pending. readBlocks later drains pending in whole
 * multiples of a block size.
 */
package igs.android.protocol.other;

import igs.android.protocol.tool.LogTool;

import java.io.Serializable;

public final class PacketBuffer extends ByteBuffer2 implements Serializable {

	private ByteBuffer2 pending;// 待处理数据

	// ------------ 构造方法 ------------ //

	public PacketBuffer() {
		super();
		pending = new ByteBuffer2(2048, 1024);
	}

	// ------------ 方法 ------------ //

	// 读取一个数据包
	public byte[] readPacket() {

		byte packet[] = null;

		synchronized (getLock()) {

			int writePos = getWritePos();
			int readPos = getReadPos();
			byte buffer[] = getBuffer();

			// 包头0xEB 0x90【2个字节】+包长度【2个字节】+包数据＋异或校验【1个字节】
			if (writePos - readPos >= 4) {

				if (ServerConstants.MARKER_A == peekByte(0) && ServerConstants.MARKER_B == peekByte(1)) {

					// Big-endian length: bytes 0x00 0x0C give 12. It counts the whole frame,
					// including markers and checksum.
					int len = (buffer[readPos + 2] << 8 & 0xff00) + (buffer[readPos + 3] & 0xff);// 包的大小

					if (len < 7) {// 包头2+包长度2+标记1+功能码1+校验1

						// Dropping just the two marker bytes lets the next call try to
						// resynchronize on the bytes that follow.
						advanceReadPos(2);
						LogTool.printException("包长度无效，丢弃包头！len::" + len);
					} else if (writePos - readPos >= len) {

						packet = new byte[len];
						System.arraycopy(buffer, readPos, packet, 0, len);
						advanceReadPos(len);

						byte result = 0x00;

						// The checksum byte lies inside the XOR range, so a correct frame XORs to
						// zero; a failing frame is still consumed and null is returned.
						for (int i = 2; i < len; i++) {

							result ^= packet[i];
						}

						if (result != 0x00) {

							packet = null;
							LogTool.printException("异或校验不一致，接收包发生错误！result::" + result);
						}
					}
				} else {
					// 不是以包头开始的数据按16字节的实时数据块读取

					int len = 16;

					if (writePos - readPos >= len) {

						packet = new byte[len];
						System.arraycopy(buffer, readPos, packet, 0, len);
						advanceReadPos(len);

						synchronized (pending.getLock()) {

							pending.write(packet, len);
						}
					}
				}
			}
		}
		// Null also means a frame is not complete yet, in which case nothing has been consumed.
		return packet;
	}

	// 读取多块数据
	public byte[] readBlocks(int blockSize, int maxByte) {

		byte blocks[] = null;

		synchronized (pending.getLock()) {

			byte pb[] = pending.getBuffer();
			int readPos = pending.getReadPos();

			// Example: 50 pending bytes with blockSize 16 give 48, and a maxByte of 32 then cuts
			// it to 32.
			int len = (pending.getWritePos() - readPos) / blockSize * blockSize;// 一次读取整数倍块的字节数

			if (len > maxByte) {

				len = maxByte;
			}

			if (len >= blockSize) {

				blocks = new byte[len];
				System.arraycopy(pb, readPos, blocks, 0, len);
				pending.advanceReadPos(len);
			}
		}
		return blocks;
	}

	// 释放资源
	@Override
	public void release() {

		super.release();

		synchronized (pending.getLock()) {

			if (pending != null) {

				pending = null;
			}
		}
	}
}
