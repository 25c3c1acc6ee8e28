/*
 * A ContentProvider under authority "media" that keeps images and thumbnails tables in an
 * in-memory SQLite database, plus picture() to write real image files. install registers a new
 * instance, whose onCreate builds empty tables. query, insert, update and delete choose a table
 * from the URI path, and they narrow to one row when the URI ends in a numeric id.
 */
package com.syrerel.rice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/** Stands in for the device's MediaStore (authority "media"): image and thumbnail rows in SQLite. */
public class Media extends ContentProvider {
	private SQLiteDatabase db;

	/** A fresh, empty MediaStore for this test. */
	public static void install() {
		// Every call registers a new provider, so rows from earlier calls are not seen.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** Writes a w x h picture, PNG or JPEG as the name ends, like a camera or a download. */
	public static File picture(File dir, String name, int w, int h) throws IOException {
		dir.mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The colour comes from the size, so pictures of different sizes differ; 300 x 200 gives
		// rgb(44, 200, 90).
		b.eraseColor(Color.rgb(w % 256, h % 256, 90));
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Any name not ending in ".png" is written as JPEG at quality 90; PNG is lossless and
			// ignores the quality value.
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, which lasts as long as this provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table images (_id integer primary key, title, description, _data, _display_name,"
				+ " bucket_id, bucket_display_name, date_modified integer)");
		db.execSQL("create table thumbnails (_id integer primary key, image_id integer, _data)");
		return true;
	}

	private static String table(Uri u) {
		// A URI with a "thumbnails" segment goes to thumbnails, and every other URI goes to
		// images.
		return u.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
	}

	private static String where(Uri u, String sel) {
		String id = u.getLastPathSegment();
		// A numeric last segment selects that row, so ".../images/media/5" becomes "_id=5" and
		// replaces sel.
		return id.matches("\\d+") ? "_id=" + id : sel;
	}

	@Override
	public Cursor query(Uri u, String[] columns, String sel, String[] args, String order) {
		return db.query(table(u), columns, where(u, sel), args, null, null, order);
	}

	@Override
	public Uri insert(Uri u, ContentValues v) {
		// The new row id is appended to the request URI; a failed insert returns -1, which is
		// appended the same way.
		return ContentUris.withAppendedId(u, db.insert(table(u), null, v));
	}

	@Override
	public int update(Uri u, ContentValues v, String sel, String[] args) {
		return db.update(table(u), v, where(u, sel), args);
	}

	@Override
	public int delete(Uri u, String sel, String[] args) {
		return db.delete(table(u), where(u, sel), args);
	}

	@Override
	public String getType(Uri u) {
		return null;
	}
}
