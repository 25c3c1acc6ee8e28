/*
 * Fills one row of the album list from each ImageBucket; each row view is inflated once and kept
 * with its Holder in the view's tag. The first image is loaded through this adapter's BitmapCache.
 * The ImageView's tag is set to that image's path, so the callback can tell whether the row still
 * wants that bitmap.
 */
package com.syrerel.rice.plugins.filemanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.rice.R;

import java.util.List;

/**
 * One row per album folder: its first picture, name and picture count.
 */
public class ImagelistAdapter extends BaseAdapter {
	Activity act;
	List<ImageBucket> dataList;
	BitmapCache cache;

	/**
	 * Applied only while the row still shows the same picture (rows are recycled).
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				// BitmapCache passes the source path here, and getView stores that same path as
				// the view's tag.
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	public ImagelistAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		dataList = list;
		cache = new BitmapCache();
	}

	@Override
	public int getCount() {
		// A null list shows as empty, but getItem and getView still expect a list.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		private ImageView iv;
		private TextView name;
		private TextView count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_bucket, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageBucket item = dataList.get(position);
		holder.name.setText(item.bucketName);
		holder.count.setText("" + item.count);
		if (item.imageList != null && item.imageList.size() > 0) {
			ImageItem first = item.imageList.get(0);
			// Set before the load starts, so a bitmap that arrives late for a bucket this row
			// showed earlier no longer matches.
			holder.iv.setTag(first.imagePath);
			cache.displayBmp(holder.iv, first.thumbnailPath, first.imagePath, callback);
		} else {
			// An empty bucket clears the tag as well, so any load still pending for this row is
			// dropped.
			holder.iv.setTag(null);
			holder.iv.setImageBitmap(null);
		}
		return convertView;
	}
}
