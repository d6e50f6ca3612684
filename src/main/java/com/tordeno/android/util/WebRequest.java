/*
 * Runs one HTTP request against baseURL plus a fragment and returns the response body as a single
 * string, either on a worker thread through AsyncTask.execute or inline through
 * executeSynchronous. When signing is asked for, it joins the method, protocol, host, path with
 * query, and body with newlines. It signs that string with HMAC-SHA1 keyed by a salt from secure
 * storage and sends the signature with a timestamp and key ID as headers. Built with a
 * ProgressDialogActivity and with progressMessage set, it starts progress before the request and
 * ends it after, both on the UI thread. didError and responseCode stay on the instance for the
 * caller to read afterwards.
 */
package com.tordeno.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tordeno.android.widget.ProgressDialogActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebRequest extends AsyncTask<String, Void, String> {
	final String TAG = "WebRequest";
	protected String baseURL;
	
	/*
	 * execute(String...) params:
	 * 		0 required: fragment to be appended to base URL
	 * 		1 required: boolean if the request must be signed
	 * 		2 optional String: method ("GET", "POST", etc.)
	 * 		3 optional String: JSON body
	 * 		4 optional String: if present, the body is left out of the signature
	 */
	protected Context context;
	protected ProgressDialogActivity contextActivity;
	/**
	 * Must be set before running; without it, or without the ProgressDialogActivity constructor,
	 * no progress is shown.
	 */
	public String progressMessage;
	/**
	 * Only ever set to true here, starting false for each new instance.
	 */
	public boolean didError = false;
	/**
	 * Stays 0 when the request throws before any response arrives.
	 */
	public int responseCode = 0;
	
	byte[] image;
	
	public WebRequest(Context context, String baseURL) {
		this.context = context;
		this.baseURL = baseURL;
	}
	
	public WebRequest(Context context, String baseURL, byte[] image) {
		this.context = context;
		this.baseURL = baseURL;
		this.image = image;
	}
	
	/**
	 * Only this constructor sets contextActivity, so only it turns on the progress calls.
	 */
	public WebRequest(ProgressDialogActivity context, String baseURL) {
		this.contextActivity = context;
		this.context = context;
		this.baseURL = baseURL;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return executeSynchronous(params);
	}
	
	public String executeSynchronous(String... params) {
		String urlString = baseURL + params[0];

		// Boolean.valueOf is true only for "true" in any case; any other text means an unsigned
		// request.
		Boolean secure = Boolean.valueOf(params[1]);
		String type = "GET";
		String body = null;
		Boolean noAuth = false;

		// The method is upper-cased, so ("courses", "true", "get") becomes a signed GET.
		if (params.length >= 3) type = params[2].toUpperCase();
		if (params.length >= 4) body = params[3];
		if (params.length >= 5) noAuth = true;
		
		if (contextActivity != null && progressMessage != null) {
			contextActivity.runOnUiThread(new Runnable() {
				public void run() {
					contextActivity.startProgress(progressMessage);
				}
			});
		}

		String result = "";
		HttpURLConnection urlConnection = null;
		InputStream in;
		
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Accept", "application/json");
			
			if (secure) {
				String urlFragment = url.getPath();
				if (url.getQuery() != null) urlFragment += "?" + url.getQuery();
				String host = new URI(baseURL).getHost();
				String protocol = url.getProtocol();
				
				String signature;
				// Both branches join five lines; with noAuth the last is empty, the same as
				// signing a null body.
				if (noAuth) {
					signature = TextUtils.join("\n",
								new String[]{ type, protocol, host, urlFragment, ""});
				} else {
					signature = TextUtils.join("\n",
							new String[]{ type, protocol, host, urlFragment, body == null ? "" : body});
				}
				
				// Get API salt
				SecurePreferences preferences = new SecurePreferences(context, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
				String userToken = preferences.getString("salt");
				
				// Get API key ID
				Integer apiKeyID = Integer.valueOf(Common.getGolferID(context));

				// Whole seconds since the epoch; the timestamp is not part of the signed string.
				urlConnection.setRequestProperty("API_TIMESTAMP", ((Long) (System.currentTimeMillis() / 1000)).toString());
				urlConnection.setRequestProperty("API_KEY_ID", Integer.valueOf(apiKeyID).toString());
				urlConnection.setRequestProperty("API_SIGNATURE", generateSignature(signature, userToken));
			}
	
			// setDoOutput(true) makes HttpURLConnection turn a GET into a POST, so it is applied
			// only to other methods.
			if (!type.equalsIgnoreCase("GET")) {
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod(type);
	
				if (body != null) {
					urlConnection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = null;
	
					try {
						// Opening the output stream sends the headers, so Content-Type and the
						// signature headers must already be set.
						out = urlConnection.getOutputStream();
	
						// send the request body
						out.write(body.getBytes());
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				}
			}
			
			// A code of 400 or above sets didError and leaves result as "". An exception sets
			// didError and returns its message, or "" when it has none.
			responseCode = urlConnection.getResponseCode();
			if (responseCode < 400) {
				in = new BufferedInputStream(urlConnection.getInputStream());
				result = convertStreamToString(in);
			} else {
				didError = true;
			}
		} catch (Exception e) {
			didError = true;
			Log.e("Ooopsie", e.toString());
			result = e.getMessage() != null ? e.getMessage() : "";
		} finally {
			// disconnect runs after success, an error code or an exception alike.
			if (urlConnection != null) urlConnection.disconnect();
		}
		
		Log.d(TAG, result);
		
		// Ending progress uses the same condition as starting it above, so a started dialog is
		// ended on every path.
		if (contextActivity != null && progressMessage != null) {
			contextActivity.runOnUiThread(new Runnable() {
				public void run() {
					contextActivity.endProgress();
				}
			});
		}
		
		return result;
	}
	
	/**
	 * readLine drops line breaks, so "a\nb" comes back as "ab"; bytes are decoded with the default
	 * charset.
	 */
	static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}
	
	/**
	 * The 20-byte HMAC-SHA1 digest encodes to 28 Base64 characters, with no line break (a header
	 * value can't hold one).
	 */
	protected String generateSignature(String stringToSign, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
		// The salt's UTF-8 bytes form the key; a null salt throws here, and executeSynchronous
		// catches it as an error.
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM);
		Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(stringToSign.getBytes("UTF-8"));
		return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
	}
	
	@SuppressLint("SimpleDateFormat")
	protected String getISOTime() {
		// Gives the UTC date and time followed directly by the zone's short name, with no
		// separator.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}
}
