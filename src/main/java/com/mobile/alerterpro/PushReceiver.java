package com.mobile.alerterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the pushes that Parse's ParsePushBroadcastReceiver hands on for "com.dev.UPDATE_STATUS":
 * each key of the push's JSON goes into MainActivity.params, and the running MainActivity handles
 * it, or a new one does when none is running.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
			Hashtable<String, String> params = new Hashtable<String, String>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				params.put(key, json.getString(key));
			}
			MainActivity.params = params;
			MainActivity.isPush = true;

			MainActivity activity = ((Application) context.getApplicationContext()).activity;
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				activity.handlePush();
			} else {
				Intent main = new Intent(context, MainActivity.class);
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(main);
			}
		} catch (JSONException e) {
			Log.e("dev", "push: " + e);
		}
	}
}
