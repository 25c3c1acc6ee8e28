/*
 * Offers two HTTP client styles. getHttpClient builds Apache DefaultHttpClient instances, which
 * postString uses. enableSSLConnection prepares an HttpURLConnection, which testConnect uses. Both
 * take their https socket factory from one TLS SSLContext, built on first use and cached in
 * sContext. Both also share the same connect and read timeouts.
 */
package com.syrerel.sdk.net;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 客户端工具。服务器多以IP地址和自签名证书提供 https, 故不校验证书与主机名。
 */
public class AdmsHttpClient {
	/**
	 * Values are in milliseconds: 20000 is 20 s to open the TCP connection, and 30000 is 30 s of
	 * waiting between reads. Both client styles use them.
	 */
	static final int CONNECT_TIMEOUT = 20000;
	static final int READ_TIMEOUT = 30000;

	private static SSLContext sContext = null;

	/**
	 * synchronized so that two threads calling at once for the first time build only one context;
	 * later calls return the cached one.
	 */
	private static synchronized SSLContext sslContext() throws Exception {
		if (sContext == null) {
			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers and a null SecureRandom make init fall back to the platform
			// defaults for those two parts.
			ctx.init(null, new TrustManager[] { tm }, null);
			sContext = ctx;
		}
		return sContext;
	}

	/**
	 * 每次返回新的客户端, 用完由调用者 getConnectionManager().shutdown()
	 */
	public static DefaultHttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		// If building the factory throws, the exception is printed and the client is still
		// returned, without this https registration.
		try {
			SSLSocketFactory sf = new SSLSocketFactory(sslContext().getSocketFactory());
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			// Registers the https scheme on port 443 in this client's own scheme registry, so
			// other clients are not affected.
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return client;
	}

	public static void enableSSLConnection(HttpURLConnection conn) {
		// Plain http connections pass through unchanged.
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			// A failure here leaves the connection's default socket factory, and the host name
			// verifier below is set anyway.
			try {
				https.setSSLSocketFactory(sslContext().getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
			https.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
	}

	/**
	 * 服务器无应答(连不上、超时)时抛出异常; 任何HTTP应答都算连通
	 */
	public static void testConnect(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			enableSSLConnection(conn);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// getResponseCode forces the request to be sent and the status line to be read, so any
			// status, even 404 or 500, returns normally.
			conn.getResponseCode();
		} finally {
			// finally releases the connection whether or not the request threw.
			conn.disconnect();
		}
	}

	/**
	 * 以表单(application/x-www-form-urlencoded)POST 并按 UTF-8 返回内容; 失败时返回 ""
	 */
	public static String postString(String url, String form) {
		DefaultHttpClient client = getHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(form, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			post.setEntity(entity);
			// execute sends the POST, and the body is read fully into a String before the finally
			// shuts down the connection manager. Shutting it down ends this one-off client.
			return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// An empty response body also yields "", so the return value alone does not tell a
			// failure from an empty answer.
			return "";
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
