/*
 * Manages the groups this phone has joined. It loads them from numbered preference slots into a
 * list, and lets the user toggle, add or delete them. Every change first subscribes or
 * unsubscribes the push channel named by the group's code through setChannel, then rewrites all
 * slots and refreshes the list through saveGroups. List position, slot number and adapter position
 * are the same index throughout.
 */
package com.mobile.alerterpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.alerterpro.adapter.Group;
import com.parse.ParsePush;

import java.util.ArrayList;

/**
 * The groups this phone has joined, kept in the preferences as group0_* to group(n-1)_* with
 * "groupNum" as the count. An active group's code is a push channel of this installation.
 */
public class GroupActivity extends Activity {

	private SharedPreferences preferences;
	/**
	 * The in-memory copy that every change edits; saveGroups writes it back to the preferences.
	 */
	private ArrayList<Group> groups;
	private ListView listView;
	private TextView txtNoGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		Application.frontActivity = this;
		preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);

		groups = new ArrayList<Group>();
		// A missing count gives 0, so a fresh install shows an empty list.
		int groupNum = preferences.getInt("groupNum", 0);
		for (int i = 0; i < groupNum; i++) {
			Group group = new Group();
			group.setName(preferences.getString("group" + i + "_name", ""));
			group.setCode(preferences.getString("group" + i + "_code", ""));
			group.setPassword(preferences.getString("group" + i + "_password", ""));
			// Active is meant to be 1 or 0. setChannel and the row icon test only for 1, so any
			// other value counts as inactive, and a tap turns it to 1.
			group.setActive(preferences.getInt("group" + i + "_active", 0));
			groups.add(group);
		}

		txtNoGroups = (TextView) findViewById(R.id.txtNoGroups);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(new GroupAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Group group = groups.get(position);
				// The state is flipped before setChannel and saveGroups, so the subscription and
				// the stored flag both follow the new value.
				group.setActive(group.getActive() == 1 ? 0 : 1);
				setChannel(group);
				saveGroups();
			}
		});
		// Rewrites the same data, but it is also what sets the no-groups label and refreshes the
		// list on first show.
		saveGroups();

		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageView imgAdd = (ImageView) findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddGroupDialog();
			}
		});
	}

	private void showAddGroupDialog() {
		final Dialog d = new Dialog(this);
		d.setTitle("Join a group");
		d.setContentView(R.layout.add_group_dialog);
		final EditText txtName = (EditText) d.findViewById(R.id.editText1);
		final EditText txtCode = (EditText) d.findViewById(R.id.editText2);
		final EditText txtPassword = (EditText) d.findViewById(R.id.editText3);
		Button btnDone = (Button) d.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = txtCode.getText().toString().trim();
				// Only the code is required; the name and password may be empty.
				if (code.equals("")) {
					showAlert(R.string.type_code);
					return;
				}
				// Duplicates are matched exactly on the trimmed code, so case differences count as
				// different groups.
				for (Group group : groups) {
					if (group.getCode().equals(code)) {
						showAlert(R.string.already_joined);
						return;
					}
				}
				Group group = new Group();
				group.setName(txtName.getText().toString().trim());
				group.setCode(code);
				group.setPassword(txtPassword.getText().toString().trim());
				// New groups start active and are subscribed at once.
				group.setActive(1);
				groups.add(group);
				setChannel(group);
				saveGroups();
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * Index is the row position captured when the row was drawn. saveGroups redraws the list after
	 * each change, so positions stay current.
	 */
	public void deleteGroup(final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
		builder.setTitle("AlerterPro")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getString(R.string.confirm_delete_group));
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Removing shifts later groups down one, and saveGroups rewrites them into lower
				// slots. The old last slot stays in the preferences but lies past groupNum, so it
				// is never read.
				Group group = groups.remove(index);
				// Marked inactive only so setChannel takes the unsubscribe branch.
				group.setActive(0);
				setChannel(group);
				saveGroups();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	private void setChannel(Group group) {
		if (group.getActive() == 1) {
			ParsePush.subscribeInBackground(group.getCode());
		} else {
			ParsePush.unsubscribeInBackground(group.getCode());
		}
	}

	/** Writes the list back to slots 0..n-1 and shows it. */
	private void saveGroups() {
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			editor.putString("group" + i + "_name", group.getName());
			editor.putString("group" + i + "_code", group.getCode());
			editor.putString("group" + i + "_password", group.getPassword());
			editor.putInt("group" + i + "_active", group.getActive());
		}
		// The count is what the loader trusts, so it must match the slots written above in the
		// same commit.
		editor.putInt("groupNum", groups.size());
		editor.commit();

		txtNoGroups.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	private void showAlert(int message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(GroupActivity.this);
		alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getString(message));
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
			}
		});
		alert.create().show();
	}

	private class GroupAdapter extends BaseAdapter {
		public int getCount() {
			return groups.size();
		}

		public Object getItem(int position) {
			return groups.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View vi = LayoutInflater.from(GroupActivity.this).inflate(R.layout.list_group_item, parent, false);
			Group group = groups.get(position);
			((TextView) vi.findViewById(R.id.textView1)).setText(group.getName());
			((TextView) vi.findViewById(R.id.textView2)).setText(group.getCode());
			((ImageView) vi.findViewById(R.id.imageView1))
					.setImageResource(group.getActive() == 1 ? R.drawable.green : R.drawable.red);
			vi.findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteGroup(position);
				}
			});
			return vi;
		}
	}
}
