/*
 * Sends one blocking HTTP POST when constructed and keeps the outcome for the two getters. The URL
 * is split by a regex into scheme, host, optional port and path. The text is sent as a single
 * UTF-8 form field named request, and the body of a 200 response becomes the result text. A
 * non-200 status or any exception sets the result to the status line or an error message and marks
 * the request failed; the client is closed in every case.
 */
package ru.yandex.speechkit.internal;

import android.net.http.AndroidHttpClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

class PostRequest {
	private String resultText = "";
	/**
	 * Starts true and is cleared on each failure path in the constructor.
	 */
	private boolean wasSuccessful = true;
	
	@SuppressWarnings("deprecation")
	public PostRequest(String requestText, String urlStr) {
		AndroidHttpClient client = null;

		String logStr = "";
		try {
			Pattern p = Pattern.compile("(?:(\\w+)://)([^/:]+)(?::(\\d+))?(.*)");
			Matcher m = p.matcher(urlStr);
			m.find();
			String scheme = m.group(1);
			String hostName = m.group(2);
			String portString = m.group(3);
			// -1 tells HttpHost to use the scheme's default port when the URL names none.
			int port = -1;
			if (portString != null) {
				port = Integer.valueOf(portString);
			}
			String postURI = m.group(4);
			logStr =
				"scheme = " + scheme + "\n" +
				"host = " + hostName + "\n" +
				"port = " + port + "\n" +
				"postURI = " + postURI + "\n";

				client = AndroidHttpClient.newInstance(System.getProperty("http.agent"));
				// Only the path and query go in the request line; host, port and scheme travel in
				// the HttpHost passed to execute.
				HttpPost request = new HttpPost(postURI);
				request.setHeader("Content-type", "application/x-www-form-urlencoded");
				request.setHeader("Accept", "text/plain");
				List<NameValuePair> entityList = new ArrayList<NameValuePair>(1);
				entityList.add(new BasicNameValuePair("request", requestText));
				request.setEntity(new UrlEncodedFormEntity(entityList, "UTF-8"));
				HttpHost host = new HttpHost(hostName, port, scheme);
				HttpResponse response = client.execute(host, request);
				int responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == 200) {
					InputStream answerStream = response.getEntity().getContent();
					// The "\A" delimiter makes next() return the whole stream as a single token; an
					// empty body has none and stays "".
					Scanner answer = new Scanner(answerStream).useDelimiter("\\A");
					resultText = answer.hasNext() ? answer.next() : "";
				} else {
					resultText = response.getStatusLine().toString();
					wasSuccessful = false;
				}
		} catch (Exception e) {
			// The parsed URL parts are put before the error, if parsing got that far, so the
			// message shows what was requested.
			resultText = logStr + "\nError: " + e.toString();
			wasSuccessful = false;
		} 
		finally {
			if (client != null) {
				client.close();
			}
		}
	}

	public String getResultText() {
		return resultText;
	}
	
	public boolean wasRequestSuccessful() {
		return wasSuccessful;
	}

}
