/*
 * Contract for a stream connection whose input and output sides can be closed one at a time, or
 * all together through close.
 */
package cn.bmob.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 一条到服务器的连接
 */
public interface Connection {

	/**
	 * 连接到地址，如 tcp://host:port
	 * 
	 * @param address 地址
	 * @param timeout 超时（秒）
	 */
	void connect(String address, int timeout) throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;

	void closeInputStream() throws IOException;

	void closeOutputStream() throws IOException;
}
