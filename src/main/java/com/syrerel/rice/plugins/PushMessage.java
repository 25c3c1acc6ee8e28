/*
 * Keeps number badges on the toolbar buttons of the Explorer screen in step with unread push and
 * chat counts, and plays a notification sound for incoming pushes. updatePushBadge and
 * updateChatBadge read the counts from Config. The call… methods hand work to SacApp.appHandler by
 * method name. setBadges lets a page set any of the four badges directly from JSON.
 */
package com.syrerel.rice.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.syrerel.im.BadgeView;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;

import org.json.JSONObject;

/**
 * 推送插件
 */
public class PushMessage {

	private Context ctx = null;
	private MediaPlayer mP = null;
	private Explorer exp = null;
	private ImageButton mImage = null;
	private ImageView mImage2 = null;
	private BadgeView mPushBadgeView = null;
	private BadgeView mChatBadgeView = null;
	public boolean badgePushEnabled = true;
	public boolean badgeChatEnabled = true;

	// 收到未读聊天数变化广播时刷新聊天角标
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = "im-user-unread-count";
			String action = intent.getAction();
			if (actionName.equals(action)) {
				updateChatBadge();
			}
		}
	};

	public PushMessage(Context context) {
		ctx = context;
		// The context must be an Explorer; any other type fails this cast.
		exp = (Explorer) ctx;
		mImage = (ImageButton) exp.findViewById(R.id.tool_item_message);
		mPushBadgeView = new BadgeView(context, mImage);
		mPushBadgeView.setText("");
		mPushBadgeView.setTextColor(Color.WHITE);
		mPushBadgeView.setTextSize(12);
		mPushBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mImage2 = (ImageView) exp.findViewById(R.id.jstx);

		mChatBadgeView = new BadgeView(context, mImage2);
		mChatBadgeView.setText("");
		mChatBadgeView.setTextColor(Color.WHITE);
		mChatBadgeView.setTextSize(12);
		mChatBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

		btn4 = (ImageButton) exp.findViewById(R.id.tool_item_back);
		mBadgeView4 = new BadgeView(context, btn4);
		mBadgeView4.setText("");
		mBadgeView4.setTextColor(Color.WHITE);
		mBadgeView4.setTextSize(12);
		mBadgeView4.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		// The back and settings badges start hidden, and only setBadges shows them.
		mBadgeView4.hide(true);

		btn5 = (ImageButton) exp.findViewById(R.id.tool_item_set);
		mBadgeView5 = new BadgeView(context, btn5);
		mBadgeView5.setText("");
		mBadgeView5.setTextColor(Color.WHITE);
		mBadgeView5.setTextSize(12);
		mBadgeView5.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mBadgeView5.hide(true);

	}

	public void updateChatBadge() {
		if (badgeChatEnabled) {
			// Zero or a missing key hides the badge. Any positive count is shown as it is, with no
			// 99+ cap, unlike setBadges.
			int msg = Config.getInt("im-user-unread-count-data", 0);
			if (msg > 0) {
				mChatBadgeView.setText(msg + "");
				mChatBadgeView.hide(true);
				mChatBadgeView.show(true);
			} else {
				mChatBadgeView.hide(true);
			}
		}
	}

	public void updatePushBadge() {
		if (badgePushEnabled) {
			int msg = Config.getInt("push.badge", 0);
			AdmsLog.e("" + msg);
			if (msg > 0) {
				mPushBadgeView.setText(msg + "");
				mPushBadgeView.hide(true);
				mPushBadgeView.show(true);
			} else {
				mPushBadgeView.hide(true);
			}
		}
	}

	public void callUpdateChatBadge() {
		// The method is looked up by this name string, so renaming updateChatBadge,
		// updatePushBadge or playNotifyVoice breaks these calls.
		SacApp.appHandler.callMethod(this, "updateChatBadge");
	}

	public void onMqttMessage() {
		SacApp.appHandler.callMethod(this, "updatePushBadge");
	}

	public void callPlayNotifyVoice() {
		SacApp.appHandler.callMethod(this, "playNotifyVoice");
	}

	public void playNotifyVoice() {
		MediaPlayer();
	}

	/**
	 * The info text is ignored. Any push just swaps the message icon and may play the sound.
	 */
	public void accept(String info) {
		start();
	}

	private void start() {
		mImage.setBackgroundResource(R.drawable.messagebage);
		// The sound plays when pushstyle is "1" or unset, since "1" is the default.
		if (Config.getString("pushstyle", "1").equals("1")) {
			callPlayNotifyVoice();
		}
	}

	/**
	 * 播放通知提示音
	 */
	private synchronized void MediaPlayer() {
		SacApp.mApp.playSound("1");
	}

	ImageButton btn4 = null;

	BadgeView mBadgeView4 = null;

	ImageButton btn5 = null;

	BadgeView mBadgeView5 = null;

	/**
	 * Expects JSON such as {"index":2,"badge":120}. Index 1 to 4 selects the push, chat, back or
	 * settings badge, so this example shows "99+" on the chat badge. An out-of-range index is
	 * ignored, and a parse error or missing key is swallowed silently.
	 */
	public void setBadges(Object strJson) {
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int ind = json.getInt("index");
			int bad = json.getInt("badge");
			if (ind >= 1 && ind <= 4) {
				BadgeView bv = mPushBadgeView;
				if (ind == 1) {
					bv = mPushBadgeView;
				} else if (ind == 2) {
					bv = mChatBadgeView;
				} else if (ind == 3) {
					bv = mBadgeView4;
				} else if (ind == 4) {
					bv = mBadgeView5;
				}
				// A count below 1 clears and hides the badge, but only if it is on screen.
				if (bad < 1) {
					if (bv.isShown()) {
						bv.setText("");
						bv.hide(true);
					}
				} else {
					bv.setText(bad > 99 ? "99+" : bad + "");
					bv.hide(true);
					bv.show(true);
				}
			}
		} catch (Exception e) {
		}
	}

}
