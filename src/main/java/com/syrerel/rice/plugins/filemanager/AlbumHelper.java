/*
 * Keeps a single shared instance that reads the device's image thumbnails and images through a
 * ContentResolver and groups the images into buckets by bucket id. init must run first to set the
 * resolver; it also marks the data stale, so the next getImagesBucketList call queries the
 * MediaStore again. Both getters return the same ImageItem objects on every call and clear their
 * selection flags first.
 */
package com.syrerel.rice.plugins.filemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the MediaStore images (again after each init) and groups them by bucket (album folder).
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	private ContentResolver cr;
	// image id -> thumbnail path
	private HashMap<String, String> thumbnailList = new HashMap<String, String>();
	// bucket id -> bucket
	private LinkedHashMap<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();
	/**
	 * False after init until a build has run; getImagesBucketList reads it to decide whether to
	 * query.
	 */
	private boolean hasBuildImagesBucketList = false;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		cr = context.getContentResolver();
		hasBuildImagesBucketList = false;
	}

	private void buildImagesBucketList() {
		thumbnailList.clear();
		bucketList.clear();
		// Thumbnails are read first so each image below can look up its thumbnail path by image
		// id; an image with no thumbnail gets null.
		Cursor cur = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, new String[] {
				Thumbnails.IMAGE_ID, Thumbnails.DATA }, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				thumbnailList.put(cur.getString(0), cur.getString(1));
			}
			cur.close();
		}
		cur = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID,
				Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA }, null,
				null, Media.DATE_MODIFIED + " DESC");
		if (cur != null) {
			while (cur.moveToNext()) {
				String id = cur.getString(0);
				ImageBucket bucket = bucketList.get(cur.getString(1));
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(2);
					// ArrayList, as AdmsImageFile passes it on as a Serializable
					bucket.imageList = new ArrayList<ImageItem>();
					bucketList.put(cur.getString(1), bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = id;
				item.imagePath = cur.getString(3);
				item.thumbnailPath = thumbnailList.get(id);
				bucket.imageList.add(item);
				// count grows with imageList, so it always equals the number of images in the
				// bucket.
				bucket.count++;
			}
			cur.close();
		}
		hasBuildImagesBucketList = true;
	}

	/**
	 * The album folders, none of their images selected; read again when refresh is true or
	 * nothing was read yet.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		for (ImageBucket bucket : bucketList.values()) {
			// the grid flips isSelected in place; a new grid starts unselected
			for (ImageItem item : bucket.imageList) {
				item.isSelected = false;
			}
		}
		// A new list over the same bucket objects, so changing the list leaves the stored buckets
		// alone but changing a bucket does not.
		return new ArrayList<ImageBucket>(bucketList.values());
	}

	/**
	 * All images of all folders in one list, none selected.
	 */
	public List<ImageItem> getImagesBucketLists(boolean refresh) {
		List<ImageItem> list = new ArrayList<ImageItem>();
		// Images come out bucket by bucket, newest first within each bucket.
		for (ImageBucket bucket : getImagesBucketList(refresh)) {
			list.addAll(bucket.imageList);
		}
		return list;
	}
}
