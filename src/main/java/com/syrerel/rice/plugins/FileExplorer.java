/*
 * Shows a dialog that lets a page pick a folder or a file from external storage and reports the
 * pick back by sending a JavaScript callback call. The constructor parses the JSON options ("type"
 * and an optional "filter") and inflates the layout. It then calls initList, which lists the
 * storage root; if the root can be read, the listeners are wired and the dialog is shown,
 * otherwise the result is reported at once. getFileList lists every directory and also records
 * curSelectPath and updates the title, while curFile, curPath, files and select_position track the
 * directory on screen and the clicked entry. Clicking a directory descends into it, the option
 * button goes up a level, and clicking a file or pressing select runs excuteCallBack, which
 * dismisses the dialog.
 */
package com.syrerel.rice.plugins;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacBrowser;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONObject;

public class FileExplorer extends Dialog {

	/**
	 * Entries currently listed, in the same order as the adapter's rows, so select_position
	 * indexes it; it becomes null when a listing fails.
	 */
	private File[] files = new File[0];
	private File curFile = null;
	private String curPath = "";
	private ListView listView = null;
	private FileAdapter fileAdapter = null;
	/**
	 * -1 means no file has been clicked, and getValue then returns "". It is reset to -1 on each
	 * descent into a directory.
	 */
	private int select_position = -1;
	/**
	 * "folder" shows only directories and "file" shows directories plus matching files; any other
	 * value makes the filter reject every entry.
	 */
	private String sType;
	private String sFilter;

	/**
	 * excuteCallBack appends "(" + the JSON result + ")" to this prefix to form the script sent to
	 * the page.
	 */
	private final String callback = "window.cbOpenFileDialog__";
	/**
	 * initList clears this when the raw listing of the root returns null. The constructor then
	 * skips the listeners and show, and calls excuteCallBack directly.
	 */
	private boolean isReadSdk = true;
	private Context context;
	private String root;

