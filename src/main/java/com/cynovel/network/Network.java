package com.cynovel.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP requests. Call from a worker thread.
 */
public class Network {

	private static final int TIMEOUT = 20000;

	/**
	 * GETs url and returns the body as UTF-8 text. When responseHeaders is not null it receives
	 * each response header under its own name (the last value of a repeated header).
	 */
	public static String get(String url, Map<String, String> responseHeaders) throws BaseException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);

			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new HttpException(String.valueOf(code), connection.getResponseMessage());

			if (responseHeaders != null) {
				for (String name : connection.getHeaderFields().keySet()) {
					if (name != null)
						responseHeaders.put(name, connection.getHeaderField(name));
				}
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
			in.close();
			return body.toString("UTF-8");
		} catch (MalformedURLException e) {
			throw new ClientException("Bad url: " + url, e);
		} catch (IOException e) {
			throw new NetworkException("Request failed: " + url, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
