/*
 * Sends messages from the app to the server API. Pipe-delimited parameter strings are split and
 * routed to one of two flows. The "simple" flow asks the user to type the text, and the "quick"
 * flow sends preset text. Both first GET an availability path for the recipient, and they post
 * only when the returned JSON "count" is not "0". Feedback and forms messages skip that check and
 * POST a multipart body on an AsyncTask. Those requests are signed with HMAC-SHA1 over the method,
 * protocol, host and path, keyed by a value from SecurePreferences. Across every sender, a roundID
 * of 0 selects the client-level communicate path instead of a golfer's round path.
 */
package com.tordeno.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.tordeno.android.golfer.R;
import com.tordeno.android.location.ApplicationPS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Communicate {
	static final String TAG = "Communicate" ;
	/**
	 * Passes roundID 0, which later selects the clients/{id}/communicate path instead of a round
	 * path.
	 */
	public static void sendMessage(String[] params,Context context){
		sendMessage(params, context,0);
	}
	/**
	 * The pipe is escaped because split takes a regex, and a bare "|" would split between every
	 * character. Java's split also drops trailing empty fields, so "a|b||" yields two elements,
	 * not four.
	 */
	public static void sendMessage(String params,Context context){
		String[] arrParams = params.split("\\|");
		sendMessage(arrParams, context);
	}
	public static void sendMessage(String params,Context context,int roundID){
		String[] arrParams = params.split("\\|");
		sendMessage(arrParams, context,roundID);
	}

	/**
	 * Field 3 picks the flow: "simple" prompts for text, while "quick", "server" and "clubs" all
	 * send preset text. Only when field 3 matches none of these is field 2 checked for
	 * "configurablemessage". Any other input sends nothing. Matching is case-sensitive, and the
	 * array needs at least four elements to read field 3.
	 */
	public static void sendMessage(String[] params,Context context,int roundID){
		if(params[3].contentEquals("simple")){
			sendSimpleMessage(params,context,roundID);
		}else if(params[3].contentEquals("quick")){
			sendQuickMessage(params,context,roundID);
		}else if(params[3].contentEquals("server")){
			sendQuickMessage(params,context,roundID);
		}else if(params[3].contentEquals("clubs")){
			sendQuickMessage(params,context,roundID);
		}else if(params[2].contentEquals("configurablemessage")){
			sendQuickMessage(params,context, roundID);
		}
	}

	/**
	 * Reads until read() returns -1, copying only len bytes per pass so stale bytes from an
	 * earlier, longer read are never written. The stream is left open; the caller owns it.
	 */
	public static byte[] getBytes(InputStream inputStream) throws IOException{
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		while((len = inputStream.read(buffer)) != -1){
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}


	/**
	 * Returns the DATA column of the first row the content resolver gives for the URI. The finally
	 * block closes the cursor on every exit, including when getColumnIndexOrThrow throws because
	 * the column is absent.
	 */
	public static String getRealPathFromURI(Context con,Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = con.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index =cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns as soon as the task is queued. Success or failure is only logged from the background
	 * thread, so the caller never learns the outcome.
	 */
	public static void sendFeedbackMessage(final String who,final Context context,final String customMessage,final File imgURI) throws IOException, URISyntaxException{

		String baseURL = context.getString(R.string.api_base_url);

		// The format adds no separator, so the base URL must end with a slash; a base of B/ and
		// client ID 12 give B/clients/12/communicate.
		final String urlString =
				String.format("%sclients/%s/communicate",
						baseURL,
						ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id)
				);


		AsyncTask t = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] args) {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urlString);
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				// The picture part is optional; with a null file the body carries only the three
				// text fields.
				if(imgURI != null) {
					ContentBody cbFile = new FileBody(imgURI);
					entityBuilder.addPart("picture", cbFile);
				}
				entityBuilder.addTextBody("subject", "Feedback Message");
				entityBuilder.addTextBody("message", customMessage);
				entityBuilder.addTextBody("with", who);
				HttpEntity entity = entityBuilder.build();
				post.setEntity(entity);

				URL url = null;
				try {
					url = new URL(urlString);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				// Only the path, plus "?query" when one exists, is signed, not the full URL.
				String urlFragmentToSign = url.getPath();

				if(url.getQuery() != null) {
					urlFragmentToSign += "?" + url.getQuery();
				}

				URI uri = null;
				try {
					uri = new URI(baseURL);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				// The host is taken from the base URL and the protocol from the full URL. The
				// empty last element in the join below makes the signed text end with a newline,
				// for example "POST\nhttps\nhost\n/clients/12/communicate\n".
				String host = uri.getHost();
				String protocol = url.getProtocol();

				// Signed text: method, protocol, host and path, one per line
				String signatureSource = TextUtils.join("\n",
						new String[] { "POST", protocol, host, urlFragmentToSign, ""});

				// The "salt" entry of these preferences becomes the HMAC key.
				SecurePreferences preferences =
						new SecurePreferences(context,
								"secure-preferences",
								"SECURE_PREFERENCES_KEY",
								true);

				String userToken = preferences.getString("salt");
				// Integer.valueOf throws NumberFormatException if the stored golfer ID is not
				// numeric.
				Integer golferID = Integer.valueOf(Common.getGolferID(context));
				// If signing throws, sig stays "" and the request is still sent with an empty
				// signature header.
				String sig="";
				try {
					sig=generateSignature(signatureSource, userToken);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
				post.setHeader("API_SIGNATURE", sig);
				// The timestamp is whole seconds, since dividing by 1000 truncates; 12345 ms gives
				// "12". It is sent as a header but is not part of the signed text.
				post.setHeader("API_TIMESTAMP", new Long(System.currentTimeMillis()/1000L).toString());
				post.setHeader("API_KEY_ID", new Integer(golferID).toString());
				HttpResponse result = null;
				try {
					result = client.execute(post);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// result stays null when execute threw; the body is read here only to be logged.
				if (result != null) {
					HttpEntity response = result.getEntity();
					try {
						String res = EntityUtils.toString(response);
						Log.v("resultblah", res);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				super.onPostExecute(o);
			}
		};
		t.execute();
	}

	/**
	 * Keys HMAC-SHA1 with the UTF-8 bytes of key and hashes the UTF-8 bytes of data. The 20-byte
	 * digest encodes to 28 Base64 characters, and NO_WRAP keeps them on one line so they fit in a
	 * header.
	 */
	protected static String generateSignature(String data, String key)
			throws java.io.UnsupportedEncodingException,
			java.security.NoSuchAlgorithmException,
			java.security.InvalidKeyException {
		final String HMAC_ALGORITHM = "HmacSHA1";

		javax.crypto.spec.SecretKeySpec signingKey = new javax.crypto.spec.SecretKeySpec(key.getBytes("UTF-8"), HMAC_ALGORITHM);
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance(HMAC_ALGORITHM);
		mac.init(signingKey);

		byte[] rawHmac =mac.doFinal( data.getBytes("UTF-8"));


		return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
	}


	/**
	 * Fields 4 to 7 (who, prompt, unavailable text, subject) are required. Fields 8 to 10 are
	 * optional and fall back to the defaults below.
	 */
	private static void sendSimpleMessage(String[] params,Context context,final int roundID){
		Log.d(TAG,"Simple message starting...");

		final String who = params[4];
		final String prompt = params[5];
		final String unavailableMsg = params[6];
		final String subject = params[7];

		String tempMessage = "";
		String tempAutoRespondTitle ="Thank you.";
		String tempAutoRespondMessage = "Your message has been sent.";
		// The checks are nested, so a 10-element array sets the hint and the title but keeps the
		// default auto-response message.
		if(params.length > 8){
			tempMessage = params[8];
			if(params.length > 9){
				tempAutoRespondTitle = params[9];
			if(params.length > 10){
				tempAutoRespondMessage = params[10];}
			}
		}
		// The anonymous listeners below capture locals, so the values chosen above are copied into
		// final variables.
		final String message = tempMessage;
		final String autoRespondTitle = tempAutoRespondTitle;
		final String autoRespondMessage = tempAutoRespondMessage;


		WebRequest wr = new WebRequest(context
				,context.getString(R.string.api_base_url)) {
			@Override
			public void onPostExecute(String response) {
				Log.d("WebRequest", response);
				try {
					JSONObject json = new JSONObject(response);
					// The count is compared as a string; "0" shows the unavailable dialog, and any
					// other value opens the prompt. A response with no "count" throws
					// JSONException, which is logged and shows nothing.
					if(json.getString("count").contentEquals("0")){
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(unavailableMsg)
								.setTitle("Unavailable")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// User clicked OK button
									}
								});
						// Create the AlertDialog
						final AlertDialog d = builder.create();
						d.show();
					}else {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle(prompt);
						// Field 8 is shown only as a hint; the text posted is whatever the user
						// types when Send is pressed, even if empty.
						final EditText input = new EditText(context);
						input.setHint(message);
						input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						alert.setView(input);
						alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								final String final_textbox = input.getText().toString();
								try {
									JSONObject json = new JSONObject();
									json.put("subject", subject);
									json.put("message", final_textbox);
									json.put("with", who);


									WebRequest wr = new WebRequest(context
											, context.getString(R.string.api_base_url)) {
										@Override
										public void onPostExecute(String response) {
											// didError is inherited from WebRequest and is checked
											// only after the post completes.
											Log.d("WebRequest", "Result: " + response);
											// Title and message are joined with no separator. The
											// defaults show "Thank you.Your message has been
											// sent." A failed post says so instead.
											Toast.makeText(context,didError ? "Your message could not be sent." : autoRespondTitle + autoRespondMessage,Toast.LENGTH_SHORT).show();
										}
									};
									String path = "";
									// Comparing String.valueOf(roundID) to "0" is the same as
									// roundID == 0; otherwise the message goes to
									// golfers/{golferID}/rounds/{roundID}/communicate.
									if(String.valueOf(roundID).contentEquals("0"))
										path = String.format("clients/%s/communicate",
												ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id)
										);
									else
										path = String.format("golfers/%s/rounds/%s/communicate",
												Common.getGolferID(context), String.valueOf(roundID)
										);
									Log.d("WebRequest", "Final path - " + path);
									// For the post, the JSON body with subject, message and with
									// is passed as the fourth argument.
									wr.execute(path, "true", "post", json.toString());


								} catch (Exception e) {
									Log.e("WebRequest", e.getMessage());
								}

							}
						});

						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
							}
						});

						alert.show();
					}
				} catch (JSONException e) {
					Log.e("WebRequest", e.getMessage());
				}

			}


		};

		// The availability GET starts here. Both dialogs appear only after its response reaches
		// onPostExecute above, so this method returns before anything is shown.
		String path = String.format("clients/%s/available/%s",
				ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id),
				who
		);
		Log.d(TAG,"path: " + path);
		wr.execute(path,"true","get");

	}

	/**
	 * Needs at least 11 fields, since index 10 is read unconditionally, and an index error occurs
	 * before any request. Unlike the simple flow, field 5 is not read and no text is prompted:
	 * field 8 is sent as is.
	 */
	private static void sendQuickMessage(String[] params,Context context,final int roundID){
		Log.d(TAG,"Simple message starting...");

		final String who = params[4];
		final String unavailableMsg = params[6];
		final String subject = params[7];
		final String message = params[8];
		final String autoRespondTitle = params[9];
		final String autoRespondMessage = params[10];


		WebRequest wr = new WebRequest(context,context.getString(R.string.api_base_url)) {
			@Override
			public void onPostExecute(String response) {
				Log.d("WebRequest", response);
				try {
					JSONObject json = new JSONObject(response);
					// As in the simple flow, "0" means unavailable and stops the send; any other
					// count posts at once.
					if (json.getString("count").contentEquals("0")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(unavailableMsg)
								.setTitle("Unavailable")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// User clicked OK button
									}
								});
						// Create the AlertDialog
						final AlertDialog d = builder.create();
						d.show();
					} else {

						try {
							JSONObject messageJson = new JSONObject();
							messageJson.put("subject", subject);
							messageJson.put("message", message);
							messageJson.put("with", who);
							Log.d("WebRequest","Subject: " + subject + ", Message:" + message + ", With:" + who);

							WebRequest wr = new WebRequest(context,context.getString(R.string.api_base_url)) {
								@Override
								public void onPostExecute(String response) {
									Log.d("WebRequest", "Result: " + response);
									// On failure, a toast is shown and the method returns, so the
									// auto-response dialog appears only after a successful post.
									if (didError) {
										Toast.makeText(context, "Your message could not be sent.", Toast.LENGTH_SHORT).show();
										return;
									}
									AlertDialog alertDialog = new AlertDialog.Builder(context).create();

									// Setting Dialog Title
									alertDialog.setTitle(autoRespondTitle);

									// Setting Dialog Message
									alertDialog.setMessage(autoRespondMessage);

									// Setting OK Button
									alertDialog.setCancelable(false);
									// The dialog is not cancelable, so only this OK button closes
									// it; the listener does nothing else.
									alertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

										}
									});

									// Showing Alert Message
									alertDialog.show();
								}
							};
							String path = "";
							// Same path rule as the simple flow: roundID 0 goes to the client, and
							// any other value goes to the golfer's round.
							if(String.valueOf(roundID).contentEquals("0"))
								path = String.format("clients/%s/communicate",
										ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id)
								);
							else
								path = String.format("golfers/%s/rounds/%s/communicate",
										Common.getGolferID(context), String.valueOf(roundID)
								);
							Log.d("WebRequest", "Final path - " + path);
							wr.execute(path, "true", "post", messageJson.toString());


						} catch (Exception e) {
							Log.e("WebRequest", e.getMessage());
						}
					}
				}catch (JSONException exception){
					Log.e("WebRequest",exception.getMessage());
				}

			}
		};

		// clients/{clientID}/available/{who}; the quick send proceeds only from this request's
		// callback.
		String path = String.format("clients/%s/available/%s",
				ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id),
				who
		);
		Log.d(TAG, "path: " + path);
		wr.execute(path, "true", "get");

	}

	/**
	 * Builds the same signed multipart POST as the feedback sender. The differences are that the
	 * subject comes from the caller and no picture part is added.
	 */
	public static void sendFormsMessage(final String who,final String emailSubject,final Context context,final String customMsg) throws IOException, URISyntaxException {
		String baseURL = context.getString(R.string.api_base_url);

		final String urlString =
				String.format("%sclients/%s/communicate",
						baseURL,
						ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id)
				);;

		AsyncTask t = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] args) {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urlString);
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				entityBuilder.addTextBody("subject",emailSubject);
				entityBuilder.addTextBody("message",customMsg);
				entityBuilder.addTextBody("with", who);
				HttpEntity entity = entityBuilder.build();
				post.setEntity(entity);


				URL url = null;
				try {
					url = new URL(urlString);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				// The signed path and host are derived exactly as in the feedback sender; the
				// server-side check depends on both building identical text.
				String urlFragmentToSign = url.getPath();

				if(url.getQuery() != null) {
					urlFragmentToSign += "?" + url.getQuery();
				}

				URI uri = null;
				try {
					uri = new URI(baseURL);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				String host = uri.getHost();
				String protocol = url.getProtocol();

				// Signed text: method, protocol, host and path, one per line
				String signatureSource = TextUtils.join("\n",
						new String[] { "POST", protocol, host, urlFragmentToSign, ""});

				SecurePreferences preferences =
						new SecurePreferences(context,
								"secure-preferences",
								"SECURE_PREFERENCES_KEY",
								true);

				String userToken = preferences.getString("salt");
				// This golfer ID is sent as API_KEY_ID, while the "salt" value read just above
				// signs the request.
				Integer golferID = Integer.valueOf(Common.getGolferID(context));
				String sig="";
				try {
					sig=generateSignature(signatureSource, userToken);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
				post.setHeader("API_SIGNATURE", sig);
				post.setHeader("API_TIMESTAMP", new Long(System.currentTimeMillis()/1000L).toString());
				post.setHeader("API_KEY_ID", new Integer(golferID).toString());
				HttpResponse result = null;
				try {
					result = client.execute(post);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The response is only logged. The caller gets no result, and onPostExecute below
				// adds nothing beyond the base call.
				if (result != null) {
					HttpEntity response = result.getEntity();
					try {
						String res = EntityUtils.toString(response);
						Log.v("resultblah", res);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				super.onPostExecute(o);
			}
		};


		t.execute();





	}
}
