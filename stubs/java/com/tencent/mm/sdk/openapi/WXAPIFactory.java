package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory and the IWXAPI it makes. Pay and share go through
 * another app, which is not here, so sendReq answers at once with errCode -2 (cancelled: nothing
 * paid, nothing sent) unless a test has called answerForTest. The answer comes back as from that
 * app: an intent to the caller's <package>.wxapi.WXPayEntryActivity (pay) or .WXEntryActivity
 * (other requests), flagged single-top so the open entry activity gets it in onNewIntent, where
 * handleIntent hands it to IWXAPIEventHandler.onResp.
 */
public class WXAPIFactory {

	private static final String APPID = "wxstub.appid";
	private static final String TYPE = "wxstub.type";
	private static final String ERRCODE = "wxstub.errcode";
	private static final String ERRSTR = "wxstub.errstr";

	private static int sErrCode = -2;
	private static String sErrStr = "服务不可用";

	/**
	 * This stub has only the two-argument createWXAPI, while the SDK also offers one that takes a
	 * checkSignature flag.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context, appId);
	}

	/** Tests only: the answer later requests get, e.g. (0, "") for paid. */
	public static void answerForTest(int errCode, String errStr) {
		sErrCode = errCode;
		sErrStr = errStr;
	}

	private static class Api implements IWXAPI {
		private Context mCtx;
		private String mAppId;
		private boolean mRegistered = false;

		Api(Context context, String appId) {
			mCtx = context;
			mAppId = appId;
		}

		/**
		 * This stub always succeeds and keeps appId, whereas the SDK's registerApp returns false
		 * when WeChat is not installed.
		 */
		public boolean registerApp(String appId) {
			mAppId = appId;
			mRegistered = true;
			return true;
		}

		public void unregisterApp() {
			mRegistered = false;
		}

		// 不是本应用的应答时返回 false
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (!mRegistered || intent == null || !mAppId.equals(intent.getStringExtra(APPID)))
				return false;
			final int type = intent.getIntExtra(TYPE, 0);
			BaseResp resp = new BaseResp() {
				@Override
				public int getType() {
					return type;
				}
			};
			resp.errCode = intent.getIntExtra(ERRCODE, -1);
			resp.errStr = intent.getStringExtra(ERRSTR);
			handler.onResp(resp);
			return true;
		}

		// 未注册或应答送不到入口 Activity 时返回 false
		public boolean sendReq(BaseReq req) {
			if (!mRegistered)
				return false;
			boolean pay = req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX;
			Intent intent = new Intent().setClassName(mCtx,
					mCtx.getPackageName() + ".wxapi." + (pay ? "WXPayEntryActivity" : "WXEntryActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(APPID, mAppId).putExtra(TYPE, req.getType()).putExtra(ERRCODE, sErrCode)
					.putExtra(ERRSTR, sErrStr);
			try {
				mCtx.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				return false;
			}
			return true;
		}
	}
}
