/*
 * Sets up the app process: Parse is initialized once from string resources, this installation is
 * saved, and a background task loads the alert category names from the backend into categoryList.
 * It also keeps the message box, a JSON array of strings in the shared preferences, which
 * MessageActivity reads through readMessageBox and prunes by each entry's trailing id.
 * updateMessageBox reaches the preferences through the static instance, so it works only after
 * onCreate has run.
 */
package com.mobile.alerterpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseInstallation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's process: it sets up Parse from the settings in strings.xml, loads the alert categories
 * that the backend offers, and keeps the message box.
 */
public class Application extends android.app.Application {

	public MainActivity activity;
	public static Activity frontActivity;
	public static Activity settingsActivity;
	/**
	 * Starts empty, so readers see zero categories until the task succeeds; the task replaces the
	 * whole array rather than filling it in place.
	 */
	public static String[] categoryList = new String[0];

	private static Application instance;
	// Parse may be initialized only once in a process.
	private static boolean isParseReady = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before anything calls updateMessageBox, which reads the preferences through
		// this field.
		instance = this;

		if (!isParseReady) {
			Parse.initialize(new Parse.Configuration.Builder(this)
					.applicationId(getString(R.string.parse_application_id))
					.clientKey(getString(R.string.parse_client_key))
					.server(getString(R.string.parse_server))
					.build());
			isParseReady = true;
		}
		ParseInstallation.getCurrentInstallation().saveInBackground();

		CategoryListTask task = new CategoryListTask();
		// doInBackground reads only the first URL of the array.
		task.execute(new String[] { getString(R.string.backend_url) + "categorylist.php" });
	}

	/**
	 * Keeps one "title;;message;;date" entry in the message box, with an id appended.
	 */
	public static void updateMessageBox(String entry) {
		SharedPreferences preferences = instance.getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);
		// The counter comes from "messageId" plus one, so the first entry ever gets id 1. Deleting
		// entries never lowers it, so each new entry gets a fresh suffix, and
		// MessageActivity.deleteItem matches on that suffix.
		int id = preferences.getInt("messageId", 0) + 1;
		JSONArray messages = readMessageBox(preferences);
		messages.put(entry + ";;" + id);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("messageId", id);
		editor.putString("messageBox", messages.toString());
		editor.commit();
	}

	static JSONArray readMessageBox(SharedPreferences preferences) {
		try {
			// A missing key yields "[]", an empty array. Text that does not parse also yields an
			// empty array, so the next update overwrites it.
			return new JSONArray(preferences.getString("messageBox", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private class CategoryListTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// On any failure the response stays "" or partial. onPostExecute then fails to parse
			// it and logs, and categoryList keeps its old value.
			String response = "";

			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urls[0]);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", "list"));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse execute = client.execute(httpPost);
				InputStream content = execute.getEntity().getContent();

				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				// readLine drops line breaks, so the lines are joined with no separator, which
				// JSON tolerates.
				while ((s = buffer.readLine()) != null) {
					response += s;
				}
			} catch (Exception e) {
				Log.e("dev", "category list: " + e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The body must be an object with a "response" array. For example,
				// {"response":["Fire","Flood"]} gives a list of length 2.
				JSONArray names = new JSONObject(result).getJSONArray("response");
				String[] list = new String[names.length()];
				for (int i = 0; i < names.length(); i++) {
					list[i] = names.getString(i);
				}
				// Runs on the main thread, so readers there never see a half-filled array.
				categoryList = list;
			} catch (JSONException e) {
				Log.e("dev", "category list: " + result);
			}
		}
	}
}