	public FileExplorer(Context context, String opts) {
		super(context);
		// The root is read once, and initList always starts from it; back() cannot climb above the
		// filesystem root.
		root = Environment.getExternalStorageDirectory().getPath();
		try {
			curSelectPath = "";
			this.context = context;
			JSONObject mOpts = new JSONObject(opts);
			// getString throws when "type" is absent, so the catch alerts and returns before any
			// layout is set.
			sType = mOpts.getString("type");
			sFilter = IncUtil.JGet(mOpts, "filter", "");
		} catch (Exception e) {
			AdmsApp.mApp.Alert("读取参数错误");
			dismiss();
			return;
		}
		LayoutInflater flater = LayoutInflater.from(context);
		View view = flater.inflate(R.layout.filedialog, null);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		// initList and setTitle look views up with findViewById, so they need the content view set
		// on the line before.
		initList();
		if (isReadSdk) {
			initListener();
			show();
		} else {
			excuteCallBack();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title is written into the layout's own text view, so this only works after
		// setContentView.
		TextView TxtView = (TextView) findViewById(R.id.dialogTitle);
		TxtView.setText(title);
	}

	/**
	 * Constructing the dialog is enough, because the constructor either shows it or reports at
	 * once.
	 */
	public static void showFileDialog(Context context, String opts) {

		new FileExplorer(context, opts);
	}

	private void initList() {
		curPath = root;
		if (curPath == null || curPath.equals("")) {
			AdmsApp.mApp.Alert("未找到存储设备");
		} else {
			curFile = new File(curPath);
			// This unfiltered listing only tests whether the root can be read; it is replaced two
			// lines later.
			files = curFile.listFiles();
			if (files == null) {
				AdmsApp.mApp.Alert(context.getResources().getString(R.string.app_sdk_not_read));
				isReadSdk = false;
			}
			// The filtered listing may also be null; the adapter's getCount treats null as an
			// empty list.
			files = getFileList(curFile);

			fileAdapter = new FileAdapter(files, context);
			listView = (ListView) findViewById(R.id.listview);
			listView.setAdapter(fileAdapter);
		}
	}

	private String curSelectPath;

	/**
	 * Besides filtering, this sets curSelectPath and the title to the given directory, so callers
	 * must pass the directory that is about to be shown.
	 */
	private File[] getFileList(File file) {
		curSelectPath = file.getPath();
		setTitle("当前位置\n" + curSelectPath);

		return file.listFiles(new FileFilter() {
			public boolean accept(File f) {

				boolean show = false;
				if (sType.equals("folder")) {
					show = f.isDirectory();
				} else if (sType.equals("file")) {
					// In file mode, directories are always kept so the user can still navigate. A
					// file is kept when its lower-cased extension occurs in sFilter; for example,
					// with filter "jpg,png", "a.PNG" gives "png", which is found.
					if (f.isDirectory())
						return true;
					String ext = IncUtil.getExt(f.getName()).toLowerCase();
					if ((ext != null) && (sFilter.indexOf(ext) > -1)) {
						show = true;
					}
				}
				return show;
			}
		});
	}

	/**
	 * Joins curPath with the clicked entry's name. When nothing is selected it returns "", and new
	 * File("") does not exist, so file mode then reports nothing.
	 */
	private String getValue() {
		String value;
		if (select_position == -1) {
			value = "";
		} else {
			value = curPath + File.separator + files[select_position].getName();
		}
		return value;
	}

	/**
	 * curFile moves to its parent first. The listing is refreshed only when that parent is
	 * non-null, is not "/" and is a directory.
	 */
	private void back() {

		if (curFile != null) {
			curFile = curFile.getParentFile();

			if (curFile != null && !curFile.getAbsolutePath().equals(File.separator) && curFile.isDirectory()) {
				curPath = curFile.getAbsolutePath();
				files = getFileList(curFile);
				fileAdapter.refresh(files);
			}
		}

	}

	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View convertview, int position, long id) {
				// The adapter holds the same array as files because both are updated together, so
				// position indexes files too.
				File f = (File) parent.getAdapter().getItem(position);
				if (f.isDirectory()) {

					curFile = f;
					curPath = f.getAbsolutePath();
					files = getFileList(f);

					select_position = -1;
					fileAdapter.refresh(files);

				} else {
					select_position = position;
					excuteCallBack();
				}
			}

		});

		// The "option" button goes up one level, and the "back" button closes the dialog without
		// reporting.
		Button optionButton = (Button) findViewById(R.id.option);
		optionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		Button dSelect = (Button) findViewById(R.id.dialogSelect);

		dSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				excuteCallBack();
			}
		});

		// Folder mode needs an explicit select, because clicking a directory only descends into
		// it.
		if (sType.equals("folder"))
			dSelect.setVisibility(View.VISIBLE);
	}

	/**
	 * Folder mode reports curSelectPath, the directory now shown. File mode reports the selected
	 * file only if it exists. The script goes out as APP_CALL_JSCRIPT to the shell of the page
	 * (Submit.sendMessage). The dialog is dismissed on every path, including exceptions.
	 */
	private void excuteCallBack() {
		try {
			// Folder mode reports the directory last passed to getFileList, not a clicked row.
			if (sType.equals("folder")) {
				File f = new File(curSelectPath);

				JSONObject mR = new JSONObject();
				mR.put("name", f.getName());
				mR.put("path", f.getAbsolutePath());
				String jsBack = callback + "(" + mR.toString() + ")";
				Submit.sendMessage(context, SacBrowser.APP_CALL_JSCRIPT, jsBack);
				dismiss();
				return;
			} else {
				File f = new File(getValue());
				if (f.exists()) {
					JSONObject mR = new JSONObject();
					mR.put("name", f.getName());
					mR.put("path", f.getAbsolutePath());
					String jsBack = callback + "(" + mR.toString() + ")";
					Submit.sendMessage(context, SacBrowser.APP_CALL_JSCRIPT, jsBack);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismiss();
	}

	/**
	 * A list adapter over a File array, showing a folder or file icon and the name for each entry.
	 */
	class FileAdapter extends BaseAdapter {

		private File[] myfiles = null;
		private Context context;

		public FileAdapter(File[] files, Context context) {
			myfiles = files;
			this.context = context;
		}

		public int getCount() {
			// A null array shows as an empty list.
			return (myfiles == null) ? 0 : myfiles.length;
		}

		public Object getItem(int position) {
			return myfiles[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are inflated only when there is no recycled view. The icon and text are set on
			// every call because a recycled row still holds the values of an earlier entry.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ui_list_item_2, null);
				layout.setPadding(10, 10, 10, 10);
				view = layout;
			}
			ImageView icon = (ImageView) view.findViewById(R.id.itemImage);
			TextView fName = (TextView) view.findViewById(R.id.itemText);

			if (myfiles[position].isDirectory()) {
				icon.setImageResource(R.drawable.folder);
			} else {
				icon.setImageResource(R.drawable.file);
			}

			fName.setText(myfiles[position].getName());
			return view;
		}

		/**
		 * Replaces the backing array and makes the ListView redraw from it.
		 */
		public void refresh(File[] f) {
			myfiles = f;
			notifyDataSetChanged();
		}
	}
}
