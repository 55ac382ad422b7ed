/*
 * Fetches a URL over HttpURLConnection, reads the body as text with readStream, parses it as a
 * JSONObject and returns it with the HTTP status in a JSONParserResponse. URL, I/O and JSON
 * failures are caught and reported as an error name in that response rather than thrown.
 */
package com.renrenia.acts;

import android.util.Log;

import com.bririnix.newpack.JSONParserResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONParser  {
	
	public static JSONParserResponse getJSONFromUrl(String urlString) {
		JSONParserResponse jsonParserResponse = new JSONParserResponse();
		String json = "";
		JSONObject jsonObject = null;
		HttpURLConnection conn = null;

		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			// Read before the body; for a status of 400 or above getInputStream throws, so the
			// code ends in the IOException branch and the status is never recorded.
			int codigo = conn.getResponseCode();
			InputStream in = new BufferedInputStream(conn.getInputStream());
			json = JSONParser.readStream(in);
			// The body must be a single JSON object; an array or an empty body throws
			// JSONException.
			jsonObject = new JSONObject(new JSONTokener(json));

			jsonParserResponse.setResultJSONObject(jsonObject);
			jsonParserResponse.setStatusCode(codigo);
			jsonParserResponse.setError(null);
			return jsonParserResponse;
		} catch (MalformedURLException e) {
			Log.e("TAG", "MalformedURLException");
			jsonParserResponse.setError("MalformedURLException");
			return jsonParserResponse;
		} catch (IOException e) {
			Log.e("TAG", "IOException");
			jsonParserResponse.setError("IOException");
			return jsonParserResponse;
		}
		 catch (JSONException e) {
			Log.e("TAG", "JSONException");
			jsonParserResponse.setError("JSONException");
			return jsonParserResponse;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	
	private static String readStream(InputStream in) {
		StringBuffer totalString = new StringBuffer("");
		BufferedReader bf = null;
		try {
			bf = new BufferedReader(new InputStreamReader(in));

			String line = "";
			// readLine drops line breaks, so a body of "{\"a\":" newline "1}" is joined to
			// "{\"a\":1}"; a read error ends the loop and returns what was read so far.
			while ((line = bf.readLine()) != null) {
				totalString.append(line);
			}

		} catch (IOException e) {
			Log.e("TAG", "IOException");
		} finally {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The body is parsed as it came, so text values keep their markup, entities and spaces.
		return totalString.toString();
	}

}
