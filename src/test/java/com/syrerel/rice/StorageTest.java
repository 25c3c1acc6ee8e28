/*
 * Tests cookies, temp cookies, page SQLite databases and localStorage through the bridges of the
 * main shell and of secondary pages, showing that each store is shared by every page. SQLite calls
 * answer through cbSuccessSqlite_<callIndex> or cbErrorSqlite_<callIndex>, read with Shells.js.
 * Each test closes its database when done. Each test starts from a fresh offline shell built by
 * Shells.explorer.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerel.rice.lib.SacJscript;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.ExplorerMFH;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cookies, temp cookies, a page's SQLite database and localStorage through the `adms` bridge of both shells. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void cookiesAreSharedByBothShellsAndOnlyCookiesGoToDisk() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		SacJscript main = Shells.bridge(exp);
		main.setCookie("city", "深圳");
		main.setCookie("cart", "3");
		// Temp cookies are a separate store from cookies, so the same bridge keeps two sets of
		// values.
		main.setTmpCookie("tab", "2");
		main.setTmpCookie("sort", "price");
		WebJavaScript sub = Shells.bridge(Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_fl.htm"));
		// The secondary page reads values set by the main page, so both shells share one cookie
		// store and one temp store.
		assertEquals("深圳", sub.getCookie("city"));
		assertEquals("2", sub.getTmpCookie("tab"));
		// A missing name reads as an empty string, not null.
		assertEquals("", sub.getCookie("none"));
		sub.delCookie("cart");
		sub.delTmpCookie("sort");
		// Deleting on the secondary page is seen at once on the main page.
		assertEquals("", main.getCookie("cart"));
		assertEquals("", main.getTmpCookie("sort"));
		// 重启后仍在的只有 cookie: 它写在应用的 miaCookie 配置文件里, 临时 cookie 只在内存中
		File prefs = new File(exp.getApplicationInfo().dataDir, "shared_prefs/miaCookie.xml");
		String kept = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
		// The kept value is on disk, and the deleted "cart" is gone from the file too.
		assertTrue(kept, kept.contains("深圳") && !kept.contains("cart"));
		// Temp cookies are never written to the file.
		assertFalse(kept, kept.contains("tab"));
		main.clearCookie();
		main.clearTmpCookie();
		// Clearing from the main page empties both stores for every page.
		assertEquals("", sub.getCookie("city"));
		assertEquals("", sub.getTmpCookie("tab"));
	}

	@Test
	public void sqliteAnswersThePageOnBothShells() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		SacJscript main = Shells.bridge(exp);
		// Single-quoted, loose JSON is accepted. callIndex names the callback, and a statement
		// that returns no rows answers with an empty call.
		main.SQLiteExecute("{dbName:'shop', sql:'create table cart(id text, name text, n int)', params:[], callIndex:'1'}");
		assertTrue(Shells.js(exp).endsWith("window.cbSuccessSqlite_1();"));
		// params lists one array per statement, and null marks a statement with its values written
		// inline.
		main.SQLiteBatch("{dbName:'shop', sql:['insert into cart values(?,?,?)', 'insert into cart values(?,?,?)',"
				+ " 'insert into cart values(3,\"梨\",5)'], params:[['1','苹果',2], ['2','香蕉',1], null], callIndex:'2'}");
		assertTrue(Shells.js(exp).endsWith("window.cbSuccessSqlite_2();"));
		// Adds 1 to banana's n, so it goes from 1 to 2.
		main.SQLiteExecute("{dbName:'shop', sql:'update cart set n=n+? where id=?', params:[1,'2'], callIndex:'3'}");
		assertTrue(Shells.js(exp).endsWith("window.cbSuccessSqlite_3();"));
		// A failing statement answers cbErrorSqlite_4 with a general message.
		main.SQLiteExecute("{dbName:'shop', sql:'insert into nosuch values(1)', params:[], callIndex:'4'}");
		assertTrue(Shells.js(exp).endsWith("window.cbErrorSqlite_4('操作失败');"));
		// Closed here so the secondary page opens the same "shop" database afresh.
		main.SQLiteClose("shop");

		NewPage page = Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_fl.htm");
		WebJavaScript sub = Shells.bridge(page);
		// Rows with n>1 are apple 2, banana 2 and pear 5. Sorting by n then id gives apple (id 1)
		// before banana (id 2). Numbers come back as strings.
		sub.SQLiteQuery("{dbName:'shop', sql:'select name, n from cart where n>? order by n, id', params:[1], callIndex:'5'}");
		assertTrue(Shells.js(page), Shells.js(page).endsWith(
				"window.cbSuccessSqlite_5([{\"name\":\"苹果\",\"n\":\"2\"},{\"name\":\"香蕉\",\"n\":\"2\"},{\"name\":\"梨\",\"n\":\"5\"}]);"));
		// A query without params cannot be parsed and is answered with an error.
		sub.SQLiteQuery("{dbName:'shop', sql:'select * from cart', callIndex:'6'}");
		assertTrue(Shells.js(page).endsWith("window.cbErrorSqlite_6('解释参数出错');"));
		sub.SQLiteClose("shop");
	}

	@Test
	public void aFailingBatchLeavesTheDatabaseAsItWas() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		SacJscript main = Shells.bridge(exp);
		main.SQLiteBatch("{dbName:'notes', sql:['create table note(t text)', 'insert into note values(?)'], params:[null, ['a']], callIndex:'1'}");
		assertTrue(Shells.js(exp).endsWith("window.cbSuccessSqlite_1();"));
		main.SQLiteBatch("{dbName:'notes', sql:['insert into note values(?)', 'insert into nosuch values(?)'], params:[['b'], ['c']], callIndex:'2'}");
		assertTrue(Shells.js(exp).endsWith("window.cbErrorSqlite_2('操作失败');"));
		main.SQLiteQuery("{dbName:'notes', sql:'select t from note', params:[], callIndex:'3'}");
		assertTrue(Shells.js(exp).endsWith("window.cbSuccessSqlite_3([{\"t\":\"a\"}]);"));
		// In SQL, "t = NULL" is never true, so a null parameter matches no rows and the answer is
		// an empty array.
		main.SQLiteQuery("{dbName:'notes', sql:'select t from note where t=?', params:[null], callIndex:'4'}");
		assertTrue(Shells.js(exp).endsWith("window.cbSuccessSqlite_4([]);"));
		main.SQLiteClose("notes");
	}

	@Test
	public void localStorageOfSecondaryPages() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		WebJavaScript sub = Shells.bridge(Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_fl.htm"));
		// Setting a new key returns a positive number.
		assertTrue(sub.setItem("addr", "南山区") > 0);
		assertTrue(sub.setItem("phone", "13800000000") > 0);
		// Overwriting an existing key returns 1.
		assertEquals(1, sub.setItem("addr", "福田区"));
		// A different secondary page reads the same storage.
		WebJavaScript other = Shells.bridge(Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_gwc.htm"));
		assertEquals("福田区", other.getItem("addr"));
		assertEquals("", other.getItem("none"));
		// removeItem returns 1 when the key existed and 0 once it is gone.
		assertEquals(1, other.removeItem("phone"));
		assertEquals(0, other.removeItem("phone"));
		// removeAll empties the storage for every page, including the first one.
		other.removeAll();
		assertEquals("", sub.getItem("addr"));
	}
}
