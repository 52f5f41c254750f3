package cn.bmob.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketConnectionTest {

	@Test
	public void exchangesBytesWithALoopbackServer() throws Exception {
		// Port 0 lets the system pick a free port, which the client then reads back.
		final ServerSocket server = new ServerSocket(0);
		Thread echo = new Thread(() -> {
			try (Socket peer = server.accept()) {
				// answers once the client has shut its output
				byte[] got = peer.getInputStream().readAllBytes();
				peer.getOutputStream().write(new String(got, "UTF-8").toUpperCase().getBytes("UTF-8"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		echo.start();

		SocketConnection connection = new SocketConnection();
		connection.connect("tcp://localhost:" + server.getLocalPort(), 5);
		OutputStream out = connection.getOutputStream();
		out.write("hello".getBytes("UTF-8"));
		out.flush();
		// closeOutputStream must shut only the sending side, because the reply is read from the
		// input afterwards.
		connection.closeOutputStream();
		InputStream in = connection.getInputStream();
		assertEquals("HELLO", new String(in.readAllBytes(), "UTF-8"));
		connection.close();
		echo.join(5000);
		server.close();
	}

	@Test
	public void connectingWhereNothingListensFails() throws Exception {
		// Binding and then closing a server socket yields a port on which, most likely, nothing
		// listens.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		try {
			new SocketConnection().connect("tcp://localhost:" + port, 2);
			fail();
		} catch (IOException expected) {
		}
	}
}
