/*
 * Tests Http2 downloads and uploads over real sockets, and Zip packing and unpacking through
 * in-memory streams. Http2 reports through a listener that pushes into a blocking queue, and
 * answer drains that queue while idling the Robolectric main looper so that callbacks posted there
 * can run. Downloads come from AppServer's files folder. Uploads go to an in-process com.sun
 * HttpServer whose root context records the request body. Its /slow context stalls mid-response
 * until a latch opens, so the test can cancel the progress dialog during a download. The zip test
 * packs with Zip.zipFile, appends a hand-made entry whose name climbs out of the target, and
 * unpacks with Zip.unZip_bak20140620.
 */
package com.syrerel.rice.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.syrerel.szmfh.AppServer;
import com.syrerel.szmfh.Steps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Http2 的下载与上传 (128 字节文件名头 + 文件), Zip 的打包与解包 */
@RunWith(RobolectricTestRunner.class)
public class Http2ZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds listener outcomes in arrival order; errors get an error: prefix so that successes and
	 * failures share one queue and are told apart by text.
	 */
	final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	final Http2.HttpListener listener = new Http2.HttpListener() {
		public void Error(String message) {
			answers.add("error:" + message);
		}

		public void Finish(String result) {
			answers.add(result);
		}
	};

	@Test
	public void http2DownloadsAndUploads() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// got already exists, so the download has a file to fill. none is never created and serves
		// as the missing file for the upload case.
		File got = tmp.newFile("m.doc"), none = new File(tmp.getRoot(), "none.doc");
		try (AppServer server = new AppServer()) {
			String host = "http://" + server.address;
			new Http2(a, host + "/files/manual.doc", listener).dowanFile(got.getPath());
			assertEquals(got.getPath(), answer());
			assertArrayEquals(Files.readAllBytes(new File(server.data, "files/manual.doc").toPath()), Files.readAllBytes(got.toPath()));
			new Http2(a, host + "/files/no.doc", listener).dowanFile(none.getPath());
			// A path the server does not have must end in the listener's Error call, not in
			// Finish.
			assertEquals("error:下载失败", answer());
		}
		// 上传到一个收下请求体的本地服务
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Port 0 lets the system choose a free port, which is later read back through getAddress.
		HttpServer up = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		up.createContext("/", x -> {
			x.getRequestBody().transferTo(body);
			// A response length of 0 makes the server use chunked encoding, so the body ends only
			// when the exchange is closed.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("{\"code\":\"1\"}\n".getBytes());
			x.close();
		});
		// The test releases this latch only after cancelling the dialog, which holds the download
		// at exactly 100 bytes until then.
		CountDownLatch go = new CountDownLatch(1);
		up.createContext("/slow", x -> { // 先发 100 字节, 等测试放行再发其余
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(new byte[100]);
			x.getResponseBody().flush();
			try {
				// The wait is bounded so that a test failing before countDown cannot leave this
				// server thread blocked forever.
				go.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write(new byte[100]);
			x.close();
		});
		up.start();
		try {
			String url = "http://127.0.0.1:" + up.getAddress().getPort() + "/up";
			new Http2(a, url, listener).upFile(got.getPath());
			assertEquals("{\"code\":\"1\"}", answer());
			byte[] b = body.toByteArray();
			// The upload starts with a 128-byte name header; trim removes the padding characters
			// at or below space that fill it out after m.doc.
			assertEquals("m.doc", new String(b, 0, 128, "UTF-8").trim());
			// Everything after the 128-byte header must be the file's bytes, unchanged.
			assertArrayEquals(Files.readAllBytes(got.toPath()), Arrays.copyOfRange(b, 128, b.length));
			new Http2(a, url, listener).upFile(none.getPath());
			assertEquals("error:文件不存在", answer());
			// 下载中取消进度框: 不完整的文件不报完成
			File part = new File(tmp.getRoot(), "part.doc");
			new Http2(a, "http://127.0.0.1:" + up.getAddress().getPort() + "/slow", listener).dowanFile(part.getPath());
			// The cancel has to happen mid-download, so the test waits until the first 100 bytes
			// are on disk.
			Steps.waitFor(() -> part.length() == 100);
			ShadowDialog.getLatestDialog().cancel();
			ShadowLooper.idleMainLooper();
			// The server now sends the remaining 100 bytes; the listener must still report the
			// download as cancelled, not finished.
			go.countDown();
			assertEquals("error:下载已取消", answer());
		} finally {
			up.stop(0);
		}
	}

	@Test
	public void zipPacksFilesAndUnpacksOnlyEntriesInsideTheTarget() throws Exception {
		File a = tmp.newFile("a.txt"), b = tmp.newFile("b.txt");
		Files.write(a.toPath(), "甲".getBytes("UTF-8"));
		Files.write(b.toPath(), "乙乙".getBytes("UTF-8"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// The third argument is the folder prefix inside the archive: "" stores a.txt at the root
		// and "sub" stores b.txt as sub/b.txt.
		Zip.zipFile(a, out, "");
		Zip.zipFile(b, out, "sub");
		// Passing a directory adds no entry, which the directory listing of out below confirms.
		Zip.zipFile(tmp.getRoot(), out, ""); // 目录不打包
		// This entry name resolves one level above the target folder, next to out; the assertFalse
		// at the end checks that nothing was written there.
		out.putNextEntry(new java.util.zip.ZipEntry("../evil.txt"));
		out.write(1);
		out.close();
		File to = tmp.newFolder("out");
		// The target is given as a path prefix ending in a slash, so entry names are appended
		// directly to it.
		Zip.unZip_bak20140620(new ByteArrayInputStream(zip.toByteArray()), to.getPath() + "/");
		assertEquals("甲", new String(Files.readAllBytes(new File(to, "a.txt").toPath()), "UTF-8"));
		assertEquals("乙乙", new String(Files.readAllBytes(new File(to, "sub/b.txt").toPath()), "UTF-8"));
		assertEquals("[a.txt, sub]", Arrays.toString(sorted(to.list())));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	static String[] sorted(String[] s) {
		Arrays.sort(s);
		return s;
	}

	/**
	 * Polls every 20 ms and idles the main looper between polls, for up to 20 s; on timeout it
	 * returns null so the calling assertion fails instead of hanging.
	 */
	String answer() throws Exception {
		long t0 = System.currentTimeMillis();
		String s;
		while ((s = answers.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() - t0 < 20000)
			ShadowLooper.idleMainLooper();
		return s;
	}
}
