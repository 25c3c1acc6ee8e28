/*
 * Extracts a zip archive into a destination directory, either from a File or from an InputStream
 * that is first copied into a temporary file. The stream overload copies the data, closes the
 * input, hands the temporary file to the File overload and then deletes it. The File overload
 * reads entry names as GBK, skips any entry whose resolved path falls outside the destination, and
 * creates directories and files. Errors are printed and never thrown to the caller.
 */
package com.syrerel.rice.plugins;

import com.syrerel.rice.comm.AdmsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class AndroidUnzip {
	public static void unZip(InputStream in, String dstPath) { 

		try {
			// The Ant ZipFile reader works on a file on disk, so the stream is copied to a
			// temporary file before extraction.
			File tmpFile = File.createTempFile("mia", ".zip");
			AdmsLog.d(tmpFile.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(tmpFile);
			int len = 4096;
			byte[] bs = new byte[len];
			while (true) {
				int size = in.read(bs);
				// read returns -1 at end of stream; a zero-length read also ends the copy here.
				if (size <= 0) {
					break;
				}
				out.write(bs, 0, size);
			}

			out.flush();
			out.close();
			in.close();

			unZip(tmpFile,dstPath);
			tmpFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void unZip(File zipFile, String dstPath) {
		try {
			AdmsLog.d(zipFile.getAbsolutePath());

			File filePath= new File(dstPath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}

			ZipFile zip = new ZipFile(zipFile, "GBK");

			byte[] b = new byte[1024 * 10];

			Enumeration<ZipEntry> enu = zip.getEntries();
			while (enu.hasMoreElements()) {
				ZipEntry entry = enu.nextElement();

				// Entry names are joined to the destination as given, so a name such as "../x"
				// resolves above it and is rejected by the check below.
				File temp = new File(dstPath + File.separator
						+ entry.getName());
				// For example, with destination "/a/b", the entry "../c" resolves to "/a/c", which
				// does not start with "/a/b/", so it is skipped.
				if (!isInside(filePath, temp)) {
					continue;
				}
				if (entry.isDirectory()) {
					if (!temp.exists()) {
						temp.mkdirs();
					}
					continue;
				}

				// Parent directories are created because an archive may list a file without a
				// separate entry for its folder.
				temp.getParentFile().mkdirs();
				InputStream is = zip.getInputStream(entry);
				FileOutputStream os = new FileOutputStream(temp);
				int tmp;
				while ((tmp = is.read(b, 0, b.length)) != -1) {
					os.write(b, 0, tmp);
				}
				os.flush();
				os.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so that base "/data/a" does not accept the sibling "/data/ab".
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
}
