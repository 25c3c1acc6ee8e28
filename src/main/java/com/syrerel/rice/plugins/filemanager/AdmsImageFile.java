/*
 * Shows the device's image folders in a list and hands the chosen folder's images to the
 * AdmsImageXc grid. onCreate initialises the shared AlbumHelper, reads its bucket list, then
 * builds the list view over that data, in that order. A tap forwards the folder's image list and
 * the caller's "call.unique" token, then closes this screen; the back button and the hardware back
 * key only close it.
 */
package com.syrerel.rice.plugins.filemanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.syrerel.rice.R;
import com.syrerel.rice.comm.BaseActivity;

import java.io.Serializable;
import java.util.List;

/**
 * 这个是显示 哪些 文件夹下面有图片
 */
public class AdmsImageFile extends BaseActivity {
	ListView gridView;
	ImagelistAdapter adapter;
	AlbumHelper helper;
	List<ImageBucket> dataList;
	public static Bitmap bimap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_bucket);
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext()); // 初始化
		// initData must run before initView, because the adapter is built from dataList, and the
		// helper must be initialised before its bucket list is read.
		initData();
		initView();

	}

	private void initData() {
		dataList = helper.getImagesBucketList(false);
		// The field is static, so the decoded bitmap outlives this activity and is replaced each
		// time the screen is created.
		bimap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_addpic_unfocused);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	private void initView() {
		gridView = (ListView) findViewById(R.id.gridview);
		adapter = new ImagelistAdapter(AdmsImageFile.this, dataList);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AdmsImageFile.this,
						AdmsImageXc.class);
				// The cast means each bucket's imageList must be Serializable; it is sent under
				// the same key AdmsImageXc reads.
				intent.putExtra(EXTRA_IMAGE_LIST,
						(Serializable) dataList.get(position).imageList);
				// The token is passed along so that the grid screen can deliver its result to the
				// caller that opened this flow.
				intent.putExtra("call.unique", getIntent().getStringExtra("call.unique"));
				startActivity(intent);
				finish();
			}

		});
		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public static final String EXTRA_IMAGE_LIST = "imagelist";

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Back is consumed here and only closes the screen.
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCoder, event);
	}
}
