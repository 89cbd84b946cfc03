/*
 * Lists the message box entries in stored order and deletes one on confirmation. Deletion reads
 * the array again, keeps the entries whose suffix does not match the id, writes the array back,
 * and rebuilds the list.
 */
package com.mobile.alerterpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobile.alerterpro.adapter.MessageListItemAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The message box: the entries Application.updateMessageBox keeps, newest last, each
 * "title;;message;;date;;id".
 */
public class MessageActivity extends Activity {

	private SharedPreferences preferences;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		Application.frontActivity = this;
		preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);

		listView = (ListView) findViewById(R.id.listView1);
		showMessages();

		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showMessages() {
		// Missing or unparsable data gives an empty array, so the list is just empty.
		JSONArray messages = Application.readMessageBox(preferences);
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < messages.length(); i++) {
			items.add(messages.optString(i));
		}
		listView.setAdapter(new MessageListItemAdapter(this, items));
	}

	/**
	 * Id is the number after the last ";;" of an entry; for example, "Fire;;Smoke;;date;;7" is
	 * removed by deleteItem(7).
	 */
	public void deleteItem(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
		builder.setTitle("AlerterPro")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getString(R.string.confirm_delete));
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONArray messages = Application.readMessageBox(preferences);
				JSONArray kept = new JSONArray();
				for (int i = 0; i < messages.length(); i++) {
					// The ";;" prefix stops id 7 from matching an entry ending in ";;17", since
					// ";;17" does not end with ";;7".
					if (!messages.optString(i).endsWith(";;" + id)) {
						kept.put(messages.optString(i));
					}
				}
				// Only "messageBox" is rewritten; "messageId" keeps counting, so later entries
				// never reuse a deleted id.
				preferences.edit().putString("messageBox", kept.toString()).commit();
				// Builds a new adapter from the stored array, so the list shows exactly what was
				// kept.
				showMessages();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
}
