/*
 * Implements the Connection contract over a plain TCP socket. connect parses a host and port out
 * of an address string and opens the socket, and the stream getters, the half-close methods and
 * close then all act on that one socket. connect must run before closeInputStream or
 * closeOutputStream, because those use the socket without a null check. The getters return null
 * and close does nothing while no socket exists.
 */
package cn.bmob.socket;

import cn.bmob.core.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection implements Connection {

	private Socket socket = null;
	/**
	 * Set once by the constructor. It picks between shutdownInput/shutdownOutput and closing the
	 * stream in the two half-close methods.
	 */
	private boolean supportsShutdown = false;

	public SocketConnection() {
		try {
			// A reflective lookup checks whether Socket has shutdownInput; the flag becomes true
			// only when the lookup succeeds.
			Socket.class.getMethod("shutdownInput", (Class[]) null);
			supportsShutdown = true;
		} catch (NoSuchMethodException e) {
		}
	}

	@Override
	public final void connect(String address, int timeout) throws IOException {
		// The host runs from index 6 up to the last ':', and the port follows it. When that ':'
		// lies before index 6, the '@' becomes the separator instead. With a six-character prefix
		// followed by "host:1883", the host is "host" and the port is 1883. If neither separator
		// is found, substring throws.
		int portSeparator = address.lastIndexOf(':');
		if (portSeparator < 6)
			portSeparator = address.indexOf('@');
		try {
			// TimeoutSocket receives the timeout times 1000. If its class cannot be loaded,
			// NoClassDefFoundError falls back to a plain Socket that gets no timeout.
			socket = new TimeoutSocket(address.substring(6, portSeparator),
					Integer.parseInt(address.substring(portSeparator + 1)),
					timeout * 1000);
		} catch (NoClassDefFoundError e) {
			socket = new Socket(address.substring(6, portSeparator),
					Integer.parseInt(address.substring(portSeparator + 1)));
		}
		// The read timeout is the connect timeout plus 15, in milliseconds: 30 gives (30+15)*1000
		// = 45000 ms. A timeout of zero or less leaves the read timeout unchanged.
		if (timeout > 0) {
			timeout = (timeout + 15) * 1000;
			socket.setSoTimeout(timeout);
		}
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		if (socket == null)
			return null;
		return socket.getInputStream();
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		if (socket == null)
			return null;
		return socket.getOutputStream();
	}

	@Override
	public final void close() throws IOException {
		if (socket != null)
			socket.close();
	}

	@Override
	public final void closeInputStream() throws IOException {
		// Without shutdownInput, closing the socket's stream also closes the whole socket.
		if (supportsShutdown)
			socket.shutdownInput();
		else
			socket.getInputStream().close();
	}

	@Override
	public final void closeOutputStream() throws IOException {
		try {
			// A 10-second linger lets close wait for unsent data. A SocketException here is
			// ignored, so the half-close still runs.
			socket.setSoLinger(true, 10);
		} catch (SocketException e) {
		}
		if (supportsShutdown)
			socket.shutdownOutput();
		else
			socket.getOutputStream().close();
	}
}
