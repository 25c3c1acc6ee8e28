/*
 * Builds the app's working directory paths under a single root kept in the static filePath.
 * getCachePath must run first: it sets the root to a folder named after AdmsApp.packageVersion on
 * mounted external storage, or else to the given system path, and then creates the standard
 * subfolders. The getters join the root with fixed folder names, and getIm and getMobile also
 * create their directory on every call. createDir always adds a .nomedia marker, which Android's
 * media scanner honours by skipping that folder.
 */
package com.syrerel.rice.plugins;

import android.os.Environment;
import android.util.Log;

import com.syrerel.rice.AdmsApp;

import java.io.File;

public class Apath {

	public static final String FILE_PATH_CAMERAOR = "cameraor";
	public static final String FILE_PATH_ATTACH = "attach";
	public static final String FILE_PATH_DOWNLOAD = "download";
	public static final String FILE_PATH_WEB = "web";
	public static final String FILE_PATH_IM = "im";
	public static final String FILE_PATH_MOBILE = "mobile";
	public static final String FILE_PATH_DEMO = "demo";
	
	/**
	 * Stays empty until getCachePath runs, so getAttach called before then returns "/attach/", a
	 * path starting at the filesystem root.
	 */
	public static String filePath = "";

	/*
	 * 附件目录
	 */
	public static String getAttach() {
		return filePath + File.separator + FILE_PATH_ATTACH + File.separator;
	}

	/*
	 * 相机照片目录
	 */
	public static String getCameraor() {
		return filePath + File.separator + FILE_PATH_CAMERAOR + File.separator;
	}

	/*
	 * 下载目录
	 */
	public static String getDownload() {
		return filePath + File.separator + FILE_PATH_DOWNLOAD + File.separator;
	}
	public static String getWeb() {
		return filePath + File.separator + FILE_PATH_WEB + File.separator;
	}
	public static String getWebBin()
	{
		// Uses "/" literally instead of File.separator; on Android both are "/". The alert page
		// and DocView's viewer page are read from this folder.
		return filePath + "/" + FILE_PATH_WEB + "/res/bin/";
	}
	public static String getDemo()
	{
		return filePath + File.separator + FILE_PATH_DEMO + File.separator;
	}
	/**
	 * 获取手机目录
	 */
	public static String getMobiles(String path) {
		// Creates only the mobile folder through getMobile, not the subpath; the argument is
		// appended right after its trailing separator.
		return getMobile() + path;
	}
	
	/*
	 * 即时消息目录
	 */
	public static String getIm(String uid) {
		// Unlike the other getters, this result has no trailing separator; e.g. uid "7" gives root
		// + "/im/7".
		createDir(filePath + File.separator + FILE_PATH_IM + File.separator
				+ uid);
		return filePath + File.separator + FILE_PATH_IM + File.separator + uid;
	}
	
	/**
	 * 获取手机目录
	 */
	public static String getMobile(String path) {
		// getMobile runs twice here, and both calls create the mobile folder before the subpath
		// itself is created.
		createDir(getMobile() + path);
		return getMobile() + path;
	}
	
	/**
	 * 获取手机目录
	 */
	public static String getMobile() {
		createDir(filePath + File.separator + FILE_PATH_MOBILE);
		return filePath + File.separator + FILE_PATH_MOBILE + File.separator;
	}
	
	
	/**
	 * Any failure while creating the marker file is ignored, so a missing .nomedia never stops
	 * directory setup.
	 */
	static void checkNomedia(File file){
		try {
			File f = new File(file,".nomedia");
			if(!f.exists()){
				f.createNewFile();
			}
		} catch (Exception ex) {}
	}

	/**
	 * 创建目录
	 */
	public static boolean createDir(File file) {
		// The result of mkdirs is not checked, so this returns false only when an exception is
		// thrown and true even if the folder could not be made.
		try {
			if (!file.exists()) {
				file.mkdirs();
			}
			checkNomedia(file);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 创建目录
	 */
	public static boolean createDir(String path) {
		return createDir(new File(path));
	}
	
	public static void getCachePath(String syspath) {
		String pix = File.separator;
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				filePath = Environment.getExternalStorageDirectory().getPath()
						+ "/" + AdmsApp.packageVersion;
			} else {
				filePath = syspath;
			}
			// The marker goes into the root before the subfolders exist; on external storage the
			// root is not created here, only the subfolders below.
			checkNomedia(new File(filePath));
			//系统多媒体扫描时，不连接系统文件
			createDir(filePath + pix + FILE_PATH_CAMERAOR);
			createDir(filePath + pix + FILE_PATH_ATTACH);
			createDir(filePath + pix + FILE_PATH_DOWNLOAD);
			createDir(filePath + pix + FILE_PATH_WEB);
			createDir(filePath + pix +FILE_PATH_DEMO);
		} catch (Exception ex) {
			Log.d("adms",ex.toString());
		}
	}
	
	public static String getAlertPage()
	{
		return getWebBin()+"alertpage.html";
	}
}
