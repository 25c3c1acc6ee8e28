/*
 * Shows image thumbnails in a grid and lets the user toggle each one's selection, reporting the
 * running count through a TextCallback. getView builds a cell with buildImageCell or reuses an old
 * one, finding its child views by fixed ids and caching them in a Holder. It tags the thumbnail
 * view with the item's imagePath, so the BitmapCache callback only sets a bitmap on a view that
 * still shows that path. Each tap updates ImageItem.isSelected, selectTotal and map. When the cap
 * is reached, a tap on an unselected item sends message 0 to the constructor's handler instead.
 */
package com.syrerel.rice.plugins.filemanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid adapter over ImageItem entries that tracks how many are picked through it. A new pick is
 * allowed only while Bimp.drr.size() plus selectTotal is below the page's max (AdmsImageXc.maxSize).
 */
public class ImageGridAdapter extends BaseAdapter {

	final String TAG = getClass().getSimpleName();

	Activity act;
	List<ImageItem> dataList;
	/**
	 * Key and value are both the imagePath of a selected item; it is added on select and removed
	 * on deselect.
	 */
	Map<String, String> map = new HashMap<String, String>();
	BitmapCache cache;
	private Handler mHandler;

	private TextCallback textcallback = null;

	/**
	 * Counts the items selected through this adapter; it changes only in the click listener and is
	 * never recounted from dataList.
	 */
	private int selectTotal = 0;

	public static interface TextCallback {
		public void onListen(int count);
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	/**
	 * Recycled cells get a new tag in getView, so a bitmap that arrives for an older path fails
	 * the tag comparison and is dropped with a log. params[0] is read as the path string.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "callback, bmp not match");
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		this.dataList = list;
		cache = new BitmapCache();
		this.mHandler = mHandler;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (dataList != null) {
			count = dataList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Used only with findViewById inside one cell from buildImageCell, so they need to be unique
	 * only within that cell.
	 */
	int ID_IMAGE = 1001;
	int ID_IMAGE_SELECTED = 1002;
	int ID_TEXT = 1003;

	View buildImageCell(ViewGroup parent){
		RelativeLayout ret = new RelativeLayout(act);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.FILL_PARENT,
			AbsListView.LayoutParams.FILL_PARENT);
		ret.setLayoutParams(lp);
		ret.setGravity(Gravity.CENTER);

		ImageView img = new ImageView(act);
		img.setId(ID_IMAGE);

		// A wide parent is replaced by a quarter of the screen. For example, with SCREEN_WIDTH
		// 1080 a parent of 480 exceeds 360, so the width becomes 270. Height equals width, giving
		// square thumbnails.
		int width  = parent.getWidth();
		if(width > AdmsApp.SCREEN_WIDTH/3){
			width= AdmsApp.SCREEN_WIDTH/4;
		}
		int height = width;
		Gallery.LayoutParams lp2 = new Gallery.LayoutParams(width , height);
		img.setLayoutParams(lp2);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);

		ret.addView(img);

		ImageView img_selected = new ImageView(act);
		img_selected.setId(ID_IMAGE_SELECTED);
		// Integer sizes are pixels, so the marker is 26 by 26 pixels at any density.
		img_selected.setLayoutParams(new Gallery.LayoutParams(26,26));
		ret.addView(img_selected);

		// Overlays the cell at image height; its background draws the selected highlight or is
		// cleared to transparent.
		TextView tv = new TextView(act);
		tv.setHeight(height);
		tv.setId(ID_TEXT);
		tv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		ret.addView(tv);

		return ret;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A null convertView means a new cell; otherwise the Holder stored in its tag is reused.
		if (convertView == null) {
			holder = new Holder();
			convertView = buildImageCell(parent);
			holder.iv = (ImageView) convertView.findViewById(ID_IMAGE);
			holder.selected = (ImageView) convertView.findViewById(ID_IMAGE_SELECTED);
			holder.text = (TextView) convertView.findViewById(ID_TEXT);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		final ImageItem item = dataList.get(position);

		// The tag must be set before displayBmp, because the callback compares it with the loaded
		// path.
		holder.iv.setTag(item.imagePath);
		cache.displayBmp(holder.iv, item.thumbnailPath, item.imagePath, callback);
		// The state is reapplied on every bind because a reused cell still shows its previous
		// item's look.
		if (item.isSelected) {
			holder.selected.setImageResource(R.drawable.icon_data_select);
			holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
		} else {
			holder.selected.setImageResource(R.drawable.img_bg);
			holder.text.setBackgroundColor(0x00000000);
		}
		// The anonymous listener needs a final reference to this cell's views.
		final Holder holder1 = holder;
		holder.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String path = dataList.get(position).imagePath;
				// at most maxSize images in total (already picked plus selected here)
				if ((Bimp.drr.size() + selectTotal) < AdmsImageXc.maxSize) {

					// Below the cap, a tap toggles either way. For example, with maxSize 9, drr
					// size 5 and selectTotal 3, the sum 8 is below 9, so a select raises
					// selectTotal to 4. The next tap on an unselected item then meets 9 and goes
					// to the handler.
					item.isSelected = !item.isSelected;
					if (item.isSelected) {
						holder1.selected.setImageResource(R.drawable.icon_data_select);
						holder1.text.setBackgroundResource(R.drawable.bgd_relatly_line);
						selectTotal++;
						if (textcallback != null)
							textcallback.onListen(selectTotal);
						map.put(path, path);
					} else if (!item.isSelected) {
						holder1.selected.setImageResource(R.drawable.img_bg);
						holder1.text.setBackgroundColor(0x00000000);
						selectTotal--;
						if (textcallback != null)
							textcallback.onListen(selectTotal);
						map.remove(path);
					}
				}else if ((Bimp.drr.size() + selectTotal) >= AdmsImageXc.maxSize) {
					// At or above the cap, a tap may only deselect, which frees one slot.
					if (item.isSelected == true) {
						item.isSelected = !item.isSelected;
						holder1.selected.setImageResource(R.drawable.img_bg);
						holder1.text.setBackgroundColor(0x00000000);
						selectTotal--;
						if (textcallback != null)
							textcallback.onListen(selectTotal);
						map.remove(path);
					} else {
						// Tells the handler that the limit blocked this pick; the message what is
						// 0.
						Message message = Message.obtain(mHandler, 0);
						message.sendToTarget();
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * Caches a cell's child views so rebinding skips findViewById.
	 */
	class Holder {
		private ImageView iv;
		private ImageView selected;
		private TextView text;
	}
}
