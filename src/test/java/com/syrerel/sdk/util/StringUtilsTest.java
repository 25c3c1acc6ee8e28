/*
 * Checks that appendSysParamToUrl merges a page's query and the saved session into one Base64
 * _qString parameter, and that parseKV unpacks it back into keys and values.
 */
package com.syrerel.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrerel.rice.Config;
import com.syrerel.rice.b64.Base64;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void qStringCarriesPageAndSessionParameters() {
		Config.setValue("userid", "张三");
		Config.setValue("password", "pw1");
		// Base64 keeps the "+" and "=" inside b's value from being read as separators, so b comes
		// back as A+B=C.
		String inner = Base64.encode("&b=A+B=C&c=三");
		String url = StringUtils.appendSysParamToUrl("res/bin/a.htm?a=1&_qString=" + inner);
		// a=1 and the old _qString are merged into the single new one, which now leads the query.
		assertTrue(url.startsWith("res/bin/a.htm?_qString="));
		String qs = url.substring(url.indexOf("=") + 1);
		Map<String, String> kv = StringUtils.parseKV("_qString=" + qs);
		assertEquals("1", kv.get("a"));
		assertEquals("A+B=C", kv.get("b"));
		assertEquals("三", kv.get("c"));
		assertEquals("张三", kv.get("_userid"));
		assertEquals("pw1", kv.get("_password"));
		assertEquals("android", kv.get("_admsType"));
	}
}
