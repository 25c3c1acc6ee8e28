/*
 * Runs one HTTP request per instance on its own thread and passes the outcome through a Handler to
 * HttpInterface callbacks. run opens the connection, choosing proxy and headers by APN name, and
 * obtains the output stream. Then, according to mType, it reads the response as text, streams it
 * into a file, or uploads a file and reads the reply; each mode first lets the caller write to the
 * request stream through mWrite. Errors are stored in mErrorMessage instead of being thrown. close
 * always runs at the end: it releases the streams and the connection and sends one final message,
 * mBack with mResult if no error was stored and mError otherwise. In the file modes, mResult
 * starts as the file path; a download reports that path, and an upload replaces it with the reply
 * text.
 */
package com.syrerel.rice.plugins;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.sdk.net.AdmsHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Http implements Runnable {

    /**
     * 缓存块
     */
    private final int cacheBuffer = 16 * 1024;
    /**
     * 连接超时时间
     */
    private final int CONNECTION_TIMEOUT = 30000;
    /**
     * 读取超时时间
     */
    private int READ_TIMEOUT = 60000;

    private static final int HTTP_INFO = 1;
    private static final int HTTP_ERROR = 2;
    private static final int HTTP_BACK = 3;
    private static final int HTTP_WRITE = 4;
    private String mUrl = "";
    private HttpInterface mHtface = null;
    /**
     * 0 reads text, 1 downloads to a file, and 2 uploads a file; the static factories set it
     * before starting the thread.
     */
    private int mType = 0;
    private OutputStream os = null;
    private InputStream is = null;
    /**
     * Polled before each chunk by the download and upload loops; setting it ends the copy at the
     * next chunk.
     */
    private boolean isclean = false;
    private String mResult = "";
    private HttpURLConnection urlConn = null;
    /**
     * An empty value means success; any non-empty value makes close report mError instead of
     * mBack.
     */
    private String mErrorMessage = "";

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so the
     * callbacks run there and not on the request thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HTTP_ERROR:
                    mHtface.mError(msg.obj.toString()); // 出错时
                    break;
                case HTTP_BACK:
                    mHtface.mBack(msg.obj.toString()); // 提交之后返回信息
                    break;
                case HTTP_INFO:
                    mHtface.mInfos(msg.obj.toString()); // 用于上传和下载进度
                    break;
                default:
                    break;
            }
        }
    };

    public Http(String url, HttpInterface inter) {
        mUrl = url;
        mHtface = inter;
    }

    /**
     * 接收服务端数据可变
     */
    public Http(String url, HttpInterface inter, int timeOut) {
        mUrl = url;
        mHtface = inter;
        // The read timeout can only be raised: 30000 keeps 60000, while 90000 is used as given.
        READ_TIMEOUT = timeOut > READ_TIMEOUT ? timeOut : READ_TIMEOUT;
    }

    public static void getContent(String url, HttpInterface mface) {
        // No instance is returned, so this request cannot be stopped or cleaned.
        new Thread(new Http(url, mface)).start();
    }

    public static Http getContent(String url, HttpInterface mface, int timeOut) {
        Http http = new Http(url, mface, timeOut);
        new Thread(http).start();
        return http;
    }

    public static Http getFile(String url, HttpInterface mface, String fileName) {
        Http http = new Http(url, mface);
        http.mType = 1;
        http.mResult = fileName;
        new Thread(http).start();
        return http;
    }

    public static Http upFile(String url, HttpInterface mface, String fileName) {
        Http http = new Http(url, mface);
        http.mType = 2;
        http.mResult = fileName;
        new Thread(http).start();
        return http;
    }

    /**
     * Ends the copy loops at the next chunk without closing anything. stop() also drops the
     * connection; the request thread then closes and reports one error ("连接断开", or what the
     * broken read names).
     */
    public void clean() {
        isclean = true;
    }

    public void stop() {
        isclean = true;
        mErrorMessage = "连接断开";
        // A local copy is taken because the request thread sets urlConn to null in close.
        HttpURLConnection conn = urlConn;
        if (conn != null)
            conn.disconnect();
    }

    public void run() {
        try {
            AdmsLog.d(mUrl);
            URL url = new URL(mUrl);
            String APNName = AdmsApp.mApp.getAPNName();
            // APN names "uniwap", "3gwap" and "cmwap" use a plain connection, and "ctwap" goes
            // through a fixed HTTP proxy. Any other name gets chunked streaming with
            // cacheBuffer-sized chunks, so the request body is not buffered whole.
            if (APNName.equals("uniwap") || APNName.equals("3gwap")) {
                urlConn = (HttpURLConnection) url.openConnection();
            } else if (APNName.equals("ctwap")) {
                // ctwap 接入点需经运营商代理
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
                urlConn = (HttpURLConnection) url.openConnection(proxy);
                urlConn.setAllowUserInteraction(true);
            } else if (APNName.equals("cmwap")) {
                urlConn = (HttpURLConnection) url.openConnection();
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setChunkedStreamingMode(cacheBuffer);
                urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            }

            urlConn.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConn.setReadTimeout(READ_TIMEOUT);

            urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            urlConn.setRequestProperty("admsBrowser", "android");
            urlConn.setRequestProperty("accept", "*/*");

            urlConn.setDoInput(true);
            // Enabling output makes HttpURLConnection send the request as a POST, even when mWrite
            // writes nothing.
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            // Keep-alive is turned off on API 14 and above, both for this request and for the
            // whole process.
            if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > 13)) {
                urlConn.setRequestProperty("Connection", "close");
                System.setProperty("http.keepAlive", "false");
            }
            AdmsHttpClient.enableSSLConnection(urlConn);
            urlConn.connect();
            // The output stream is obtained in every mode so mWrite can write a body; close closes
            // it.
            os = urlConn.getOutputStream();

            switch (mType) {
                case 0:
                    saveResult();
                    break;
                case 1:
                    saveFile();
                    break;
                case 2:
                    sendFile();
                    break;
                default:
                    break;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            mResult = "";
            mErrorMessage = "超时，连接失败";
        } catch (Exception e) {
            e.printStackTrace();
            mResult = "";
            mErrorMessage = "连接失败";
        }
        // close sends the single final callback, so it must run after every path, including
        // failures.
        close();
    }

    private void saveResult() {

        try {
            if (mHtface != null)
                mHtface.mWrite(os);
            getInputStream();
            StringBuffer sb = new StringBuffer();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader rd = new BufferedReader(isr);
            String line = "";
            // readLine drops line breaks, so a multi-line response arrives joined into one line.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            isr.close();

            mResult = sb.toString();
        } catch (SocketTimeoutException e) {
            mResult = "";
            mErrorMessage = "超时连接";
        } catch (SocketException e) {
            e.printStackTrace();
            mResult = "";
            mErrorMessage = "连接异常";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mResult = "";
            mErrorMessage = "资源未找到";
        } catch (Exception e) {
            e.printStackTrace();
            mResult = "";
            // The cause's message is shown when there is a cause, since it usually names the real
            // failure.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            mErrorMessage = "未知错误[" + cause.getMessage() + "]";
        }
    }

    private void saveFile() {
        try {
            if (mHtface != null)
                mHtface.mWrite(os);
            getInputStream();
            printHeader();
            File file = new File(mResult);
            AdmsLog.d("mResult::::::::::::::::" + mResult);
            if (!file.getParentFile().exists()) {
                // A parent directory that cannot be created is thrown as FileNotFoundException, so
                // the error names the target path.
                if (!Apath.createDir(file.getParentFile())) {
                    throw new FileNotFoundException();
                }
            }

            FileOutputStream fos = new FileOutputStream(file);
            int count = 0;
            byte[] buffer = new byte[cacheBuffer];
            // The content length is -1 when the server does not send it; only 0 falls back to
            // available(). Progress reads like "16384/100000" after the first full chunk.
            int size = urlConn.getContentLength();
            if (size == 0)
                size = is.available();
            int number = 0;
            // The loop ends at end of stream or when clean/stop sets the flag. After clean()
            // alone, mErrorMessage stays empty, so the partial file is reported through mBack.
            while (!isclean) {
                count = is.read(buffer);
                if (count <= 0)
                    break;
                fos.write(buffer, 0, count);
                number += count;
                sendMessage(HTTP_INFO, number + "/" + size);
            }
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mErrorMessage = "文件不存在:" + mResult;
        } catch (SocketException e) {
            e.printStackTrace();
            mErrorMessage = "连接超时";
        } catch (Exception e) {
            e.printStackTrace();
            mErrorMessage = "下载失败，存盘出错";
        }
    }

    /**
     * The stream is wrapped according to Content-Encoding; deflate uses Inflater(true), which
     * reads raw deflate data without a zlib header.
     */
    private void getInputStream() throws Exception {
        is = urlConn.getInputStream();
        String encoding = urlConn.getContentEncoding();
        if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
            is = new GZIPInputStream(is);
        } else if ((encoding != null) && encoding.equalsIgnoreCase("deflate")) {
            is = new InflaterInputStream(is, new Inflater(true));
        }
    }

    private void printHeader() {
    }

    private void sendFile() {
        try {
            if (mHtface != null)
                mHtface.mWrite(os);
            // An empty path skips the file, but the stream is still flushed and the reply is still
            // read.
            if (!mResult.trim().equals("")) {
                File file = new File(mResult);
                if (!file.isFile()) {
                    mErrorMessage = "文件不存在[" + mResult + "]";
                    return;
                }
                byte[] buffer = new byte[cacheBuffer];
                FileInputStream fis = new FileInputStream(file);

                int count = 0;
                // Progress is shown in KB: for 40000 bytes total is 39, and after the first
                // 16384-byte chunk the message shows 16/39.
                int total = fis.available() / 1024;
                int number = 0;
                while (!isclean) {
                    count = fis.read(buffer);
                    if (count <= 0)
                        break;
                    os.write(buffer, 0, count);
                    number += count;
                    sendMessage(HTTP_INFO, "已发送 [ " + (number / 1024) + "/" + total + " KB ]");
                }
                fis.close();
            }

            os.flush();
            getInputStream();

            StringBuffer sb = new StringBuffer();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader rd = new BufferedReader(isr);
            String line = "";
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            isr.close();
            mResult = sb.toString();
        } catch (Exception e) {
            mErrorMessage = "上传失败";
            AdmsLog.e("sendFile()", e);
        }
    }

    private void close() {
        // Each resource is closed in its own try block, so a failure on one still lets the others
        // close and the final message be sent.
        try {
            if (is != null)
                is.close();
        } catch (Exception e) {
        }
        try {
            if (os != null)
                os.close();
        } catch (Exception e) {
        }
        try {
            if (urlConn != null)
                urlConn.disconnect();
            urlConn = null;
        } catch (Exception e) {
        }
        if (mErrorMessage.equals(""))
            sendMessage(HTTP_BACK, mResult);
        else
            sendMessage(HTTP_ERROR, mErrorMessage);
    }

    /**
     * Posts to the handler so the HttpInterface methods run on the handler's thread; codes without
     * a case are ignored there.
     */
    private void sendMessage(int what, String message) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * mWrite is called on the request thread with the connection's output stream before the
     * response is read, and the other three methods are delivered through the handler.
     */
    public static interface HttpInterface {
        void mWrite(OutputStream os);

        void mInfos(String info);

        void mError(String error);

        void mBack(String back);
    }

}
