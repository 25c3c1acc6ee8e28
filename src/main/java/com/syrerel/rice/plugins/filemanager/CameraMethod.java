/*
 * Takes a photo with the system camera and saves a scaled copy and a thumbnail into the camera
 * folder. onCreate sets the defaults (camera folder, a timestamp file name, an 800x600 cap),
 * creates the folder and launches the camera on a new MediaStore row. onActivityResult resolves
 * that row to its file and id, scales the image into the folder and copies the system thumbnail or
 * draws one, then deletes the originals. callBack then sends the file's size and name as a
 * JavaScript call to the main Explorer, or to the web view when there is none, and finishes. Video
 * and sound results share one branch that copies the recording and writes a fixed audio icon.
 */
package com.syrerel.rice.plugins.filemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.webkit.Webs;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class CameraMethod extends Activity {

	/**
	 * These request codes are passed to startActivityForResult and pick the branch taken in
	 * onActivityResult.
	 */
	public static final int RESULT_CAMERA = 1;
	public static final int RESULT_VIDEO = 2;
	public static final int RESULT_SOUND = 3;
	public static final String OPTION = "admsVideo.option";
	/**
	 * This base name is shared by the saved file and its "_"-prefixed icon.
	 */
	private String mName = "";
	private String mPath = "";
	private String mExt = "";
	private String mIcon = "";
	private String mMessage = "";
	/**
	 * mDir keeps the target folder, because mPath is later overwritten with the full file path.
	 */
	private String mDir = "";
	private int mX = 0;
	private int mY = 0;
	private int mAction = 0;
	/**
	 * mSize is reported as fileSize.
	 */
	private Long mSize = 0l;
	private AdmsApp app = null;
	private JSONObject mResult = new JSONObject();
	private String callUnique = null;
	/**
	 * The row is created before launch because the camera result is read back through this URI,
	 * not through the returned intent.
	 */
	private Uri imageUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (AdmsApp) this.getApplication();
		try {
			// initsys must run first, because the capture row is titled with mName and the folder
			// must exist before files are copied into it.
			initsys();
			cameraMethod();
		} catch (Exception e) {
			e.printStackTrace();
			mMessage = e.getMessage();
			// callBack also finishes the activity, so a setup failure closes this screen at once.
			this.callBack("-1");
		}
	}

	@SuppressWarnings("deprecation")
	private void initsys() throws Exception {
		try {
			mAction = 0;
			mPath = Apath.getCameraor();
			mName = "";
			mX = 800;
			mY = 600;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("读取参数错误");
		}
		mDir = mPath;
		// mName was set empty just above, so the timestamp branch is the one taken.
		if (mName.equals("")) {
			mName = IncUtil.format("yyyyMMddHHmmss");
		} else {
			mName = IncUtil.unique(mName);
		}
		createDir(mDir);
	}

	@SuppressWarnings("deprecation")
	private void callBack(String code) {
		try {
			mResult.put("fileSize", mSize);
			mResult.put("fileName", mName + "." + mExt);

		} catch (Exception e) {
			e.printStackTrace();
		}
		AdmsLog.d("mResult.toString():::"+mResult.toString());
		String jsBack = "window.__cb_sbxs_tpxz(["+mResult.toString()+"])";
		if(SacApp.mApp.mExplorer!=null){
			SacApp.mApp.mExplorer.sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		}else{
			SacApp.mApp.weba.sendMessage(Webs.JS_CALL, jsBack);
			}
		
		finish();

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture finishes without calling callBack, so no script is sent.
		if (resultCode == RESULT_CANCELED) {

			finish();

		} else {

			String strId = "-1";
			Cursor cursor = null;
			String origPath = "";
			Uri originalUri = null;
			// A camera result is looked up through the pre-inserted row; other results use the
			// intent's data URI.
			if (RESULT_CAMERA == requestCode) {
				originalUri = imageUri;
			} else if (data != null && data.getData() != null) {
				originalUri = data.getData();
			}
			if (originalUri != null) {
				try {
					ContentResolver cr = this.getContentResolver();
					cursor = cr.query(originalUri, null, null, null, null);

					// Only the first row is read. If no row is found, strId stays "-1" and
					// origPath stays empty.
					if (cursor != null && cursor.moveToNext()) {
						strId = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
						String disName = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
						origPath = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						cursor.close();

					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
			switch (requestCode) {
			case RESULT_CAMERA:

				// The -2 sent after a failed launch skips processing but still reports code 1.
				if (resultCode == RESULT_OK) {
					// initsys sets these to 800 and 600, so the resize branch is the one taken.
					if (mX > 0 && mY > 0) {
						
						this.resizeImage(origPath);
					} else {
						// 拷贝 文件
						mExt = IncUtil.getExt(origPath);
						mPath = mDir + mName + "." + mExt;
						IncUtil.copyFile(origPath, mPath);
					}

					// mPath now names the resized file, because resizeImage sets it before
					// writing.
					mSize = new File(mPath).length();

					// path of the system thumbnail, empty if none exists
					String thumbPath = "";
					// The system thumbnail is looked up by the image id found above.
					cursor = this
							.getContentResolver()
							.query(
									MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
									null,
									MediaStore.Images.Thumbnails.IMAGE_ID
											+ "=?",
									new String[] { strId }, null);

					if (cursor != null && cursor.moveToFirst()) {
						int indx = cursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						String path = cursor.getString(indx);
						cursor.close();
						String _ext = IncUtil.getExt(path);
						// The copied icon keeps the thumbnail's own extension.
						mIcon = "_" + mName + "." + _ext;
						AdmsLog.d("copytoIcon:" + (mDir + mIcon));
						IncUtil.copyFile(path, mDir + mIcon);
						thumbPath = path;
					}
					// The originals are deleted only after the copies are made; delFile skips an
					// empty path, so a missing thumbnail changes nothing.
					delFile(origPath);
					delFile(thumbPath);

		
					// With no system thumbnail, a PNG icon is drawn from the resized file instead.
					if (thumbPath.equals("")) {
						this.createImageThumbnail(mPath);
				
					}
				}

				break;
			case RESULT_VIDEO:
			case RESULT_SOUND:
				// A recording is copied only when the result came with data and its file path was
				// resolved.
				if (resultCode == RESULT_OK && data != null && !origPath.equals("")) {
					mIcon = "_" + mName + ".png";
					this.createAudioThumbnail(mDir + mIcon);
					mExt = IncUtil.getExt(origPath);

					mPath = mDir + mName + "." + mExt;

					IncUtil.copyFile(origPath, mPath);

					mSize = new File(mPath).length();
					delFile(origPath);
				}
				break;
			}
			// Every result that is not a cancel reaches this call, including the -2 sent after a
			// failed launch.
			callBack("1");

		}
	}

	private void resizeImage(String oldPath) {
		try {
			Bitmap BitmapOrg = BitmapFactory.decodeFile(oldPath);
			int width = BitmapOrg.getWidth();
			int height = BitmapOrg.getHeight();
			// Each side is clamped to its own cap and never enlarged, and the smaller of the two
			// scales applies to both axes: 3264x2448 becomes 800x600, 1200x1600 becomes 450x600.
			int newWidth = mX > width ? width : mX;
			int newHeight = mY > height ? height : mY;
			float scaleWidth = ((float) (newWidth)) / width;
			float scaleHeight = ((float) (newHeight)) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));

			Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
					height, matrix, true);
			// A lower-cased "png" extension keeps PNG; any other extension is written as JPEG at
			// quality 90 but keeps its extension, so "a.JPG" is saved as "<name>.jpg".
			mExt = IncUtil.getExt(oldPath.toLowerCase());
			Bitmap.CompressFormat f = mExt.equals("png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG;
			mPath = mDir + mName + "." + mExt;
			FileOutputStream fos = new FileOutputStream(mPath);
			if (resizedBitmap != null) {
				resizedBitmap.compress(f, 90, fos);
				fos.flush();
				resizedBitmap.recycle();

			}
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createImageThumbnail(String filePath) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// With inJustDecodeBounds set, only the size is read and the decoder returns null, so
			// a non-null result ends the method.
			opts.inJustDecodeBounds = true;

			Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);

			if (bitmap != null)
				return;

			int realHeight = opts.outHeight;

			int realWidth = opts.outWidth;

			// The longer side is divided by 96: an 800x600 image gives a sample size of 8, which
			// decodes to about 100x75.
			int scale = (realHeight > realWidth ? realHeight : realWidth) / 96;

			// Images whose longer side is under 96 give 0, which is raised to 1 so that they
			// decode at full size.
			scale = scale <= 0 ? 1 : scale;

			opts.inSampleSize = scale;

			opts.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeFile(filePath, opts);

			mIcon = "_" + mName + ".png";
			FileOutputStream fos = new FileOutputStream(mDir + mIcon);

			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				bitmap.recycle();
			}
			fos.close();

		} catch (Exception e) {
			AdmsLog.e("", e);
			e.printStackTrace();
		}

	}

	/**
	 * Video and sound both use the bundled audio image as their PNG icon.
	 */
	private void createAudioThumbnail(String outPath) {
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.audio);
			FileOutputStream fos = new FileOutputStream(outPath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void delFile(String _path) {
		try {
			// An empty path is skipped.
			if (!_path.equals("")) {
				File f = new File(_path);
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createDir(String path) {
		Apath.createDir(path);
	}

	/**
	 * The MediaStore row is titled with mName and given as the camera's output, so the photo lands
	 * in a file the content resolver can find again.
	 */
	private void cameraMethod() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, mName);
			values.put(MediaStore.Images.Media.DESCRIPTION,
					"Adms image capture by camera");

			imageUri = this.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			this.startActivityForResult(intent, RESULT_CAMERA);
		} catch (Exception e) {
			// Any exception from the insert or the launch is routed into onActivityResult with
			// result code -2 and no data.
			this.onActivityResult(RESULT_CAMERA, -2, null);
		}
	}

	/**
	 * The result is handled by the shared video and sound branch of onActivityResult.
	 */
	private void videoMethod() {
		Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
		this.startActivityForResult(intent, RESULT_VIDEO);
	}

	private void soundRecorderMethod() {
		Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
		this.startActivityForResult(intent, RESULT_SOUND);
	}

	@Override
	public void onDestroy() {
		// Unregisters callUnique from the app's object registry before teardown.
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();

	}

}
