/*
 * Static helpers for string splitting, joining and bounded replacement, date formatting, lenient
 * int parsing, bitmap download and saving, and a reversible char-offset codec between bytes and
 * strings.
 */
package com.syrerel.rice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class AdmsUtil {
  /**
   * Empty fields are kept and only the final piece is trimmed. "a, b ,c" gives ["a", " b ", "c"],
   * "a,b," gives ["a", "b", ""], and "" gives [""].
   */
  public static String[] split(String s, char chr) {
    Vector<String> res = new Vector<String>();
    int prev = 0;
    int curr = 0;
    while ((curr = s.indexOf(chr, prev)) >= 0) {
      res.addElement(s.substring(prev, curr));
      prev = curr + 1;
    }
    String last = s.substring(prev);
    if (last != null)
      res.addElement(last.trim());
    String[] splitted = new String[res.size()];
    res.copyInto(splitted);
    return splitted;
  }


  /**
   * Returns an empty array for a blank string. Otherwise it drops the last piece whenever there is
   * more than one: "a,b," gives ["a", "b"], and "a,b" gives ["a"].
   */
  public static String[] splits(String s, char chr) {
    String[] splitted;
    if (s.trim().length() == 0) {
      splitted = new String[0];
    } else {
      Vector<String> res = new Vector<String>();
      int prev = 0;
      int curr = 0;
      while ((curr = s.indexOf(chr, prev)) >= 0) {
        res.addElement(s.substring(prev, curr));
        prev = curr + 1;
      }
      String last = s.substring(prev);
      if (last != null)
        res.addElement(last.trim());

      // 删除最后一项
      if (res.size() > 1) {
        res.remove(res.size() - 1);
      }
      splitted = new String[res.size()];
      res.copyInto(splitted);
    }
    return splitted;
  }

  public static String[] split(String s, String prefix) {
    // Only the first character of prefix is used, so an empty prefix throws.
    return split(s, prefix.charAt(0));
  }

  /**
   * Returns null for null text. max counts down per replacement, so max 1 turns "a-b-c" with
   * "-"→"" into "ab-c". A max of 0 or below never reaches zero and replaces every occurrence.
   */
  public static String replace(String text, String repl, String with, int max) {
    if (text != null) {
      StringBuffer buf = new StringBuffer(text.length());
      int start = 0, end = 0;
      while ((end = text.indexOf(repl, start)) != -1) {
        buf.append(text.substring(start, end)).append(with);
        start = end + repl.length();

        if (--max == 0) {
          break;
        }
      }
      buf.append(text.substring(start));
      return buf.toString();
    } else
      return null;
  }

  /**
   * Each list entry replaces the next remaining occurrence of repl, searched from the start each
   * time. "?-?" with {"1","2"} gives "1-2". An entry that itself contains repl would be replaced
   * by the following entry.
   */
  public static String replaces(String src, String repl, String[] list) {
    String res = src;
    for (int i = 0; i < list.length; i++) {
      res = replaceOnce(res, repl, list[i]);
    }
    return res;
  }

  public static String replaces(String src, String[] repl, String[] list) {
    String res = src;
    // repl must have at least list.length entries, or this throws.
    for (int i = 0; i < list.length; i++) {
      res = replaceOnce(res, repl[i], list[i]);
    }
    return res;
  }

  public static String replaceOnce(String text, String repl, String with) {
    return replace(text, repl, with, 1);
  }

  /**
   * Returns null on any failure, including a bad URL, a connection error or an undecodable stream.
   */
  public static Bitmap getBitMap(String url) {
    Bitmap bitmap;
    try {
      URL myFileUrl = new URL(url);
      HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
      conn.setDoInput(true);
      AdmsHttpClient.enableSSLConnection(conn);
      conn.connect();
      InputStream is = conn.getInputStream();
      bitmap = BitmapFactory.decodeStream(is);
      is.close();
      conn.disconnect();
    } catch (Exception e) {
      e.printStackTrace();
      bitmap = null;
    }
    return bitmap;
  }


  public static void saveImage(String images, int type, String pathfilename) {
    try {
      byte[] buffer = AdmsDecode(images);
      ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
      // decodeStream returns null for data it cannot decode. The resulting exception is caught and
      // logged, and no file is written.
      Bitmap bit = BitmapFactory.decodeStream(bis);
      File file = new File(pathfilename);
      if (file.exists()) file.delete();
      FileOutputStream fos = new FileOutputStream(file);
      // Type 2 writes JPEG, and every other type writes PNG, both at quality 100.
      bit.compress(getBitType(type), 100, fos);
      fos.close();
    } catch (Exception e) {
      AdmsLog.e("saveImage:", e);
    }
  }

  public static Bitmap.CompressFormat getBitType(int format) {
    return format == 1 ? Bitmap.CompressFormat.PNG :
        format == 2 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
  }

  /**
   * 解密
   */
  public static byte[] AdmsDecode(String src) {
    // Inverse of admsEncode. Each char minus 512 is truncated to a byte, so byte −1 encodes to
    // char 511 and decodes back to −1.
    byte[] bs = new byte[src.length()];
    for (int i = 0; i < src.length(); i++) {
      bs[i] = (byte) (src.charAt(i) - 512);
    }
    return bs;
  }

  public static String arrayToString(String[] line, char Char) {
    // Joins the entries with the separator between them. An empty array gives "".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < line.length; i++) {
      if (i == 0) {
        sb.append(line[i]);
      } else {
        sb.append(Char).append(line[i]);
      }
    }
    return sb.toString();
  }

  public static String arrayToString(String[] line, String pix) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < line.length; i++) {
      if (i == 0) {
        sb.append(line[i]);
      } else {
        sb.append(pix).append(line[i]);
      }
    }
    return sb.toString();
  }

  /**
   * 把日期转换为字符串
   *
   * @param d2    日期（为 null 时取当前时间）
   * @param type  类型（1：YYYY-MM-DD 3: MM-DD HH:MM:SS 4：YYYYMMDD 5:YYYYMMDDHHMMSS 其他：YYYY-MM-DD HH:MM:SS）
   * @param delta 大于 0 时加上的毫秒数
   */
  public static String date2String(Date d2, int type, long delta) {
    // A null date means now, and a delta of zero or less is ignored. Fields come from a
    // default-zone Calendar with zero padding to "YYYY-MM-DD hh:mm:ss". Type 3 cuts the year to
    // give "MM-DD hh:mm:ss", type 4 strips dashes from the date part to give "YYYYMMDD", and type
    // 5 strips two dashes, two colons and the space to give 14 digits.
    Date d = d2 == null ? new Date() : d2;
    if (delta > 0) d = new Date(d.getTime() + delta);
    StringBuffer sb = new StringBuffer();
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    sb.append(c.get(Calendar.YEAR)).append('-');
    if (c.get(Calendar.MONTH) + 1 < 10) sb.append('0');
    sb.append((c.get(Calendar.MONTH) + 1)).append('-');
    if (c.get(Calendar.DAY_OF_MONTH) < 10) sb.append('0');
    sb.append(c.get(Calendar.DAY_OF_MONTH));
    String s;
    if (type == 1) {
      s = sb.toString();
    } else {
      sb.append(' ');
      if (c.get(Calendar.HOUR_OF_DAY) < 10) sb.append('0');
      sb.append(c.get(Calendar.HOUR_OF_DAY)).append(':');
      if (c.get(Calendar.MINUTE) < 10) sb.append('0');
      sb.append(c.get(Calendar.MINUTE)).append(':');
      if (c.get(Calendar.SECOND) < 10) sb.append('0');
      sb.append(c.get(Calendar.SECOND));

      s = (type == 3) ? sb.toString().substring(5) :
          (type == 4) ? replace(sb.toString().substring(0, 10), "-", "", 3) :
              (type == 5) ? replace(replace(replace(sb.toString(), "-", "", 2),
                  ":", "", 2), " ", "", 1) : sb.toString();


    }

    return s;
  }

  public static int[] toIntArray(String line) {
    int[] r = {};
    // Entries that do not parse become 0, so "1,x,3" gives [1, 0, 3]. A blank line gives an empty
    // array.
    if (line.trim().length() != 0) {
      try {
        String[] tmp = split(line, ',');
        r = new int[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
          r[i] = toInt(tmp[i]);
        }
      } catch (Exception e) {
      }
    }
    return r;
  }

  public static int toInt(String line) {
    int i = 0;
    try {
      // Null, blank, non-numeric or out-of-range input leaves the result at 0, because every
      // exception is swallowed.
      i = Integer.parseInt(line.trim());
    } catch (Exception e) {
    }
    return i;
  }

  /**
   * 对二进制进行加密
   */
  public static String admsEncode(byte[] bs) {
    // Each signed byte from −128 to 127 becomes the char 384 to 639. AdmsDecode subtracts 512 to
    // recover it.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bs.length; i++) {
      char c = (char) (bs[i] + 512);
      sb.append(c);
    }
    return sb.toString();
  }

  public static String getFileTag(String url) {
    // Returns the lowercased text after the last dot, so "a/B.PNG" gives "png". With no dot, or a
    // dot only at index 0, the whole lowercased string is returned. A query string stays attached:
    // "x.jpg?v=1" gives "jpg?v=1".
    String mTag = url.toLowerCase();
    int i = mTag.lastIndexOf(".");
    if (i > 0) mTag = mTag.substring(i + 1, mTag.length());
    return mTag;
  }

}
