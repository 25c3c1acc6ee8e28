/*
 * Covers the photo flows end to end under Robolectric native graphics: camera capture through
 * CameraMethod, album browsing with AdmsImageFile and AdmsImageXc, and the Showalbum viewer. The
 * MediaStore is filled either by photo, which adds album pictures with a rising DATE_MODIFIED, or
 * by shoot, which plays the camera app for an ACTION_IMAGE_CAPTURE request. Each page bridge call
 * is then checked through the JSON the page callback receives and the pixel sizes of the files
 * saved into Apath.getCameraor(). The dcim folder and the modified counter are per-test state
 * prepared in mediaStore.
 */
package com.syrerel.rice.plugins.filemanager;

import static com.syrerel.rice.Shells.*;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.JScript;
import com.syrerel.rice.Media;
import com.syrerel.rice.R;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.plugins.intnetphotos.Showalbum;
import com.syrerel.rice.webkit.WebJavaScript;
import com.syrerel.szmfh.AppServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Camera, album and photo viewer, from the page's bridge call to what the page gets back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	/**
	 * Folder under Apath.filePath where the fake camera and the albums write source pictures;
	 * tests check whether these sources are removed or kept.
	 */
	private File dcim;
	/**
	 * Gives each inserted picture a larger DATE_MODIFIED, so the order of insertion is the
	 * newest-first order the album shows.
	 */
	private int modified;

	@Before
	public void mediaStore() {
		// native graphics load on this thread, not first on one of the app's decoding threads (JNI aborts there)
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Media.install();
		dcim = new File(Apath.filePath, "DCIM");
	}

	@After
	public void logOut() {
		AdmsApp.logined = false;
	}

	/**
	 * Decodes only the image header (inJustDecodeBounds) and returns width and height without
	 * loading pixels; a file that cannot be decoded yields -1 for both.
	 */
	private static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	/** A picture in album folder bucket of the MediaStore; the later added, the newer. */
	private String photo(String bucket, String name, int w, int h) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, Media.picture(new File(dcim, bucket), name, w, h).getPath());
		// All pictures of one folder share the bucket's hashCode as BUCKET_ID, which is what
		// groups them into one album folder.
		v.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, ++modified);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return v.getAsString(MediaStore.MediaColumns.DATA);
	}

	/** Acts as the camera app: writes the photo, MediaStore records it (and a thumbnail if thumb). */
	private void shoot(CameraMethod cam, String name, int w, int h, boolean thumb) throws Exception {
		// Takes the capture intent that CameraMethod started; its EXTRA_OUTPUT is the MediaStore
		// row that the camera has to fill in.
		ShadowActivity.IntentForResult capture = shadowOf(cam).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri row = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ContentResolver cr = cam.getContentResolver();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, Media.picture(dcim, name, w, h).getPath());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Points the existing row at the written picture, as a camera app does after taking the
		// photo.
		cr.update(row, v, null, null);
		if (thumb) {
			v = new ContentValues();
			// The thumbnail row is linked to the photo through IMAGE_ID, the id taken from the
			// row's URI.
			v.put(MediaStore.Images.Thumbnails.IMAGE_ID, ContentUris.parseId(row));
			v.put(MediaStore.MediaColumns.DATA, Media.picture(dcim, "t_" + name, 160, 120).getPath());
			cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, v);
		}
		// The result carries no data intent, so CameraMethod must find the photo through the row
		// it handed out.
		shadowOf(cam).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void cameraPhotosAreCappedAt800x600IntoCameraorWithThumbnailsAndCancelAnswersNothing() throws Exception {
		Explorer exp = loggedInExplorer();
		WebView web = exp.browser.getWebView();
		JScript js = bridge(web);
		String dir = Apath.getCameraor();
		// "0" takes a photo with the camera; the album test below passes "1" to browse the albums
		// instead.
		js.sbxs_xztp("0");
		shoot(started(exp, CameraMethod.class), "IMG_1.jpg", 1600, 1200, true);
		JSONObject f = new JSONArray(answer(web, "window.__cb_sbxs_tpxz")).getJSONObject(0);
		String name = f.getString("fileName");
		// 1600x1200 is scaled by 0.5 so that it fits within 800x600.
		assertArrayEquals(new int[] { 800, 600 }, size(dir + name));
		assertEquals(new File(dir + name).length(), f.getLong("fileSize"));
		// When the system has a thumbnail, the saved _ copy keeps that thumbnail's 160x120 size.
		assertArrayEquals(new int[] { 160, 120 }, size(dir + "_" + name)); // the system's thumbnail
		// The sources in DCIM, both the photo and its thumbnail, are gone once the copies are
		// saved.
		assertFalse(new File(dcim, "IMG_1.jpg").exists());
		assertFalse(new File(dcim, "t_IMG_1.jpg").exists());

		js.sbxs_xztp("0");
		shoot(started(exp, CameraMethod.class), "IMG_2.png", 400, 300, false);
		name = new JSONArray(answer(web, "window.__cb_sbxs_tpxz")).getJSONObject(0).getString("fileName");
		// The saved name keeps the photo's .png extension.
		assertTrue(name, name.endsWith(".png"));
		assertArrayEquals(new int[] { 400, 300 }, size(dir + name)); // never enlarged
		// No system thumbnail was recorded, so one is made from the photo: 400x300 gives 100x75, a
		// quarter on each side.
		assertArrayEquals(new int[] { 100, 75 }, size(dir + "_" + name)); // made from the photo
		js.sbxs_xztp("0");
		shoot(started(exp, CameraMethod.class), "IMG_3.jpg", 1200, 1600, false);
		name = new JSONArray(answer(web, "window.__cb_sbxs_tpxz")).getJSONObject(0).getString("fileName");
		// 1200x1600 gets one factor for both sides: min(800/1200, 600/1600) = 0.375, which gives
		// 450x600.
		assertArrayEquals(new int[] { 450, 600 }, size(dir + name)); // portrait: one scale for both sides

		// A cancelled capture must finish the activity without loading any new URL, so lastUrl is
		// expected to stay the same.
		String last = lastUrl(web);
		js.sbxs_xztp("0");
		CameraMethod cam = started(exp, CameraMethod.class);
		shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(cam.isFinishing());
		assertEquals(last, lastUrl(web));
	}

	/**
	 * Builds a fresh cell view for position i and clicks its image, which selects the picture at
	 * that position.
	 */
	private static void pick(AdmsImageXc xc, int i) {
		xc.adapter.getView(i, null, xc.gridView).findViewById(xc.adapter.ID_IMAGE).performClick();
	}

	@Test
	public void galleryPicksUpToThePagesMaxAndAnswersWithFilesResizedToItsSize() throws Exception {
		photo("相机", "a.jpg", 1600, 1200);
		photo("相机", "b.png", 640, 480);
		photo("下载", "c.jpg", 300, 200);
		NewPage p = newPage("http://127.0.0.1:1/bin/form.htm");
		WebJavaScript js = bridge(p.mPage);
		// max limits how many pictures may be picked; x and y are the bounds the answered files
		// are fitted into.
		js.showGallery("{\"max\":2,\"x\":400,\"y\":300}");
		AdmsImageXc xc = started(p, AdmsImageXc.class);
		assertEquals(3, xc.adapter.getCount()); // newest first: c, b, a
		// The picks are c (0), then a (2); picking b (1) is a third pick beyond max 2, so it only
		// raises the toast.
		pick(xc, 0);
		pick(xc, 2);
		pick(xc, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
		clickText(xc, "确定");
		assertTrue(xc.isFinishing());
		JSONObject r = new JSONObject(answer(p.mPage, "window.showGallery__"));
		assertEquals("1", r.getString("code"));
		JSONArray files = r.getJSONArray("file");
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			names.add(f.getString("name"));
			assertEquals(Apath.getCameraor() + f.getString("name"), f.getString("path"));
			int[] wh = size(f.getString("path")), icon = size(Apath.getCameraor() + f.getString("icon"));
			// Each file fits 400x300 and is at least 300 wide: a at 1600x1200 scales to 400x300,
			// and c at 300x200 is kept as it is.
			assertTrue(Arrays.toString(wh), wh[0] <= 400 && wh[1] <= 300 && wh[0] >= 300);
			// Icons are made 96 pixels wide whatever the size of the source picture.
			assertEquals(96, icon[0]);
		}
		assertEquals(new HashSet<String>(Arrays.asList("a.jpg", "c.jpg")), names);

		js.showGallery("{\"max\":2,\"x\":400,\"y\":300}"); // 返回 to the folders, a folder, a pick, 确定
		xc = started(p, AdmsImageXc.class);
		clickText(xc, "返回");
		AdmsImageFile folders = started(xc, AdmsImageFile.class);
		ListView list = folders.findViewById(R.id.gridview);
		// 下载 holds c, the newest picture, and is listed first.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // 下载
		xc = started(folders, AdmsImageXc.class);
		pick(xc, 0);
		clickText(xc, "确定");
		files = new JSONObject(answer(p.mPage, "window.showGallery__")).getJSONArray("file");
		assertEquals("1 c.jpg", files.length() + " " + files.getJSONObject(0).getString("name"));
	}

	@Test
	public void albumListsFoldersWithTheirNewestPictureAndSavesThePickedIntoCameraor() throws Exception {
		photo("相机", "a.jpg", 1600, 1200);
		photo("下载", "c.jpg", 300, 200);
		photo("相机", "b.png", 640, 480);
		Explorer exp = loggedInExplorer();
		JScript js = bridge(exp.browser.getWebView());
		js.sbxs_xztp("1");
		AdmsImageFile folders = started(exp, AdmsImageFile.class);
		ListView list = folders.findViewById(R.id.gridview);
		// Three pictures fall into two buckets, 相机 and 下载.
		assertEquals(2, list.getAdapter().getCount());
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("相机", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// 相机 holds a and b; its row image is b (640 wide), its newest picture, which loads later,
		// hence the waitFor.
		assertEquals("2", ((TextView) row.findViewById(R.id.count)).getText().toString());
		waitFor(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
		assertEquals(640, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
		list.performItemClick(row, 0, 0);
		AdmsImageXc xc = started(folders, AdmsImageXc.class);
		// Opening a folder finishes the folder list and starts the grid from it.
		assertTrue(folders.isFinishing());
		assertEquals(2, xc.adapter.getCount());
		// Within 相机, b is newest at position 0, so position 1 is a.
		pick(xc, 1);
		clickText(xc, "确定");
		assertTrue(xc.isFinishing());
		assertTrue(new File(Apath.getCameraor(), "a.jpg").isFile());
		// _a.jpg is the icon copy saved beside the picture.
		assertTrue(new File(Apath.getCameraor(), "_a.jpg").isFile());
		assertEquals("a.jpg", new JSONArray(answer(exp.browser.getWebView(), "window.__cb_sbxs_tpxz")).getJSONObject(0).getString("fileName"));

		File d = new File(photo("下载", "d.jpg", 200, 100)); // taken after the album was first read
		js.xzImage();
		xc = started(exp, AdmsImageXc.class);
		// xzImage lists pictures from every folder, newest first: d at 0 and c at 1, for 4 in
		// total.
		assertEquals(4, xc.adapter.getCount());
		pick(xc, 0);
		pick(xc, 1);
		assertTrue(d.delete()); // gone before it is saved: left out, c still answered
		clickText(xc, "确定");
		JSONArray got = new JSONArray(answer(exp.browser.getWebView(), "window.__cb_sbxs_tpxz"));
		assertEquals("1 c.jpg", got.length() + " " + got.getJSONObject(0).getString("fileName"));
	}

	/**
	 * Sends down, a move halfway, and up within 20 ms, ending dx pixels away; a negative dx moves
	 * to the next photo, a positive one to the previous.
	 */
	private static void swipe(Activity a, int dx) {
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 200, 0));
		ShadowLooper.idleMainLooper();
	}

	private static Drawable shown(Showalbum s) throws Exception {
		final ViewFlipper f = s.findViewById(R.id.ViewFlipper1);
		// Photos load after the view is shown, so the test waits until the current ImageView has a
		// drawable.
		waitFor(() -> ((ImageView) f.getCurrentView()).getDrawable() != null);
		return ((ImageView) f.getCurrentView()).getDrawable();
	}

	@Test
	public void photoViewerPagesThroughThePhotosOfItsParamsFetchedFromTheServer() throws Exception {
		try (AppServer server = new AppServer()) {
			String u = "http://" + server.address + "/files/photos/";
			Explorer exp = loggedInExplorer();
			JScript js = bridge(exp.browser.getWebView());
			// index is 0-based, so index 1 opens goods.png and the title shows 2/3.
			js.viewImage("{\"index\":1,\"photolist\":[{\"id\":1,\"url\":\"" + u + "shop.png\"},{\"id\":2,\"url\":\""
					+ u + "goods.png\"},{\"id\":3,\"url\":\"" + u + "lost.png\"}]}");
			Showalbum s = started(exp, Showalbum.class);
			TextView title = s.findViewById(R.id.titlebar_txt);
			assertEquals("2/3", title.getText().toString());
			// goods.png is 40 pixels wide, while shop.png, checked later, is 64.
			assertEquals(40, ((BitmapDrawable) shown(s)).getBitmap().getWidth());
			swipe(s, -200);
			assertEquals("3/3", title.getText().toString());
			// lost.png is not on the server, so the error drawable is shown instead.
			assertEquals(R.drawable.error, shadowOf(shown(s)).getCreatedFromResId());
			swipe(s, -200);
			// Swiping past the last photo stays at 3/3.
			assertEquals("3/3", title.getText().toString());
			swipe(s, 200);
			swipe(s, 200);
			assertEquals("1/3", title.getText().toString());
			// Two swipes back reach the first photo, shop.png, 64 pixels wide.
			assertEquals(64, ((BitmapDrawable) shown(s)).getBitmap().getWidth());

			NewPage p = newPage("http://127.0.0.1:1/bin/form.htm");
			WebJavaScript wjs = bridge(p.mPage);
			// showImageFiles takes a bare list and starts at the first entry.
			wjs.showImageFiles("[{\"id\":7,\"url\":\"" + u + "goods.png\"},{\"id\":8,\"url\":\"" + u + "shop.png\"}]");
			s = started(p, Showalbum.class);
			assertEquals("1/2", ((TextView) s.findViewById(R.id.titlebar_txt)).getText().toString());
			assertEquals(40, ((BitmapDrawable) shown(s)).getBitmap().getWidth());
		}
	}
}
