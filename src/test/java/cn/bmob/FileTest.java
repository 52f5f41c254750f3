package cn.bmob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.bmob.util.BmobInit;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class FileTest extends BackendTestCase {

	private File tempFile(String name, byte[] content) throws Exception {
		File file = new File(activity.getCacheDir(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void savedFileIsServedByItsUrlAndKeptInAnObject() throws Exception {
		byte[] content = "picture bytes \u00e9\u0000\u00ff".getBytes("UTF-8");
		BmobFile photo = new BmobFile("Album", tempFile("photo.png", content));
		photo.save();
		assertEquals("photo.png", photo.getName());
		InputStream in = new URL(photo.getFileNameUrl()).openStream();
		assertArrayEquals(content, in.readAllBytes());
		in.close();

		BmobObject album = new BmobObject("Album");
		album.put("cover", photo);
		album.put("cover", photo);
		album.save();
		BmobFile back = new BmobQuery("Album").get(album.getObjectId()).getBmobFile("cover");
		assertEquals("photo.png", back.getName());
		assertEquals(photo.getFileNameUrl(), back.getFileNameUrl());
	}

	@Test
	public void fileChecksAndFailedUploadGiveCode999() throws Exception {
		File big = new File(activity.getCacheDir(), "big.bin");
		RandomAccessFile sparse = new RandomAccessFile(big, "rw");
		sparse.setLength(10 * 1024 * 1024 + 1);
		sparse.close();
		Object[][] wrong = { { "", tempFile("a.txt", new byte[1]) }, { "Album", new File(activity.getCacheDir(), "none") },
				{ "Album", big } };
		for (Object[] args : wrong) {
			try {
				new BmobFile((String) args[0], (File) args[1]);
				fail("accepted " + args[1]);
			} catch (BmobException e) {
				assertEquals(999, e.getCode());
			}
		}

		// nothing listens, or a proxy answers with a page that is no JSON
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpServer proxy = HttpServer.create(new InetSocketAddress(0), 0);
		proxy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(502, 0);
			exchange.getResponseBody().write("<html>Bad Gateway</html>".getBytes("UTF-8"));
			exchange.close();
		});
		proxy.start();
		for (int port : new int[] { closed.getLocalPort(), proxy.getAddress().getPort() }) {
			BmobInit.baseUrl = "http://localhost:" + port;
			try {
				new BmobFile("Album", tempFile("b.txt", new byte[] { 1 })).save();
				fail();
			} catch (BmobException e) {
				assertEquals(999, e.getCode());
			}
		}
		proxy.stop(0);
	}
}
