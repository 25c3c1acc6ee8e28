/*
 * Shows one user's profile (name, signature and photo) for the id passed as the "Userid" extra. It
 * reads the local record first, then refreshes it from a server query each time the activity
 * resumes. The server reply updates mU and sends message 0 to handle, whose init call fills the
 * views. For the logged-in user's own profile (or an empty id), tapping the add image offers
 * camera or gallery. The chosen image goes through ImageCut, is saved as the user's photo and
 * uploaded, and a finished upload sends message 0 again. filepath is set by the add-image click
 * before the camera reads it through getFile.
 */
package com.syrerel.im.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.im.ImDesk;
import com.syrerel.im.ImHandUrl;
import com.syrerel.im.ImManager;
import com.syrerel.im.ImProvider;
import com.syrerel.im.ImUrltion;
import com.syrerel.im.entry.Users;
import com.syrerel.im.plugins.Imagers;
import com.syrerel.im.plugins.Imback;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Gyxx extends Activity {
	/**
	 * The shown user: read from ImProvider in onCreate, then updated or replaced by cbgrxx, and
	 * read by init, QueryGrxx and sendFile.
	 */
	private Users mU = null;
	/**
	 * Built near the end of onCreate, so it is ready before the add-image listener registered
	 * earlier can show it.
	 */
	AlertDialog.Builder dia = null;
	private String userid = "";
	/**
	 * Set only by the add-image click; used as the camera output file and as the crop input after
	 * request 0.
	 */
	String filepath = "";
	TextView title = null;
	TextView gxqm = null;
	ImageView tximg = null;
	TextView bz = null;
	RelativeLayout regxqm = null;
	/**
	 * Created with the activity, so message 0 runs init on the main thread; cbgrxx and the upload
	 * callback use it instead of touching views directly.
	 */
	public Handler handle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				init();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_gyxx);
		/* 接口取值 */
		userid = getIntent().getStringExtra("Userid");
		AdmsLog.d("userid::" + userid);
		/* 数据库查值 */
		if (mU == null)
			mU = ImProvider.getUser(userid);

		TextView idd = (TextView) findViewById(R.id.idd);

		// The id row is hidden when the profile is the logged-in user's own.
		if (mU.userid.equals(AdmsApp.mApp.getUserId_2())) {
			idd.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.viewtitle)).setText("个人资料");
		ImageView addimg = (ImageView) findViewById(R.id.addimg);

		title = (TextView) findViewById(R.id.title);
		gxqm = (TextView) findViewById(R.id.gxqm);
		regxqm = (RelativeLayout) findViewById(R.id.regxqm);
		bz = (TextView) findViewById(R.id.bz);
		tximg = (ImageView) findViewById(R.id.tximg);
		Button mBack = (Button) findViewById(R.id.viewback);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the own profile, or one with an empty id, gets a photo-change listener; for other
		// users the add image does nothing.
		if (mU.userid.equals("") || mU.userid.equals(AdmsApp.mApp.getUserId_2())) {
			addimg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Photo path is built from the logged-in id, e.g. id 1001 gives <hand
					// dir>/1001/userphoto.jpg, and is reused as the camera output.
					filepath = Apath.getIm("hand") + "/"
							+ AdmsApp.mApp.getUserId_2() + "/userphoto.jpg";

					dia.show();
				}
			});
		}

		dia = new AlertDialog.Builder(this);
		dia.setIcon(R.drawable.icon);
		dia.setTitle("请选择");
		// Item 0 starts the camera (request 0), item 1 the gallery picker (request 1).
		dia.setItems(new String[] { "拍照", "相册选择" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							showCamera();
							break;
						case 1:
							showPhotos();
						default:
							break;
						}
						dialog.dismiss();
					}
				});
		dia.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 页面返回后执行 重新执行查询数据
	 * */
	protected void onPostResume() {
		AdmsLog.d("xxxxxxxxxxxxxxx");
		// Runs after every resume, including returns from the camera, ImageCut and GxqmView, so
		// the profile is refetched each time.
		QueryGrxx();
		super.onPostResume();
	}

	/**
	 * 当页面Pause时
	 * */
	protected void onPause() {
		AdmsLog.d("11111111111111111");
		super.onPause();
	}

	/**
	 * Copies mU into the views and must run on the main thread, which is why callers go through
	 * handle. The photo comes from Imagers.getUserPhoto for mU.userid.
	 */
	public void init() {

		title.setText(mU.name);
		gxqm.setText(mU.sign);
		bz.setText("");
		tximg.setBackgroundDrawable(new BitmapDrawable(Imagers.getUserPhoto(
				mU.userid, getResources())));
		tximg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		// Signature editing is allowed under the same own-profile condition as the photo change;
		// GxqmView receives the whole Users object as "Userid".
		if (mU.userid.equals("") || mU.userid.equals(AdmsApp.mApp.getUserId_2())) {
			regxqm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(Gyxx.this, GxqmView.class);
					i.putExtra("Userid", Gyxx.this.mU);
					startActivity(i);
				}
			});
		}
	}

	/**
	 * 加载数据
	 * */
	public void QueryGrxx() {
		try {
			// An empty id is replaced by the logged-in id, so an empty id means the own profile
			// from here on.
			if (mU.userid.equals("") || mU.userid == null)
				mU.userid = AdmsApp.mApp.getUserId_2();
			JSONObject parent = new JSONObject();
			//参数接口化
			parent.put(ImUrltion.USERID, AdmsApp.mApp.getUserId_2());
			// The request carries the requester under USERID and the profile to fetch under
			// userIdQuery.
			parent.put(ImUrltion.userIdQuery, mU.userid);
			ImUrltion.QueryGrxx(ImUrltion.SingleUserInfoQuery, parent, new Imback() {
				@Override
				public void mError(JSONObject js) {
					// On error only a log line is written and init is not triggered, so the views
					// keep whatever they last showed.
					AdmsLog.e(js == null ? "" : js.toString());
				}
				@Override
				public void mBack(JSONObject js) {
					AdmsLog.d("js.1.." + js.toString());
					cbgrxx(js);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 个人信息查询回调，更新名称和签名后刷新页面
	 * */
	public void cbgrxx(JSONObject j) {
		try {
			// Reads dataset.label as the name and dataset.sign as the signature; a missing key
			// throws JSONException and leaves mU unchanged.
			JSONObject k = j.getJSONObject("dataset");
			String name = k.getString("label");
			String sign = k.getString("sign");
			// With an empty jid a fresh Users is built for the logged-in account, e.g. id 1001 on
			// service svc gives jid 1001@svc; otherwise only name and signature are updated.
			if (mU.jid.equals("") || mU.jid == null) {
				mU = new Users();
				AdmsLog.d("AdmsApp.mApp:" + AdmsApp.mApp);
				AdmsLog.d("ImManager.Im.mConn:" + ImManager.Im.mConn);
				mU.jid = AdmsApp.mApp.getUserId_2() + "@"
						+ ImManager.Im.mConn.getServiceName();
				mU.userid = AdmsApp.mApp.getUserId_2();
				mU.name = name;
				mU.sign = sign;
			}else{
				mU.name = name;
				mU.sign = sign;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent even after a JSONException, so init redraws with the data mU already holds.
		handle.sendEmptyMessage(0);
	}

	/**
	 * --------------------------------拍照div---------------------------------------------
	 * */
	// 显示照相程序
	private void showCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The camera writes the full image to filepath rather than returning a thumbnail, and
		// request 0 later reads that same path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getFile()));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startActivityForResult(intent, 0);
	}

	/**
	 * Wraps filepath as it stands; it stays empty until the add-image click sets it.
	 */
	protected File getFile() {
		return new File(filepath);
	}

	// 选择照片界面
	private void showPhotos() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String fpath = "";
			Intent intent = new Intent(this, ImageCut.class);
			switch (requestCode) {
			// 拍照
			case 0:
				// The camera already wrote to filepath, so that path goes to the crop step.
				fpath = this.filepath;
				intent.putExtra("path", fpath);
				startActivityForResult(intent, 2);
				break;
			// 相册选择
			case 1:
				Uri uri = data.getData();
				// A URI with an authority (a content URI) is resolved through its DATA column to a
				// file path; without one, the URI's own path is used directly.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						// Without a cursor, a row or its DATA column no crop is started and the pick is dropped.
						if (null != cursor) {
							cursor.close();
						}
						return;
					}
					fpath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
				} else {
					fpath = uri.getPath();
				}
				intent.putExtra("path", fpath);
				startActivityForResult(intent, 2);
				break;
			case 2:
				if (data != null) {
					String imagePath = data.getStringExtra("resultPath");
					// The cropped file named by "resultPath" is decoded within the screen bounds
					// ImDesk.PHONE_WIDTH by PHONE_HEIGHT before saving.
					Bitmap tmpBitmap = Imagers.readBitmapAutoSize(getResources(), imagePath, ImDesk.PHONE_WIDTH, ImDesk.PHONE_HEIGHT);
					// Saved under the logged-in id, not mU.userid, then the cropped file itself is
					// uploaded.
					Imagers.saveBitmap(tmpBitmap, AdmsApp.mApp.getUserId_2());
					sendFile(imagePath);
				}
				break;
			}
		}
	}
	
	/**
	 * Uploads the file to the host plus /service/im/avatar.jsp through ImHandUrl.upFile, tagged
	 * with mU.userid. mBack sends message 0 so the photo redraws; errors and exceptions are only
	 * logged.
	 */
	private void sendFile(String fpath) {
		try {
			AdmsLog.d("fpath:" + fpath);
			String host = SacApp.getHost() + "/service/im/avatar.jsp";
			AdmsLog.d("host:::::::::::" + host);
			ImHandUrl.HttpInterface txback = new ImHandUrl.HttpInterface() {
				@Override
				public void mWrite(OutputStream os) {
				}
				@Override
				public void mInfos(String message) {
					AdmsLog.d("message::" + message);
				}
				@Override
				public void mError(String message) {
					AdmsLog.e("message2::" + message);
				}
				@Override
				public void mBack(String result) {
					AdmsLog.d("result::" + result);
					handle.sendEmptyMessage(0);
				}
			};
			ImHandUrl web = new ImHandUrl(Gyxx.this, host, txback);
			web.upFile(fpath, mU.userid);
		} catch (Exception e) {
			AdmsLog.e("上传失败!", e);
		}
	}

	/**
	 * ------------------------------拍照div----------------------------------------
	 * */

	/**
	 * ------------------------方法
	 * start----------------------------------------------------
	 * */
	/* 电话拨号 */
	public void callPhone(String phoneNumber) {
		// Opens the dialer with the number only when the SIM is ready; otherwise nothing happens.
		// ACTION_DIAL shows the number without placing the call.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			Uri telUri = Uri.parse("tel:" + phoneNumber);
			Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
			startActivity(intent);
		}
	}

	/* 状态转换 0离线，1在线，2离开，3正忙，4隐身 */
	public void setZt(String priority, TextView view) {

		// An empty string becomes "0"; text that is not a number makes parseInt throw
		// NumberFormatException. For example "3" shows 正忙, and any value outside 0 to 4 falls to
		// 离线.
		priority = (priority.equals("") || priority == null) ? "0" : priority;
		int i = Integer.parseInt(priority);
		switch (i) {
		case 0:
			view.setText("离线");
			break;
		case 1:
			view.setText("在线");
			break;
		case 2:
			view.setText("离开");
			break;
		case 3:
			view.setText("正忙");
			break;
		case 4:
			view.setText("隐身");
			break;
		default:
			view.setText("离线");
			break;
		}
	}

	/** 监听系统自带后退键点击事件 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and consumes the event; every other key gets the default
		// handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * ------------------------方法
	 * end------------------------------------------------------
	 * */
}
