/*
 * Shows images in a four-column grid, where the user picks up to maxSize of them, then reports the
 * picks as JSON to whichever script caller is waiting. The images come from the intent's image
 * list, or from the helper's full list when no list is given. Confirming appends the chosen paths
 * to the static Bimp.drr list. FilePathimg then decodes and saves each new entry and calls
 * initImg, which builds the JSON, sends it, and calls cheanImage to reset Bimp.drr, Bimp.bmp and
 * Bimp.max and finish. Because that Bimp state is static, it carries over between sessions until
 * cheanImage runs.
 */
package com.syrerel.rice.plugins.filemanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.comm.BaseActivity;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdmsImageXc extends BaseActivity {

	public static final String EXTRA_IMAGE_LIST = "imagelist";
	GridView gridView;
	ImageGridAdapter adapter; // 自定义的适配器
	AlbumHelper helper;
	List<ImageItem> dataList;
	/**
	 * This is static, so a limit set by one caller's opts still applies to later openings that
	 * pass no opts.
	 */
	public static int maxSize = 8;
	Button bt;
	public static int newWith = 0;
	public static int newHeight = 0;

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(this.loadContentLayout());
		try {
			String opts = getIntent().getStringExtra("opts");
			JSONObject op;
			// getInt throws when a key is missing, so "max", "x" and "y" are all needed. With
			// {"max":3}, maxSize becomes 3, the exception for "x" is caught, and the size fields
			// keep their earlier values.
			if (opts != null) {
				op = new JSONObject(opts);
				maxSize = op.getInt("max");
				newWith = op.getInt("x");
				newHeight = op.getInt("y");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		AdmsLog.e("onCreate");
		this.mTitle.setText("相册");
		this.mRightButton.setText("确定");
		this.mLeftButton.setText("返回");

		this.mLeftButton.setVisibility(View.VISIBLE);
		this.mRightButton.setVisibility(View.VISIBLE);
		// The grid is built in code and placed in the client area that BaseActivity provides.
		gridView = new GridView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(4, 4, 4, 4);
		gridView.setLayoutParams(lp);
		gridView.setNumColumns(4);
		gridView.setHorizontalSpacing(4);
		gridView.setVerticalSpacing(4);
		gridView.setScrollContainer(true);
		gridView.setBackgroundColor(0xFF000000);
		// A transparent selector means a tapped cell shows no highlight.
		gridView.setSelector(new ColorDrawable(0));
		this.mClientArea.addView(gridView);

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		Serializable obj = getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);
		// With no image list extra, the helper's full image list is shown instead of one folder's
		// images.
		if (obj == null) {
			dataList = helper.getImagesBucketLists(false);
		} else {
			dataList = (List<ImageItem>) obj;
		}
		// The handler goes to the adapter; a message with what 0 shows the limit toast.
		adapter = new ImageGridAdapter(AdmsImageXc.this, dataList, mHandler);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A tap only redraws the grid; the selection itself is read from adapter.map when
				// the user confirms.
				adapter.notifyDataSetChanged();

			}

		});
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(AdmsImageXc.this, "最多选择" + maxSize + "张图片", 400)
						.show();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void cbLeftButtonClicked() {
		Intent intent = new Intent();
		intent.setClass(AdmsImageXc.this, AdmsImageFile.class);
		intent.putExtra("call.unique", getIntent().getStringExtra("call.unique"));
		startActivity(intent);
		finish();
	}

	@Override
	protected void cbRightButtonClicked() {
		ArrayList<String> list = new ArrayList<String>();
		// The map's values are the selected paths, taken in the map's iteration order.
		Collection<String> c = this.adapter.map.values();
		Iterator<String> it = c.iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}
		// When Bimp.act_bool is set, result code 10 is recorded for the starting activity, and the
		// flag is cleared so this happens once.
		if (Bimp.act_bool) {
			Intent intent = new Intent(this, SacBrowser.class);

			setResult(10, intent);

			Bimp.act_bool = false;
		}
		// Paths are appended only while drr holds fewer than maxSize. With maxSize 8, three paths
		// already in drr and seven selected, only the first five are added.
		for (int i = 0; i < list.size(); i++) {
			if (Bimp.drr.size() < maxSize) {
				Bimp.drr.add(list.get(i));
			}
		}
		FilePathimg();
	}

	public void FilePathimg() {

		// Bimp.max counts entries already processed, so only entries added since the last pass are
		// decoded and saved; one that cannot be read is dropped from the selection.
		while (Bimp.max != Bimp.drr.size()) {
			try {
				String path = Bimp.drr.get(Bimp.max);
				AdmsLog.d(path);

				Bitmap bm = Bimp.revitionImageSize(path);
				Bimp.bmp.add(bm);
				// This is the file name without its folder or extension: "/a/b/IMG_1.png" gives
				// "IMG_1", which is the name saveBitmap stores under.
				String newStr = path.substring(path.lastIndexOf("/") + 1,
						path.lastIndexOf("."));

				FileImgUtils.saveBitmap(bm, newStr);

				Bimp.max += 1;
			} catch (IOException e) {

				e.printStackTrace();
				// Bimp.max is not advanced here, so the next pass reads the entry that has moved
				// into this index.
				Bimp.drr.remove(Bimp.max); // 读不出的图片不再回报
			}
		}
		initImg();
	}

	public void initImg() {
		// When the selection is empty, nothing is sent, nothing is reset and the screen stays
		// open.
		if (Bimp.drr.size() >= 1) {
			JSONArray arry = new JSONArray();

			JSONObject json = new JSONObject();
			AdmsLog.d("arry.length();:::" + arry.length());
			try {
				for (int i = 0; i < Bimp.drr.size(); i++) {
					JSONObject fileJson = new JSONObject();
					String path = Bimp.drr.get(i);
					AdmsLog.d("path:::" + path);
					// For "/a/IMG_1.png", name becomes "IMG_1.jpg", path becomes the camera folder
					// plus "IMG_1.jpg" and icon becomes "_IMG_1.jpg". ext is "jpg" whatever the
					// source extension is.
					fileJson.put(
							"name",
							path.substring(path.lastIndexOf("/") + 1,
									path.lastIndexOf("."))
									.concat(".jpg"));
					File file = new File(path);
					fileJson.put("ext", "jpg");
					fileJson.put("root", "../../../cameraor");
					fileJson.put(
							"path",
							Apath.getCameraor()
									+ path.substring(path.lastIndexOf("/") + 1,
											path.lastIndexOf("."))
									.concat(".jpg"));
					fileJson.put(
							"icon",
							"_"
									+ path.substring(path.lastIndexOf("/") + 1,
											path.lastIndexOf("."))
											.concat(".jpg"));
					// The size is read from the original selected file, not from the saved copy.
					fileJson.put("Size", file.length());
					arry.put(fileJson);
				}
				json.put("file", arry);
				json.put("code", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}

			String callUnique = this.getIntent().getStringExtra("call.unique");
			// A non-empty token names an object registered with the app. The result goes to it as
			// a window.showGallery__ script call, by the channel that matches its type, and the
			// token is then unregistered.
			if (callUnique != null && !callUnique.equals("")) {
				Object object = AdmsApp.mApp.getObject(callUnique);
				if (object instanceof Explorer) {
					((Explorer) object).sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.showGallery__("
							+ json.toString() + ")");
				}
				if (object instanceof WebPageActivity) {
					((WebPageActivity) object).sendMessage(
							Webs.JSCRIPT_CALL, "window.showGallery__("
									+ json.toString() + ")");
				}
				AdmsApp.mApp.removeObject(callUnique);

			} else if (AdmsApp.mApp.mExplorer != null) {
				// no holder: the main shell's xzImage or sbxs_xztp, answered by its initImg
				AdmsApp.mApp.mExplorer.initImg();
			}
			// The shared state is reset only after the result has been sent, since the JSON is
			// built from Bimp.drr.
			cheanImage();
		}

	}

	public void cheanImage() {
		// The lists and the counter are cleared together because FilePathimg relies on Bimp.max
		// never exceeding drr's size.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		return super.onKeyDown(keyCoder, event);
	}

}
