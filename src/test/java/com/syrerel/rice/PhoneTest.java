/*
 * Tests numberor and callPhone from both shells: type 1 calls a number and type 2 sends a text.
 * The main shell hands both to system apps (ACTION_DIAL, ACTION_SENDTO) and shows a toast when
 * there is no SIM. A secondary page calls directly with ACTION_CALL and sends the SMS itself
 * through SmsManager, answering numberor__ with a code and message. sim() sets the shadow
 * TelephonyManager's state before each call, and smsService() registers the "isms" binder that
 * sending needs.
 */
package com.syrerel.rice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.syrerel.rice.lib.SacJscript;
import com.syrerel.szmfh.Steps;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.ExplorerMFH;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** numberor, callPhone and callMsg: dialling and SMS from both shells, the SMS status answered to numberor__. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

	@Test
	public void mainShellOpensTheDialerAndTheSmsApp() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		SacJscript main = Shells.bridge(exp);
		// The SIM state is checked on every call, so it is set ready first.
		sim(exp, TelephonyManager.SIM_STATE_READY);
		main.numberor("{type:1, number:'10086', text:''}");
		Intent i = shadowOf(exp).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:10086", i.getDataString());
		main.numberor("{type:2, number:'95588', text:'查询余额'}");
		i = shadowOf(exp).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("smsto:95588", i.getDataString());
		assertEquals("查询余额", i.getStringExtra("sms_body"));
		// Type 2 with no text starts no activity at all.
		main.numberor("{type:2, number:'95588'}");
		assertNull(shadowOf(exp).getNextStartedActivity());
		// With the SIM absent, callPhone starts nothing and shows a toast instead.
		sim(exp, TelephonyManager.SIM_STATE_ABSENT);
		main.callPhone("10086");
		assertNull(shadowOf(exp).getNextStartedActivity());
		assertEquals("SIM卡不存在或者无效！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondaryPageCallsAndSendsSmsAnsweringItsStatus() throws Exception {
		ExplorerMFH exp = Shells.explorer();
		NewPage page = Shells.page(exp, "file://" + Apath.getWebBin() + "mfh_wd.htm");
		WebJavaScript sub = Shells.bridge(page);
		// The page's own context is used, because this shell checks the SIM through its own
		// TelephonyManager.
		sim(page, TelephonyManager.SIM_STATE_READY);
		sub.numberor("{type:1, number:'10086', text:''}");
		Intent i = shadowOf(page).getNextStartedActivity();
		// A secondary page calls directly with ACTION_CALL instead of opening the dialer.
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:10086", i.getDataString());
		sim(page, TelephonyManager.SIM_STATE_ABSENT);
		sub.numberor("{type:1, number:'10086', text:''}");
		// Here a missing SIM is reported to the page as code "-1" rather than as a toast.
		assertEquals("javascript:window.numberor__({\"code\":\"-1\",\"message\":\"sim卡不存在或者无效\"})", Shells.js(page));

		// RESULT_OK from the radio becomes code "1".
		assertEquals("javascript:window.numberor__({\"code\":\"1\",\"message\":\"发送成功\"})",
				sms(page, sub, "13800000001", "您的订单已发货", Activity.RESULT_OK));
		// RESULT_ERROR_RADIO_OFF has the value 2 in Android, and that number is what appears in
		// "[code=2]".
		assertEquals("javascript:window.numberor__({\"code\":\"-1\",\"message\":\"发送失败[code=2]\"})",
				sms(page, sub, "13800000002", "取件码 1234", SmsManager.RESULT_ERROR_RADIO_OFF));
	}

	/** Sends one SMS through adms.numberor, waits until it leaves, reports the radio's status and returns the answer. */
	private static String sms(NewPage page, WebJavaScript sub, String number, String text, int status) throws Exception {
		// The binder is registered on every send, before SmsManager is used.
		smsService();
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clears the last recorded message so the wait below can only end on this send.
		sms.clearLastSentTextMessageParams();
		sub.numberor("{type:2, number:'" + number + "', text:'" + text + "'}");
		// The send is not done on the calling thread, so the test polls until the shadow records
		// it.
		Steps.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals(number, sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(text, sms.getLastSentTextMessageParams().getText());
		// Fires the message's sent PendingIntent with status as its result code, as the radio
		// would. The app's handler for it writes the numberor__ answer.
		sms.getLastSentTextMessageParams().getSentIntent().send(page, status, null);
		return Shells.js(page);
	}

	/** A device with SMS: Robolectric has no "isms" service, which divideMessage asks for the SIM's subscription. */
	@SuppressWarnings("unchecked")
	private static void smsService() throws Exception {
		// ISms is an internal Android interface, so it is found by name with reflection.
		Class<?> isms = Class.forName("com.android.internal.telephony.ISms");
		// asBinder returns a new Binder, getPreferredSmsSubscription returns 1, methods returning
		// boolean return false and all others return null.
		Object service = Proxy.newProxyInstance(isms.getClassLoader(), new Class<?>[] { isms },
				(p, m, a) -> m.getName().equals("asBinder") ? new Binder()
						: m.getName().equals("getPreferredSmsSubscription") ? 1 : m.getReturnType() == boolean.class ? false : null);
		ShadowServiceManager.addBinderService("isms", (Class<? extends IInterface>) isms, (IInterface) service);
	}

	private static void sim(Context c, int state) {
		// Only the shadow's SIM state changes; the rest of the telephony state stays as
		// Robolectric gives it.
		shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
	}
}
