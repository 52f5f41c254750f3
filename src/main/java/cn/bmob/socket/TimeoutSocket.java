/*
 * Socket that connects inside its constructor, so an instance is either already connected or was
 * never returned; a timeout of 0 waits without limit.
 */
package cn.bmob.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 在给定时间内建立连接的Socket，超时则抛出IOException
 */
public class TimeoutSocket extends Socket {

	public TimeoutSocket(String host, int port, int timeoutMillis) throws IOException {
		connect(new InetSocketAddress(host, port), timeoutMillis);
	}
}
