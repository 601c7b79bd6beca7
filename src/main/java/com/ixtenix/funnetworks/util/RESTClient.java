/*
 * Sends HTTP GET, POST or PUT requests through a new Apache HttpClient that does not follow
 * redirects and asks for gzip, and appends each request's status line or exception to a log string
 * the caller supplies. readBody builds on executeRequest: it unwraps a gzip or zip body into one
 * UTF-8 string. The requestText and requestJson overloads call readBody with default arguments.
 * Two JSON helpers then read parsed data: one turns a field into an array, and one finds an array
 * element by a string field.
 */
package com.ixtenix.funnetworks.util;

import com.ixtenix.funnetworks.FunNetworks;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class RESTClient {
	/**
	 * When the devel file exists, both the connect and socket timeouts are 60000 ms; otherwise
	 * both are 10000 ms. The two lines test the condition in opposite forms but give the same
	 * result.
	 */
	public static HttpParams createParams(boolean forbidRedirects) {
		HttpParams params = new BasicHttpParams();
		if (forbidRedirects) {
			HttpClientParams.setRedirecting(params, false);
		}
		HttpConnectionParams.setConnectionTimeout(params, (FunNetworks.getDevelFile().exists() == false ? 10000 : 60000)); // ms
		HttpConnectionParams.setSoTimeout(params, (FunNetworks.getDevelFile().exists() == true ? 60000 : 10000)); // ms
		return params;
	}

	/**
	 * Because redirects are off, a 3xx response comes back as is, so a caller can read its
	 * Location header itself. The performance log is built and then dropped.
	 */
	public static HttpResponse executeGet(String uri) throws Exception {
		StringBuilder performanceLog = new StringBuilder();
		return executeRequest(uri, null, false,
				FunNetworks.getUserAgent(), performanceLog, null);
	}

	public static HttpResponse executeRequest(String uri, String body,
			boolean isPut, String userAgent, StringBuilder performanceLog,
			Map<String, String> extraHeaders) throws Exception {
		// A new client is built for every call, so no connections or cookies are shared between
		// requests.
		HttpClient client = new DefaultHttpClient(createParams(true));
		HttpUriRequest request = null;
		// A null body selects GET. Any body that is not null, even an empty one, selects POST, or
		// PUT when isPut is set.
		if (body == null) {
			request = new HttpGet(uri);
		} else {
			StringEntity entity = new StringEntity(body, HTTP.UTF_8);
			if (!isPut) {
				request = new HttpPost(uri);
				((HttpPost) request).setEntity(entity);
			} else {
				request = new HttpPut(uri);
				((HttpPut) request).setEntity(entity);
			}
			// Only bodies sent to URLs containing ".jsp" get a form-encoded content type here.
			if (uri.contains(".jsp")) {
				request.setHeader(HTTP.CONTENT_TYPE,
						"application/x-www-form-urlencoded");
			}
		}
		// ask for a gzipped response
		request.setHeader("User-Agent", userAgent + " gzip");
		request.setHeader("Accept-Encoding", "gzip");

		if (extraHeaders != null) {
			for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
				// setHeader replaces earlier values, so an extra header named User-Agent or
				// Accept-Encoding overrides the defaults set above.
				request.setHeader(header.getKey(), header.getValue());
			}
		}

		try {
			HttpResponse result = client.execute(request);
			StatusLine status = result.getStatusLine();
			// Entries are separated by ';', so a log shared by two calls reads as "first
			// status;second status".
			if (performanceLog.length() != 0) {
				performanceLog.append(';');
			}
			performanceLog.append(status.toString());
			return result;
		} catch (Exception e) {
			if (performanceLog.length() != 0) {
				performanceLog.append(';');
			}
			performanceLog.append("" + e);
			// The failure is logged and then rethrown, so the caller still sees the exception.
			throw e;
		}
	}

	public static String requestText(String uri, String body) throws Exception {
		return requestText(uri, body, false, FunNetworks.getUserAgent());
	}

	public static String requestText(String uri, String body, boolean isPut,
			String userAgent) throws Exception {
		StringBuilder performanceLog = new StringBuilder();
		return readBody(uri, body, isPut, userAgent, performanceLog, false,
				null);
	}

	private static String readBody(String uri, String body, boolean isPut,
			String userAgent, StringBuilder performanceLog, boolean zipped,
			Map<String, String> extraHeaders) throws Exception {
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
				0x00001000);
		try {
			byte[] tmpBuffer = new byte[0x00001000];
			HttpResponse response = executeRequest(uri, body, isPut, userAgent,
					performanceLog, extraHeaders);
			// A response with no entity yields null rather than an empty string.
			if (response.getEntity() == null) {
				return null;
			}
			inputStream = response.getEntity().getContent();
			Header contentEncoding = response
					.getFirstHeader("Content-Encoding");
			// Decompression happens only when the server's Content-Encoding header says gzip, even
			// though gzip was always requested.
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
			inputStream = new BufferedInputStream(inputStream, 0x00001000);
			if (!zipped) {
				try {
					for (;;) {
						int length = inputStream.read(tmpBuffer);
						if (length == -1) {
							break;
						}
						outputStream.write(tmpBuffer, 0, length);
					}
				} finally {
					inputStream.close();
				}
			} else {
				// Every zip entry is read in turn, and the bytes of all entries are joined into
				// one buffer with nothing between them.
				ZipInputStream zis = new ZipInputStream(inputStream);
				try {
					while (zis.getNextEntry() != null) {
						for (;;) {
							int length = zis.read(tmpBuffer);
							if (length == -1) {
								break;
							}
							outputStream.write(tmpBuffer, 0, length);
						}
					}
				} finally {
					zis.close();
				}
			}
		} finally {
			outputStream.close();
		}
		// The bytes are decoded as UTF-8 whatever charset the response declares.
		return outputStream.toString("UTF-8");
	}

	public static JSONObject requestJson(String uri, String body,
			boolean isPut, String userAgent) throws Exception {
		return requestJson(uri, body, isPut, userAgent, new StringBuilder(), false);
	}

	public static JSONObject requestJson(String uri, String body,
			boolean isPut, String userAgent, StringBuilder performanceLog,
			boolean zipped) throws Exception {
		return requestJson(uri, body, isPut, userAgent, performanceLog, zipped, null);
	}

	public static JSONObject requestJson(String uri, String body,
			boolean isPut, String userAgent, StringBuilder performanceLog,
			boolean zipped, Map<String, String> extraHeaders) throws Exception {
		String jsonString = readBody(uri, body, isPut, userAgent,
				performanceLog, zipped, extraHeaders);
		return new JSONObject(jsonString);
	}

	/**
	 * Tries the field as an array, then wraps an object value in a one-element array, then wraps
	 * its string form. A missing field or a null object gives an empty array.
	 */
	public static JSONArray optJsonArray(JSONObject object, String name) {
		JSONArray array = null;
		try {
			array = object.getJSONArray(name);
		} catch (Exception e) {
			try {
				array = new JSONArray().put(object.getJSONObject(name));
			} catch (Exception e2) {
				try {
					array = new JSONArray().put(object.getString(name));
				} catch (Exception e3) {
					array = new JSONArray();
				}
			}
		}
		return array;
	}

	/**
	 * Returns the first element whose field equals value. The loop stops and returns null at the
	 * first element that is not an object or lacks the field, even if a later element would match.
	 */
	public static JSONObject findJsonObject(JSONArray array, String name,
			String value) {
		int size = array.length();
		try {
			for (int i = 0; i < size; ++i) {
				if (array.getJSONObject(i).getString(name).equals(value)) {
					return array.getJSONObject(i);
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}
}
