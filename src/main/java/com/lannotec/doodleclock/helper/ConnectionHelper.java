/*
 * Fetches a URL and returns its body as one string, or a string that starts with "ERR:". The error
 * form carries either the HTTP status or the exception message. Callers tell the two apart by that
 * prefix. The connection and stream fields are overwritten by each call.
 */
package com.lannotec.doodleclock.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectionHelper {
	private HttpURLConnection urlConnection = null;
	private InputStream stream = null;

	public String GetStringFromUrl(String strUrl) {

		String retStr;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// A timeout surfaces as an IOException, so the result becomes "ERR:" plus its message.
			urlConnection.setReadTimeout(10000 /* milliseconds */);
			urlConnection.setConnectTimeout(10000 /* milliseconds */);
			if (urlConnection.getResponseCode() == 200) {
				stream = urlConnection.getInputStream();
				retStr = convertStreamToString(stream);
				stream.close();
			} else {
				// Any status other than 200 lands here, so a 404 gives "ERR:404".
				retStr = "ERR:" + urlConnection.getResponseCode();
			}
			urlConnection.disconnect();
		} catch (MalformedURLException e) {
			retStr = "ERR:" + e.getMessage();
		} catch (IOException e) {
			retStr = "ERR:" + e.getMessage();
		}
		return retStr;
	}

	/**
	 * Line breaks are dropped, so "a\nb" becomes "ab". The method closes the passed stream itself.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

}
