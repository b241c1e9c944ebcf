/*
 * Performs blocking HTTP GETs and multipart POST uploads with HttpURLConnection, returning bodies
 * as UTF-8 strings or as a stream. Every request goes through openConnection, which escapes the
 * URL with encodeUrl and sets both timeouts; readString drains a stream into one string. Failures
 * are printed and turned into null. Only a 200 response counts as success, so callers tell success
 * from failure by a non-null result alone.
 */
package com.garbenor.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 功能：HTTP下载与上传，只在后台线程中调用
 */
public class DownloadManager {
	
	/**
	 * In milliseconds: 15 s to connect and 30 s for each read.
	 */
	private static final int TIMEOUT_CONNECT = 15000;
	private static final int TIMEOUT_READ = 30000;
	/**
	 * Separates the single file part of the upload body. The body must not contain this text
	 * anywhere else.
	 */
	private static final String BOUNDARY = "----garbenorformboundary";
	
	private static DownloadManager sInstance;
	public static synchronized DownloadManager getInstance(){
		if (sInstance == null) {
			sInstance = new DownloadManager();
		}
		return sInstance;
	}
	
	private DownloadManager(){
	}
	
	/**
	 * 功能：GET请求
	 * 参数：strUrl-地址
	 * 返回：返回的内容(UTF-8)，失败为null
	 */
	public String doGet(String strUrl){
		InputStream is = doGetInputStream(strUrl);
		if (is == null) {
			return null;
		}
		try {
			return readString(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 功能：GET请求
	 * 参数：strUrl-地址
	 * 返回：返回内容的输入流，由调用者关闭；失败为null
	 */
	public InputStream doGetInputStream(String strUrl){
		HttpURLConnection conn = null;
		try {
			conn = openConnection(strUrl);
			// Any status other than 200 falls through to disconnect and null. On 200 the
			// connection stays open, because the returned stream is read from it.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (conn != null) {
			conn.disconnect();
		}
		return null;
	}
	
	/**
	 * 功能：以multipart/form-data方式上传文件
	 * 参数：strUrl-上传地址，strFilePath-本地文件路径
	 * 返回：服务器返回的内容，失败为null
	 */
	public String doUpload(String strUrl, String strFilePath){
		File file = new File(strFilePath);
		HttpURLConnection conn = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			conn = openConnection(strUrl);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream os = conn.getOutputStream();
			// Writes the part's headers: the form field is named file, and the local file's name
			// is sent as filename.
			os.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] buffer = new byte[4096];
			int n;
			while ((n = fis.read(buffer)) != -1) {
				os.write(buffer, 0, n);
			}
			// The CRLF ends the file bytes, and the trailing -- marks the last boundary.
			os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.close();
			// Reading the response code after the output is closed sends the request and waits for
			// the reply.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				try {
					return readString(is);
				} finally {
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The file and the connection are released in every case, a non-200 response included.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
	
	private HttpURLConnection openConnection(String strUrl) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(strUrl)).openConnection();
		conn.setConnectTimeout(TIMEOUT_CONNECT);
		conn.setReadTimeout(TIMEOUT_READ);
		return conn;
	}
	
	/**
	 * 功能：把地址中的非ASCII字符和空格按UTF-8编码成%XX(如未编码的中文用户名)
	 */
	private static String encodeUrl(String strUrl) throws IOException{
		StringBuilder sb = new StringBuilder();
		for (char c : strUrl.toCharArray()) {
			// For example, a space becomes %20, and a character that takes three bytes in UTF-8
			// becomes three %XX groups. ASCII characters, % included, pass unchanged, so an
			// already escaped URL is not escaped twice.
			if (c > 0x7F || c == ' ') {
				for (byte b : String.valueOf(c).getBytes("UTF-8")) {
					sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String readString(InputStream is) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			baos.write(buffer, 0, n);
		}
		// The whole body is buffered before decoding, so a multi-byte character split across two
		// reads still decodes correctly.
		return new String(baos.toByteArray(), "UTF-8");
	}
}
