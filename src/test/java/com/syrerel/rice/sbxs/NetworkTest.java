/*
 * Checks that Network keeps records locally while uploads fail and that the batch calls later send
 * them all and empty the local store. The test first points at a host nothing answers on, then at
 * a running AppServer. The shared callback turns each result into a string on a blocking queue, so
 * the test can wait for each answer in the order it was asked for.
 */
package com.syrerel.rice.sbxs;

import static org.junit.Assert.assertEquals;

import com.syrerel.rice.Bridge;
import com.syrerel.szmfh.Steps;
import com.syrerel.rice.Config;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.szmfh.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 坐标登记与栖鼠记录: 离线时存入 SQLite, 联网后批量提交到 sbxs.jsp */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Unbounded, so callbacks on worker threads never block; polling with a timeout keeps a
	 * missing answer from hanging the test.
	 */
	final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	final CallbackNetwork cb = new CallbackNetwork() {
		public void success() {
			answers.add("ok");
		}

		public void failse(String errorMsg) {
			answers.add("fail");
		}
	};

	@Test
	public void recordsQueueOfflineAndGoUpInBatches() throws Exception {
		Config.setValue("userid", "u1");
		String dir = Apath.getCameraor();
		new File(dir).mkdirs();
		// Each file holds its own name as content, so the server's copy can be checked byte for
		// byte against that name.
		for (String n : new String[] { "p1.jpg", "痕迹.jpg" }) Files.write(new File(dir, n).toPath(), n.getBytes());
		try (AppServer server = new AppServer()) {
			SacApp.setHost("127.0.0.1:1");
			Network off = new Network();
			off.zbdj_sc("3", "120.1", "30.1", "2016-01-01 10:00");
			off.zbdj_sc("4", "120.2", "30.2", "2016-01-01 10:05");
			// The empty entry between the two names is dropped: the stored record's files list
			// holds only the two names.
			off.xsjl_sc("1", "120.3", "30.3", "2016-01-01 10:10", "洞口两处", "p1.jpg,,痕迹.jpg", "2", dir, cb);
			assertEquals("fail", answers.poll(20, TimeUnit.SECONDS));
			Steps.waitFor(() -> off.zbdj_cxgs() == 2 && off.xsjl_cxgs() == 1); // 先回调, 后入库
			assertEquals("[120.1, 120.2]", values(new JSONArray(off.zbdj_cx()), "jd")); // 两个线程, 先后不定

			SacApp.setHost(server.address);
			Network on = new Network();
			on.zbdj_plsc(cb);
			assertEquals("ok", answers.poll(20, TimeUnit.SECONDS));
			on.xsjl_plsc(dir, cb);
			assertEquals("ok", answers.poll(20, TimeUnit.SECONDS));
			// Zero for both counts means every queued row was removed after its upload.
			assertEquals(0, on.zbdj_cxgs() + on.xsjl_cxgs());
			JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(server.data, "sbxs.json").toPath()), "UTF-8"));
			assertEquals("[3, 4]", values(saved.getJSONArray("zbdj"), "jhbh"));
			JSONObject rec = saved.getJSONArray("xsjl").getJSONObject(0);
			assertEquals("洞口两处|u1|[\"p1.jpg\",\"痕迹.jpg\"]", rec.getString("bzsm") + "|" + rec.getString("_userid") + "|" + rec.getJSONArray("files"));
			assertEquals("痕迹.jpg", new String(Files.readAllBytes(new File(server.data, "files/sbxs/痕迹.jpg").toPath())));
			// 服务端拒收的坐标留在本地
			on.zbdj_sc("5", "东经", "30.1", "2016-01-01 11:00");
			// The count must come back to exactly 1: the row with a non-numeric longitude is not
			// removed from the local store.
			Steps.waitFor(() -> on.zbdj_cxgs() == 1);
		}
	}

	/**
	 * Sorting removes the dependence on which thread stored its row first; for example, rows with
	 * jd 120.2 and then 120.1 give "[120.1, 120.2]".
	 */
	static String values(JSONArray rows, String key) throws Exception {
		java.util.List<String> v = new java.util.ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) v.add(rows.getJSONObject(i).getString(key));
		java.util.Collections.sort(v);
		return v.toString();
	}
}
