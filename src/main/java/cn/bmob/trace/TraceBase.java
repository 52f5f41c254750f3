/*
 * Allocates the fixed 8-byte header that begins each trace record.
 */
package cn.bmob.trace;

/**
 * 跟踪记录的基础类
 */
public class TraceBase {

	/** 记录头的长度（字节） */
	static final int HEADER_LENGTH = 8;

	/**
	 * 为给定记录号分配记录头，记录号以大端序写在开头
	 */
	protected byte[] allocateBuffer(short recordId) {
		byte[] buffer = new byte[HEADER_LENGTH];
		// Big-endian: record 0x0102 gives bytes 1 and 2, and the other six header bytes stay zero.
		buffer[0] = (byte) (recordId >> 8);
		buffer[1] = (byte) recordId;
		return buffer;
	}
}
