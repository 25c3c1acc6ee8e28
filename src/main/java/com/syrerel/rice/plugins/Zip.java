/*
 * Extracts zip streams into a directory, skipping entries that contain "..", and writes single
 * files into a ZipOutputStream under a relative entry path.
 */
package com.syrerel.rice.plugins;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
	private static final int BUFF_SIZE = 8192;

	/**
	 * Each entry is written as targetDir + entry name with no separator added, so targetDir must
	 * end with one. A failing entry is printed and skipped, and the loop continues with the next.
	 */
	public static void unZip_bak20140620(InputStream resfis, String targetDir) {
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					resfis));
			ZipEntry entry = null;
			if (zis != null) {
				while ((entry = zis.getNextEntry()) != null) {
					try {
						String strEntry = entry.getName();
						if (!isRelativeEntry(strEntry)) {
							continue;
						}
						File entryFile = new File(targetDir + strEntry);
						if (!entryFile.getParentFile().exists()) {
							entryFile.getParentFile().mkdirs();
						}
						if (entry.isDirectory()) {
							entryFile.mkdirs();
						} else {
							byte[] data = new byte[BUFF_SIZE];
							int count;
							FileOutputStream fos = new FileOutputStream(
									entryFile);
							while ((count = zis.read(data)) != -1) {
								fos.write(data, 0, count);
							}
							fos.flush();
							fos.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			resfis.close();
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Splits on both slash styles, so "a/../b" and "a\..\b" are both rejected, while "a/..b"
	 * passes.
	 */
	private static boolean isRelativeEntry(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	public static void zipFile(File resFile, ZipOutputStream zipout,
			String rootpath) throws FileNotFoundException, IOException {
		// An empty or blank rootpath gives just the file name, so "a.txt" stays "a.txt", while
		// rootpath "res" gives "res" + separator + "a.txt". A directory adds no entry.
		rootpath = rootpath
				+ (rootpath.trim().length() == 0 ? "" : File.separator)
				+ resFile.getName();
		if (resFile.isFile()) {
			byte buffer[] = new byte[BUFF_SIZE];
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(resFile), BUFF_SIZE);
			// 创建一个Zip实体,同时创建一个压缩实体(放入ZipOutputStream中去)
			zipout.putNextEntry(new ZipEntry(rootpath));
			int realLength;
			while ((realLength = in.read(buffer)) != -1) {
				zipout.write(buffer, 0, realLength);
			}
			in.close();
			zipout.flush();
			zipout.closeEntry();
		}
	}
}
