/*
 * Edits the alerter's settings on one screen: the alert, vibrate, remote-map and location
 * switches, four numeric codes, the alert sound, volume and sound category, the user's name, and
 * device-admin uninstall protection. onCreate loads every value from the private preferences file
 * into fields and views. The dialogs change only those fields until saveChanges writes them all
 * back. The isChanged field grades pending edits: 0 means none, 1 means local only, and 2 means
 * the server needs them. At level 2, saveChanges also stores the emergency and map codes on the
 * Parse user and then posts the profile to the backend. Category downloads run through
 * AlertCategoryTask and then DownloadRingtonesTask, which fetches absent sound files into app
 * storage and rebuilds the category and sound lists from preferences.
 */
package com.mobile.alerterpro;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
	
	private ImageView imgPrevent;
	/**
	 * Switch states mirrored from the preference keys enableAlert, enableVibrate and
	 * isUpdateLocation. isMenuShowing is the only record of whether the slide-up menu is open.
	 * isFromCategoryDialog is set true when the download dialog opens from the category picker and
	 * false when it opens from the menu.
	 */
	private boolean isAlert, isVibrate, isUpdateLocation, isMenuShowing, isFromCategoryDialog;
	private boolean isRemoteMap;
	/**
	 * map, emergency, alert and sPin hold the codes, and 0 means unset for alert and sPin. sound
	 * indexes soundList[category], and volume indexes volumeList (0 high, 1 medium, 2 low).
	 * category indexes both alertCatList and soundList, whose rows run parallel.
	 */
	private int map, emergency, alert, sPin, sound, volume, category, selectedSoundIndex, downloadIndex;
	/**
	 * Set by downloadRingtones on the worker thread when a file fails, and read in
	 * DownloadRingtonesTask.onPostExecute; AsyncTask makes the worker's writes visible there.
	 */
	private boolean downloadError;
	/**
	 * Copy of saveChanges' index kept for UpdateUserTask. A value of 1 makes the activity finish
	 * once the backend post has returned, whatever its result.
	 */
	private int afterCall;
	private TextView myNumber, remoteMapCode, emergencyCode, dismissCode, settingPin, alertSound, alertVolume, alertCategory;
	private String[] volumeList;
	private SharedPreferences preferences;
	private MediaPlayer mPlayer;
	private ProgressDialog progressDialog;
	private LinearLayout layoutMenu;
	private LinearLayout layoutOverlay;
	private EditText txtFirst;
	private EditText txtLast;
	private String categoryName;
	private String[] alertCatList;
	private JSONArray downloadedCats;
	
	/**
	 * Dirty level: 0 means nothing to save, 1 means changes kept only in preferences, and 2 means
	 * changes the server must also get (names, map or emergency code). Every setter raises it only
	 * when it is lower, so a later level-1 edit never downgrades a pending level-2 edit.
	 * saveChanges clears it.
	 */
	private int isChanged;
	/**
	 * Display names of the bundled sounds. While category 0 is active, entry i plays
	 * soundFileList[i].
	 */
	private String[] defaultSoundList = {
			"alarm 2", "alarm", "ringtone", "bell"
	};
	/**
	 * One row of sound names per entry of alertCatList, with row 0 holding the bundled sounds.
	 * refreshAlertCategoryList and AlertCategoryTask replace it once categories are downloaded.
	 */
	private String[][] soundList = {
			{
				"alarm 2", "alarm", "ringtone", "bell"
			}
	};
	/**
	 * Raw resources in the same order as defaultSoundList, so index 0, shown as "alarm 2", plays
	 * R.raw.siren.
	 */
	public static int[] soundFileList = {
		R.raw.siren, R.raw.alarm, R.raw.ringtone, R.raw.bell
	};
	
	/**
	 * Builds the screen from stored settings inside one try block. Any exception, for example a
	 * stored sound or category index beyond its array, stops the remaining setup and shows the
	 * exception text in a dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Application.frontActivity = this;
		
		// The uninstall-protection switch needs the policy manager and this receiver's component
		// both when it is drawn and in its click handler.
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    	deviceAdmin = new ComponentName(this, CustomDeviceAdminReceiver.class);
		
		try{
			volumeList = new String[] {
					"high", "medium", "low"
			};
			
			// The four switch values are replaced by the preference reads below, where a key that
			// was never written reads as false.
			isAlert = true;
			isRemoteMap = true;
			isVibrate = true;
			isUpdateLocation = false;
			mPlayer = null;
			isChanged = 0;
			afterCall = 0;
			isMenuShowing = false;
			category = 0;
			selectedSoundIndex = 0;
			isFromCategoryDialog = false;
			// One non-cancelable progress dialog is shared by the Parse save and both download
			// tasks, which show and hide it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.please_wait));
			// UpdateUserTask reads back this same file, so the backend receives the values
			// committed by saveChanges.
			preferences = getSharedPreferences("com.example.alerterpro",
                    Context.MODE_PRIVATE);
			
			isAlert = preferences.getBoolean("enableAlert", false);
			isRemoteMap = preferences.getBoolean("enableRemoteMap", false);
			isVibrate = preferences.getBoolean("enableVibrate", false);
			isUpdateLocation = preferences.getBoolean("isUpdateLocation", false);
			// Must run before the labels are filled, because alertCatList and soundList are
			// indexed at the end of this setup.
			refreshAlertCategoryList();
			
			ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
			imgBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With pending edits the user chooses: YES saves and then leaves through
					// saveChanges(1), and NO leaves and drops them. Without edits the screen
					// closes at once. This arrow is the way out, since onBackPressed does nothing.
					if(isChanged > 0){
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			        	builder.setTitle("AlerterPro")
			        	    .setIcon(android.R.drawable.ic_dialog_alert)
			        	    .setMessage(getResources().getString(R.string.confirm_close));
			        	builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {
			                	saveChanges(1);
			                }
			            });
			        	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {
			                	finish();
			                }
			            });
			        	builder.create().show();
					}else{
						finish();
					}
					
				}
			});
			
			txtFirst = (EditText) findViewById(R.id.editText3);
			txtLast = (EditText) findViewById(R.id.editText4);
			txtFirst.setText(preferences.getString("firstName", ""));
			txtLast.setText(preferences.getString("lastName", ""));
			// Any focus change on either name field, gained or lost, raises the level to 2. Merely
			// visiting a field therefore makes the next save sync with the server.
			txtLast.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(isChanged<2)
						isChanged = 2;
				}
			});
			// Both name fields share this one listener object.
			txtFirst.setOnFocusChangeListener(txtLast.getOnFocusChangeListener());
			
			// Keeps the keyboard hidden when the screen opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			Typeface font = Typeface.createFromAsset(getAssets(),
					"bgothm.ttf");
			Typeface boldFont = Typeface.createFromAsset(getAssets(), "helvetica_bold.ttf");
			TextView label = (TextView) findViewById(R.id.textView1);
			label.setTypeface(font);
			
			myNumber = (TextView) findViewById(R.id.textView2);
			myNumber.setTypeface(boldFont);
			
			TextView tmpView = (TextView) findViewById(R.id.textView3);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView4);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView5);
			tmpView.setTypeface(font);
			
			remoteMapCode = (TextView) findViewById(R.id.textView6);
			remoteMapCode.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView7);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView21);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView8);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView34);
			tmpView.setTypeface(font);
			
			alertSound = (TextView) findViewById(R.id.textView9);
			alertSound.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView10);
			tmpView.setTypeface(font);
			
			alertVolume = (TextView) findViewById(R.id.textView11);
			alertVolume.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView12);
			tmpView.setTypeface(font);
			
			emergencyCode = (TextView) findViewById(R.id.textView13);
			emergencyCode.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView14);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView16);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView17);
			tmpView.setTypeface(font);
			
			tmpView = (TextView) findViewById(R.id.textView31);
			tmpView.setTypeface(font);
			
			dismissCode = (TextView) findViewById(R.id.textView15);
			dismissCode.setTypeface(font);
			dismissCode.requestFocus();
			
			settingPin = (TextView) findViewById(R.id.textView33);
			settingPin.setTypeface(font);
			settingPin.requestFocus();
			
			tmpView = (TextView) findViewById(R.id.textView18);
			tmpView.setTypeface(font);
			
			alertCategory = (TextView) findViewById(R.id.textView19);
			alertCategory.setTypeface(font);
			
			layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
			layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
			layoutOverlay.setVisibility(View.GONE);
			// Tapping the dimmed overlay slides the menu back to translationY 0 over 200 ms and
			// hides the overlay. The 198 is in dp, so on a density-2 screen the menu travels 396
			// pixels.
			layoutOverlay.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isMenuShowing) {
						ObjectAnimator animation = ObjectAnimator.ofFloat(
							    layoutMenu,
							    "translationY",
							    -198 * getApplicationContext().getResources().getDisplayMetrics().density, 0);
						animation.setDuration(200);
						animation.start();
						layoutOverlay.setVisibility(View.GONE);
						isMenuShowing = false;
					}
				}
			});
			
			Button btnCancel = (Button) findViewById(R.id.btnCancel);
			// Closes the menu only; it does nothing when the menu is already hidden.
			btnCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isMenuShowing) {
						ObjectAnimator animation = ObjectAnimator.ofFloat(
							    layoutMenu,
							    "translationY",
							    -198 * getApplicationContext().getResources().getDisplayMetrics().density, 0);
						animation.setDuration(200);
						animation.start();
						layoutOverlay.setVisibility(View.GONE);
						isMenuShowing = false;
					}
				}
			});
			
			Button btnInfo = (Button) findViewById(R.id.btnInfo);
			// Acts only while the menu is open: it closes the menu first, then starts
			// InfoActivity. While the menu is hidden, the tap does nothing.
			btnInfo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isMenuShowing) {
						ObjectAnimator animation = ObjectAnimator.ofFloat(
							    layoutMenu,
							    "translationY",
							    -198 * getApplicationContext().getResources().getDisplayMetrics().density, 0);
						animation.setDuration(200);
						animation.start();
						layoutOverlay.setVisibility(View.GONE);
						isMenuShowing = false;
						
						Application.settingsActivity = SettingsActivity.this;
						Intent intent = new Intent(SettingsActivity.this, InfoActivity.class);
						startActivity(intent);
					}
				}
			});
			
			Button btnDownload = (Button) findViewById(R.id.btnDownload);
			// Opens the multi-choice download dialog directly from the menu.
			btnDownload.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isFromCategoryDialog = false;
					showCategoryDialog("Select a category");
				}
			});
			
			Button btnCopy = (Button) findViewById(R.id.btnCopy);
			btnCopy.setOnClickListener(new OnClickListener() {
				
				// Copies a four-line summary, e.g. "First Last", "Alerter Email: <username>",
				// "Emergency Code: 1234", "Map Code: 5678". The middle label reads from myNumber,
				// which holds the Parse username.
				@Override
				public void onClick(View v) {
					if(isMenuShowing) {
						ObjectAnimator animation = ObjectAnimator.ofFloat(
							    layoutMenu,
							    "translationY",
							    -198 * getApplicationContext().getResources().getDisplayMetrics().density, 0);
						animation.setDuration(200);
						animation.start();
						layoutOverlay.setVisibility(View.GONE);
						isMenuShowing = false;
					}
					String data = txtFirst.getText().toString().trim() + " " + txtLast.getText().toString().trim() + "\n";
					data += "Alerter Email: " + myNumber.getText().toString().trim() + "\n";
					data += "Emergency Code: " + emergencyCode.getText().toString().trim() + "\n";
					data += "Map Code: " + remoteMapCode.getText().toString().trim() + "\n";
					ClipboardManager clipMan = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

					clipMan.setText(data);
					Toast.makeText(SettingsActivity.this,
							getResources().getString(
									R.string.copied_clipboard),
							Toast.LENGTH_LONG).show();
				}
			});
			
			ImageView imgMenu = (ImageView) findViewById(R.id.imgMenu);
			// Toggles the menu. Opening animates translationY from 0 to -198 dp and shows the
			// overlay that catches outside taps, and closing runs the reverse. Every close path
			// must also reset isMenuShowing, or the next tap animates the wrong way.
			imgMenu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isMenuShowing) {
						ObjectAnimator animation = ObjectAnimator.ofFloat(
								    layoutMenu,
								    "translationY",
								    -198 * getApplicationContext().getResources().getDisplayMetrics().density, 0);
						animation.setDuration(200);
						animation.start();
						layoutOverlay.setVisibility(View.GONE);
						isMenuShowing = false;
					}else{
						ObjectAnimator animation = ObjectAnimator.ofFloat(
							    layoutMenu,
							    "translationY",
							    0, -198 * getApplicationContext().getResources().getDisplayMetrics().density);
						animation.setDuration(200);
						animation.start();
						layoutOverlay.setVisibility(View.VISIBLE);
						isMenuShowing = true;
					}
				}
			});
			
			final ImageView imgAlert = (ImageView) findViewById(R.id.imgAlert);
			imgAlert.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggling a checkbox is a level-1 change: it is saved locally and does not
					// trigger a server sync.
					if(isChanged<1)
						isChanged = 1;
					if(isAlert){
						isAlert = false;
						imgAlert.setImageResource(R.drawable.settings_unchecked);
					}else{
						isAlert = true;
						imgAlert.setImageResource(R.drawable.settings_checked);
					}
					
				}
			});
			// Draws the stored state, because the click handler above redraws only on taps.
			if(isAlert)
				imgAlert.setImageResource(R.drawable.settings_checked);
			else
				imgAlert.setImageResource(R.drawable.settings_unchecked);
			
			final ImageView imgRemoteMap = (ImageView) findViewById(R.id.imgRemoteMap);
			imgRemoteMap.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isChanged<1)
						isChanged = 1;
					if(isRemoteMap){
						isRemoteMap = false;
						imgRemoteMap.setImageResource(R.drawable.settings_unchecked);
					}else{
						isRemoteMap = true;
						imgRemoteMap.setImageResource(R.drawable.settings_checked);
					}
					
				}
			});
			if(isRemoteMap)
				imgRemoteMap.setImageResource(R.drawable.settings_checked);
			else
				imgRemoteMap.setImageResource(R.drawable.settings_unchecked);
						
			final ImageView imgVibrate = (ImageView) findViewById(R.id.imgVibrate);
			imgVibrate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isChanged<1)
						isChanged = 1;
					if(isVibrate){
						isVibrate = false;
						imgVibrate.setImageResource(R.drawable.settings_unchecked);
					}else{
						isVibrate = true;
						imgVibrate.setImageResource(R.drawable.settings_checked);
					}
					
				}
			});
			
			final ImageView imgUpdateLocation = (ImageView) findViewById(R.id.imgUpdateLocation);
			imgUpdateLocation.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Switching location updates off takes effect at once. Switching them on needs
					// the user's confirmation, and "No" leaves the switch and isChanged untouched.
					if(isUpdateLocation){
						if(isChanged<1)
							isChanged = 1;
						isUpdateLocation = false;
						imgUpdateLocation.setImageResource(R.drawable.off);
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			        	builder.setTitle("AlerterPro")
			        	    .setIcon(android.R.drawable.ic_dialog_alert)
			        	    .setMessage(getResources().getString(R.string.what_enhance));
			        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {
			                	if(isChanged<1)
									isChanged = 1;
			                	isUpdateLocation = true;
			    				imgUpdateLocation.setImageResource(R.drawable.on);
			                }
			            });
			        	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface arg0, int arg1) {
			                	
			                }
			            });
			        	builder.create().show();
					}					
				}
			});
			
			imgPrevent = (ImageView) findViewById(R.id.imgPrevent);
			imgPrevent.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When the app is not an admin, this asks the system to activate the receiver
					// and learns the outcome in onActivityResult. When it already is, the admin is
					// removed at once and the icon shows off. Neither branch marks the settings as
					// changed, because admin status lives in the system, not in the preferences
					// file.
					if (!devicePolicyManager.isAdminActive(deviceAdmin)) {
						Intent intent = new Intent(
								DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
								deviceAdmin);
						intent.putExtra(
								DevicePolicyManager.EXTRA_ADD_EXPLANATION,
								"In order to prevent uninstall, AlerterPro needs to be listed as “Device Admin” which will ask for permissions to do many actions. The only feature actually utilized by AlerterPro will be preventing the app from being uninstalled.");
						startActivityForResult(intent, ACTIVATION_REQUEST);
					} else {
						devicePolicyManager
								.removeActiveAdmin(deviceAdmin);
						imgPrevent
								.setImageResource(R.drawable.off);
					}
				}
			});
			if (devicePolicyManager
					.isAdminActive(deviceAdmin)) {
				imgPrevent.setImageResource(R.drawable.on);
			}else{
				imgPrevent.setImageResource(R.drawable.off);
			}
			
			if(isVibrate)
				imgVibrate.setImageResource(R.drawable.settings_checked);
			else
				imgVibrate.setImageResource(R.drawable.settings_unchecked);
			
			if(isUpdateLocation)
				imgUpdateLocation.setImageResource(R.drawable.on);
			else
				imgUpdateLocation.setImageResource(R.drawable.off);
			
			ImageView imgSave = (ImageView) findViewById(R.id.imgSave);
			// Save keeps the user on this screen, because index 0 means saveChanges never finishes
			// the activity itself.
			imgSave.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveChanges(0);
				}
			});
			
			// Each code row opens the numeric popup, and the second argument picks the field: 0 is
			// the map code, 1 the emergency code, 2 the dismiss code and 3 the settings PIN.
			RelativeLayout layoutMapCode = (RelativeLayout) findViewById(R.id.layoutMapCode);
			layoutMapCode.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showInputPopup(getResources().getString(R.string.remote_map), 0);
				}
			});
			
			RelativeLayout layoutEmergency = (RelativeLayout) findViewById(R.id.layoutEmergency);
			layoutEmergency.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showInputPopup(getResources().getString(R.string.emergency_code), 1);
				}
			});
			
			RelativeLayout layoutDismiss = (RelativeLayout) findViewById(R.id.layoutDismiss);
			layoutDismiss.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showInputPopup(getResources().getString(R.string.dismiss_alert), 2);
				}
			});
			
			RelativeLayout layoutSettingPin = (RelativeLayout) findViewById(R.id.layoutSettingPin);
			layoutSettingPin.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showInputPopup(getResources().getString(R.string.setting_pin), 3);
				}
			});
			
			// The sound row uses a list dialog instead of the picker, and it previews each sound
			// as it is tapped.
			RelativeLayout layoutSound = (RelativeLayout) findViewById(R.id.layoutSound);
			layoutSound.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSoundListDialog(getResources().getString(R.string.alert_sound));
				}
			});
			
			// The category and volume rows share show(), where 4 and 2 select which list fills the
			// NumberPicker.
			RelativeLayout layoutSoundCategory = (RelativeLayout) findViewById(R.id.layoutSoundCategory);
			layoutSoundCategory.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show("Select a category", 4);
				}
			});
			
			RelativeLayout layoutVolume = (RelativeLayout) findViewById(R.id.layoutVolume);
			layoutVolume.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show(getResources().getString(R.string.alert_volume), 2);
				}
			});
			
			// Working copies of every stored value. volume defaults to 2 (low) when it was never
			// saved.
			map = preferences.getInt("mapcode", 0);
			emergency = preferences.getInt("emergency", 0);
			alert = preferences.getInt("alert", 0);
			sPin = preferences.getInt("settingPin", 0);
			sound = preferences.getInt("sound", 0);
			volume = preferences.getInt("volume", 2);
			category = preferences.getInt("alertcategory", 0);
			
			// A zero map or emergency code shows as "0", while a zero dismiss code or PIN shows
			// blank, matching how showInputPopup treats 0 as unset for those two.
			remoteMapCode.setText(String.valueOf(preferences.getInt("mapcode", 0)));
			emergencyCode.setText(String.valueOf(preferences.getInt("emergency", 0)));
			if(preferences.getInt("alert", 0)!=0)
				dismissCode.setText(String.valueOf(preferences.getInt("alert", 0)));
			else
				dismissCode.setText("");
			if(preferences.getInt("settingPin", 0)!=0)
				settingPin.setText(String.valueOf(preferences.getInt("settingPin", 0)));
			else
				settingPin.setText("");
			// These lookups throw if the stored category or sound index no longer fits soundList
			// or alertCatList, which sends setup to the catch below.
			alertSound.setText((soundList[category][preferences.getInt("sound", 0)]).toUpperCase());
			alertVolume.setText(volumeList[preferences.getInt("volume", 2)].toUpperCase());
			alertCategory.setText(alertCatList[category].toUpperCase());
			
			ParseUser currentUser = ParseUser.getCurrentUser();
			String number = currentUser.getUsername();
			myNumber.setText(number);
			
		}catch (Exception ex){
			// Setup stops at the first failure, so views reached later keep their layout defaults
			// and may lack listeners. The dialog shows the exception's class and message.
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        	builder.setTitle("AlerterPro")
        	    .setIcon(android.R.drawable.ic_dialog_alert)
        	    .setMessage(ex.toString());
        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
        	builder.create().show();
		}
	}
	
	/**
	 * Back is disabled; the back arrow handles leaving, including its unsaved-changes check.
	 */
	@Override
	public void onBackPressed(){
		return;
	}
	
	/**
	 * Shows a 315 by 210 dp dialog with one text field prefilled from the chosen code. Done either
	 * stores a code and dismisses the dialog, or leaves the dialog open behind an error alert so
	 * the entry can be corrected.
	 */
	public void showInputPopup(String title, int index){
		final Dialog d= new Dialog(this);
		d.setTitle(title);
		d.setContentView(R.layout.input_dialog);
		d.getWindow().setLayout((int)(315 * getApplicationContext().getResources().getDisplayMetrics().density),
				(int)(210 * getApplicationContext().getResources().getDisplayMetrics().density));
		final EditText txt= (EditText) d.findViewById(R.id.editText1);
		Button btnDone = (Button) d.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For the dismiss code and PIN, an empty entry clears the value to 0 and is
				// accepted. For the map and emergency codes, an empty entry falls through to
				// parsing, fails and is rejected.
				if(index==2&&txt.getText().toString().trim().equals("")){
					if(txt.getText().toString().trim().equals("")){
						alert = 0;
						if(isChanged<1)
							isChanged = 1;
						dismissCode.setText("");
					}
					d.dismiss();
				}else if(index==3&&txt.getText().toString().trim().equals("")){
					if(txt.getText().toString().trim().equals("")){
						sPin = 0;
						if(isChanged<1)
							isChanged = 1;
						settingPin.setText("");
					}
					d.dismiss();
				}else{
					
					// Parse failures such as "abc" or "12a" keep value at 0 and clear isNumber.
					int value = 0;
					boolean isNumber = true;
					try{
						value = Integer.parseInt(txt.getText().toString().trim());
					}catch(Exception ex){
						isNumber = false;
					}
					// only positive four-digit codes are accepted
					if(value<=0)
						isNumber = false;
					// value % 1000 equals value exactly when value is below 1000, so 999 fails
					// here. A leading zero does not help, since "0123" parses to 123.
					if(value == value%1000)
						isNumber = false;
					// Integer division by 10000 is nonzero from 10000 upward, so 10000 fails and
					// 9999 passes.
					if(value/10000 > 0)
						isNumber = false;
					if(isNumber){
						// Map and emergency codes are level 2 because saveChanges sends them to
						// the Parse user and the backend. The dismiss code and PIN are level 1 and
						// stay on the device.
						switch(index){
						case 0:
							map = value;
							if(isChanged<2)
								isChanged = 2;
							remoteMapCode.setText(String.valueOf(map));
							break;
						case 1:
							emergency = value;
							if(isChanged<2)
								isChanged = 2;
							emergencyCode.setText(String.valueOf(emergency));
							break;
						case 2:
							alert = value;
							if(isChanged<1)
								isChanged = 1;
							dismissCode.setText(String.valueOf(alert));
							break;
						case 3:
							sPin = value;
							if(isChanged<1)
								isChanged = 1;
							settingPin.setText(String.valueOf(sPin));
							break;
						}
						d.dismiss();
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			        	builder.setTitle("AlerterPro")
			        	    .setIcon(android.R.drawable.ic_dialog_alert)
			        	    .setMessage(getResources().getString(R.string.numeric_value));
			        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {

			                }
			            });
			        	builder.create().show();
					}
				}
				
			}
		});
		
		// Prefill: map and emergency codes show their value even when it is 0. The dismiss code
		// and PIN show blank for 0, so pressing Done without typing clears them instead of being
		// rejected.
		switch(index){
		case 0:
			txt.setText(String.valueOf(map));
			break;
		case 1:
			txt.setText(String.valueOf(emergency));
			break;
		case 2:
			if(alert==0)
				txt.setText("");
			else
				txt.setText(String.valueOf(alert));
			break;
		case 3:
			if(sPin==0)
				txt.setText("");
			else
				txt.setText(String.valueOf(sPin));
			break;
		}
		
		d.show();
	}
	
	/**
	 * Shows a NumberPicker dialog for index 1 (sound), 2 (volume) or 4 (category, with its own
	 * layout and a download button). Picker values are 1-based, so stored index i is shown as i+1
	 * and read back as getValue() - 1. The Set button's tag carries index into its handler.
	 */
	public void show(String title, final int index){
		final Dialog d= new Dialog(this);
		d.setTitle(title);
		
		if(index==4)
			d.setContentView(R.layout.alert_category_select_dialog);
		else
			d.setContentView(R.layout.dialog);
		
		Button btnSet= (Button) d.findViewById(R.id.button2);
		Button btnCancel= (Button) d.findViewById(R.id.button1);
		
		btnSet.setTag(index);
		
		final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
		
		// Blocking descendant focus stops the picker's inner text field from taking focus and
		// raising the keyboard.
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The range runs from 1 to the length of the list shown; for example, with index 4 and two
		// downloaded categories it runs from 1 to 3.
		np.setMinValue(1);
		if(index==1){
			np.setMaxValue(soundList[category].length);
			np.setDisplayedValues(soundList[category]);
			np.setValue(sound+1);
		}if(index==2){
			np.setMaxValue(volumeList.length);
			np.setDisplayedValues(volumeList);
			np.setValue(volume+1);
		}if(index==4){
			np.setMaxValue(alertCatList.length);
			np.setDisplayedValues(alertCatList);
			np.setValue(category+1);
		}
		// Without wrapping, scrolling past the last entry stops there instead of jumping back to
		// the first.
		np.setWrapSelectorWheel(false);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Sound preview: the stream level follows the saved volume choice, 15 for high, 10
				// for medium and 5 for low, and newVal - 1 picks the sound in the current
				// category. Any earlier player is released first, so only one plays at a time.
				if(index==1){
					if(mPlayer != null){
						mPlayer.release();
						mPlayer = null;
					}
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Each loop also ends when a step leaves the level as it was: at the stream's
					// maximum or on a phone with a fixed volume.
					switch(volume){
					case 0:
						// High only raises the level, so a stream already at 15 or above is left
						// as it is.
						while(currentVolume<15){
							audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
							if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
								break;
						}
						break;
					case 1:
						// Medium and low move the level toward their target from either side. For
						// example, at 13, medium lowers it one step at a time to 10.
						if(currentVolume<10)
							while(currentVolume<10){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						else
							while(currentVolume>10){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						break;
					case 2:
						if(currentVolume<5)
							while(currentVolume<5){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						else
							while(currentVolume>5){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						break;
					}
					try{
						// Category 0 plays the bundled raw resource. Other categories play "<sound
						// name>.mp3" from the app's private files, which exists only if
						// downloadRingtones saved a file under that name. An absent or unreadable
						// file throws and is only logged, so nothing plays.
						if(category == 0)
							mPlayer = MediaPlayer.create(SettingsActivity.this, soundFileList[newVal - 1]);
						else{
							String filePath = (soundList[category][newVal - 1])+".mp3";
							mPlayer = new MediaPlayer();
							mPlayer.setDataSource(getFileStreamPath(filePath).getAbsolutePath());
							mPlayer.prepare();
						}
						mPlayer.setVolume(1f, 1f);
						mPlayer.start();
					}catch(Exception e){
						e.printStackTrace();
					}
				}if(index==2){
					if(mPlayer != null){
						mPlayer.release();
						mPlayer = null;
					}
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					switch(newVal - 1){
					case 0:
						while(currentVolume<15){
							audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
							if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
								break;
						}
						break;
					case 1:
						if(currentVolume<10)
							while(currentVolume<10){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						else
							while(currentVolume>10){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						break;
					case 2:
						if(currentVolume<5)
							while(currentVolume<5){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						else
							while(currentVolume>5){
								audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
								if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
									break;
							}
						break;
					}
					try{
						if(category == 0)
							mPlayer = MediaPlayer.create(SettingsActivity.this, soundFileList[sound]);
						else{
							String filePath = (soundList[category][sound])+".mp3";
							mPlayer = new MediaPlayer();
							mPlayer.setDataSource(getFileStreamPath(filePath).getAbsolutePath());
							mPlayer.prepare();
						}
						mPlayer.setVolume(1f, 1f);
						mPlayer.start();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		  
		// Set commits according to the tag. Sound and volume store the picker index as they are,
		// while a new category resets sound to 0 because the old index may not exist in the new
		// row. Any Set, even one that leaves the value unchanged, marks level 1.
		btnSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(Integer.parseInt(v.getTag().toString())){
				case 1:
					sound = np.getValue() - 1;
					alertSound.setText((soundList[category][sound]).toUpperCase());
					break;
				case 2:
					volume = np.getValue() - 1;
					alertVolume.setText((volumeList[volume]).toUpperCase());
					if(mPlayer != null){
						mPlayer.release();
						mPlayer = null;
					}
					break;
				case 4:
					category = np.getValue() - 1;
					alertCategory.setText((alertCatList[category]).toUpperCase());
					sound = 0;
					alertSound.setText((soundList[category][sound]).toUpperCase());
					break;
				}
				
				if(isChanged<1)
					isChanged = 1;
				d.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();				
			}
		});
		
		d.show();
		
		// Wired only for index 4, whose layout provides button3. The picker dialog is dismissed
		// before the download dialog opens.
		if(index==4){
			Button btnDownload = (Button) d.findViewById(R.id.button3);
			btnDownload.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					d.dismiss();
					isFromCategoryDialog = true;
					showCategoryDialog("Select a category");
				}
			});
		}
		
	}
	
	/**
	 * Commits every field to preferences synchronously and sets isSetup, whatever isChanged is. An
	 * index of 1 means leave afterwards: without a server sync the activity finishes here, and
	 * with one the finish waits for UpdateUserTask.
	 */
	private void saveChanges(int index){
		Editor editor = preferences.edit();
		editor.putBoolean("enableAlert", isAlert);
		editor.putBoolean("enableRemoteMap", isRemoteMap);
		editor.putInt("mapcode", map);
		editor.putBoolean("enableVibrate", isVibrate);
		editor.putBoolean("isUpdateLocation", isUpdateLocation);
		editor.putInt("sound", sound);
		editor.putInt("volume", volume);
		editor.putInt("alertcategory", category);
		editor.putInt("emergency", emergency);
		editor.putInt("alert", alert);
		editor.putInt("settingPin", sPin);
		editor.putBoolean("isSetup", true);
		editor.putString("firstName", txtFirst.getText().toString().trim());
		editor.putString("lastName", txtLast.getText().toString().trim());
		editor.commit();
		
		// Level 2 only: the codes go to the Parse user as strings, so 1234 is stored as "1234".
		if(isChanged==2){
			afterCall = index;
			progressDialog.show();
			final ParseUser user = ParseUser.getCurrentUser();
			user.put("emergency", String.valueOf(emergency));
			user.put("mapcode", String.valueOf(map));
			// Runs asynchronously. The callback comes back on the main thread after this method
			// has already returned and reset isChanged, so the failure branch can restore level 2.
			user.saveInBackground(new SaveCallback() {
				  @Override
				  public void done(ParseException e) {
					  progressDialog.hide();
					  if (e != null) {
						  // Not saved: the next Save tries again.
						  isChanged = 2;
						  Toast.makeText(SettingsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						  return;
					  }
					  	// The backend update starts only when the user confirms the success alert,
					  	// so both its post and any finish wait on that tap.
					  	AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			        	builder.setTitle("AlerterPro")
			        	    .setIcon(android.R.drawable.ic_dialog_alert)
			        	    .setMessage(getResources().getString(R.string.success_save));
			        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {
			                	UpdateUserTask task = new UpdateUserTask();
							    task.execute(new String[] { getString(R.string.backend_url) + "api/updateuser" });
			                }
			            });
			        	builder.create().show();
			    }
			});
		}else if(index==1){
			finish();
		}
		
		// Cleared whether or not a sync was started; a failed Parse save sets it back to 2 in its
		// callback.
		isChanged = 0;
	}
	
	/**
	 * Fetches the files listed in downloadedCats from position index onward, recursing once per
	 * entry, so the depth equals the number of entries. Each entry is a server path whose last "/"
	 * segment becomes the local file name, and a file already present is skipped. Because the I/O
	 * blocks, this runs on DownloadRingtonesTask's worker thread.
	 */
	private void downloadRingtones(int index){
		if(index<downloadedCats.length()){
			try {
				String[] paths = downloadedCats.getString(index).split("/");
				// For example, "sounds/cat/bell.mp3" is stored as "bell.mp3". Playback later opens
				// "<sound name>.mp3", so the server's file names must match the names in that
				// category's sound list.
				String fileName = paths[paths.length-1];
				boolean isDownloaded = false;
				
				FileInputStream fStream = null;
		        try{
		        	// openFileInput throws when the file does not exist, so reaching the next line
		        	// means it is present. The stream serves only as this test and is closed right
		        	// away.
		        	fStream = openFileInput(fileName);
		            if(fStream != null)
		            	isDownloaded = true;
		            else
		            	isDownloaded = false;
		        }catch(Exception e1){
		        	
		        }
		        if(fStream != null)
		        	fStream.close();
				
				if(!isDownloaded){
					URL url = new URL(getString(R.string.backend_url) + downloadedCats.getString(index));
					InputStream inputStream = url.openConnection().getInputStream();
					FileOutputStream fos = this.openFileOutput(fileName, MODE_PRIVATE);
					byte[] buffer = new byte[1024];
					int bytesRead;
					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					while((bytesRead = inputStream.read(buffer)) != -1){
						fos.write(buffer, 0, bytesRead);
					}
					fos.close();
					inputStream.close();
					downloadRingtones(index+1);
				}else{
					downloadRingtones(index+1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				downloadError = true;
			}
		}
	}
	
	/**
	 * Lets the user tick any number of downloadable categories from Application.categoryList.
	 * After a confirmation, it starts AlertCategoryTask with the joined names.
	 */
	public void showCategoryDialog(String title){
		final Dialog d= new Dialog(this);
		d.setTitle(title);
		d.setContentView(R.layout.alert_category_dialog);
		
		Button btnOk= (Button) d.findViewById(R.id.button2);
		Button btnCancel= (Button) d.findViewById(R.id.button1);
		
		final ListView listView = (ListView) d.findViewById(R.id.listView1);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        BaseAdapter mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, Application.categoryList);
        listView.setAdapter(mAdapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Taps need no handling, because the multiple-choice list keeps the checked positions
        // itself and OK reads them.
        listView.setOnItemClickListener(new OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
             {
             }
        });
		 
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checked names are joined with ";;"; for example, ticking the first and third of
				// A, B, C gives "A;;C". AlertCategoryTask later saves this same string as
				// downloaded_categories, replacing any earlier set.
				categoryName = "";
		          SparseBooleanArray checked = listView.getCheckedItemPositions();
		          for (int i = 0; i < Application.categoryList.length; i++)
		             if (checked.get(i)) 
		             {
		            	if(categoryName.equals(""))
		            		categoryName = Application.categoryList[i];
		            	else
		            		categoryName += ";;" + Application.categoryList[i];
		             }
		          if(!categoryName.equals("")){
		        	  AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					  builder.setTitle("AlerterPro")
			        	    .setIcon(android.R.drawable.ic_dialog_alert)
			        	    .setMessage(getResources().getString(R.string.confirm_download_category));
					  builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {
			                	// The picker dialog and the slide-up menu close at once, and the
			                	// task hides the shared progress dialog when the response arrives.
			                	AlertCategoryTask task = new AlertCategoryTask();
				                task.execute(new String[] { getString(R.string.backend_url) + "categorylist.php" });
				                
				                d.dismiss();
								if(isMenuShowing) {
									ObjectAnimator animation = ObjectAnimator.ofFloat(
										    layoutMenu,
										    "translationY",
										    -198 * getApplicationContext().getResources().getDisplayMetrics().density, 0);
									animation.setDuration(200);
									animation.start();
									layoutOverlay.setVisibility(View.GONE);
									isMenuShowing = false;
								}
			                }
			            });
					  builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {
			                	
			                }
			            });
					  builder.create().show();
		        	
		          }else{
		        	  // With nothing ticked, only a prompt appears and the selection dialog stays
		        	  // open.
		        	  AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		        	  builder.setTitle("AlerterPro")
		        	    .setIcon(android.R.drawable.ic_dialog_alert)
		        	    .setMessage(getResources().getString(R.string.select_category_download));
					  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface arg0, int arg1) {
			                	
			                }
			            });
					  builder.create().show();
		          }
			}
			
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();	
			}
		});
		
		d.show();
	}
	
	/**
	 * Single-choice list of the current category's sounds. Each tap previews a sound and records
	 * it in selectedSoundIndex, and Set copies that into sound. Cancel leaves sound unchanged.
	 */
	public void showSoundListDialog(String title){
		final Dialog d= new Dialog(this);
		d.setTitle(title);
		d.setContentView(R.layout.alert_category_dialog);
		
		Button btnSet= (Button) d.findViewById(R.id.button2);
		btnSet.setText("Set");
		Button btnCancel= (Button) d.findViewById(R.id.button1);
		
		ListView listView = (ListView) d.findViewById(R.id.listView1);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        BaseAdapter mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, soundList[category]);
        listView.setAdapter(mAdapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Starts from the saved sound, so pressing Set without tapping keeps it.
        selectedSoundIndex = sound;
        // The current row is checked before the click listener is attached, so this preselection
        // plays nothing.
        listView.performItemClick(
            listView.getChildAt(sound),
            sound,
            mAdapter.getItemId(sound));
        // Scrolls so the saved row sits half the list's layout height from the top.
        listView.setSelectionFromTop(sound, listView.getLayoutParams().height/2);

        listView.setOnItemClickListener(new OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
             {
							if (mPlayer != null) {
								mPlayer.release();
								mPlayer = null;
							}
							selectedSoundIndex = position;
							AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
							// Uses the same level targets as the picker preview: 15, 10 or 5 for
							// high, medium or low.
							switch(volume){
							case 0:
								while(currentVolume<15){
									audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
									if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
										break;
								}
								break;
							case 1:
								if(currentVolume<10)
									while(currentVolume<10){
										audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
										if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
											break;
									}
								else
									while(currentVolume>10){
										audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
										if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
											break;
									}
								break;
							case 2:
								if(currentVolume<5)
									while(currentVolume<5){
										audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
										if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
											break;
									}
								else
									while(currentVolume>5){
										audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
										if(currentVolume == (currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)))
											break;
									}
								break;
							}
							// Same source rule as in show(): the raw resource for category 0, and
							// the downloaded "<name>.mp3" otherwise.
							try {
								if (category == 0)
									mPlayer = MediaPlayer.create(SettingsActivity.this,
											soundFileList[position]);
								else {
									String filePath = (soundList[category][position])
											+ ".mp3";
									mPlayer = new MediaPlayer();
									mPlayer.setDataSource(getFileStreamPath(filePath)
											.getAbsolutePath());
									mPlayer.prepare();
								}
								mPlayer.setVolume(1f, 1f);
								mPlayer.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
             }
        });
		 
		btnSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set always marks level 1 and stops any preview that is still playing.
				sound = selectedSoundIndex;
				alertSound.setText((soundList[category][sound]).toUpperCase());
				if(mPlayer != null){
	                mPlayer.release();
	                mPlayer = null;
	           }
				if(isChanged<1)
					isChanged = 1;
				d.dismiss();
			}
			
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();	
			}
		});
		
		d.show();
	}
	
	/**
	 * Rebuilds alertCatList and soundList from preferences. With downloaded_categories set to
	 * "A;;B", the categories become Default, A and B, and soundList gets three rows: the bundled
	 * names, then alert_A and alert_B split on ";;".
	 */
	private void refreshAlertCategoryList(){
		String dCats = preferences.getString("downloaded_categories", "");
		// With nothing downloaded, only Default is listed, and soundList keeps whatever rows it
		// already holds.
		if(dCats.equals("")){
			alertCatList = new String[1];
			alertCatList[0] = "Default";
		}else{
			String[] temp = dCats.split(";;");
			alertCatList = new String[temp.length + 1];
			alertCatList[0] = "Default";
			for(int i=0; i<temp.length; i++){
				alertCatList[i+1] = temp[i];
			}
		}
		
		if(!dCats.equals("")){
			String[] names = dCats.split(";;");
			soundList = new String[names.length + 1][];
			soundList[0] = defaultSoundList;
			for(int j=0; j<names.length; j++){
				// An absent alert_<name> key yields a one-element row holding an empty string,
				// since splitting "" returns a single empty element.
				String[] soundFiles = preferences.getString("alert_"+names[j], "").split(";;");
				soundList[j+1] = soundFiles;
			}
		}
		
	}
	
	/**
	 * Posts type=files and the joined category names to the backend's category list. On success it
	 * records the categories and their sound names, then starts the file downloads.
	 */
	private class AlertCategoryTask extends AsyncTask<String, Void, String> {
		
		@Override
	    protected String doInBackground(String... urls) {
	        String response = "";
	        // Each URL's body is appended line by line with the line breaks dropped, and any
	        // exception returns null for the whole task.
	        for (String url : urls) {
	            DefaultHttpClient client = new DefaultHttpClient();
	            HttpPost httpPost = new HttpPost(url);
	            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("type", "files"));
	            nameValuePairs.add(new BasicNameValuePair("category", categoryName));
	            
	            try {
	                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                HttpResponse execute = client.execute(httpPost);
	                InputStream content = execute.getEntity().getContent();
	                BufferedReader buffer = new BufferedReader(
	                        new InputStreamReader(content));
	                String s = "";
	                while ((s = buffer.readLine()) != null) {
	                    response += s;
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	return null;
	            }
	        }
	        
	        return response;
	    }
		
		@Override
	    protected void onPostExecute(String result) {
			// Hidden first, then shown again only on success while the files download.
			progressDialog.hide();
			try {
				JSONObject json;
				json = new JSONObject(result);
				if (json.getString("status").equals("fail")) {
					Toast.makeText(SettingsActivity.this,
							json.getString("response"), Toast.LENGTH_LONG).show();
				} else if (json.getString("status").equals("success")) {
					progressDialog.show();
					// "response" lists the file paths to fetch. "names" holds one ";;"-joined
					// sound list per requested category, in the same order as categoryName.
					downloadedCats = json.getJSONArray("response");
					String[] names = categoryName.split(";;");
					Editor editor = preferences.edit();
					editor.putString("downloaded_categories", categoryName);
					soundList = new String[names.length + 1][];
					soundList[0] = defaultSoundList;
					for(int i=0; i<names.length; i++){
						// Stored per category so that refreshAlertCategoryList can rebuild the row
						// from preferences later.
						editor.putString("alert_"+names[i], json.getJSONArray("names").getString(i));
						String[] soundFiles = json.getJSONArray("names").getString(i).split(";;");
						soundList[i+1] = soundFiles;
					}
					// A chosen category beyond the new list falls back to Default and its first sound.
					if(category > names.length){
						// For example, with category 3 selected and two categories now downloaded,
						// 3 > 2 resets it, while category 2 would pass and now name the second new
						// category. alertCatList[0] is "Default" in every list, so the label is
						// right even though alertCatList is not yet rebuilt.
						category = 0;
						sound = 0;
						editor.putInt("alertcategory", category);
						editor.putInt("sound", sound);
						alertCategory.setText((alertCatList[category]).toUpperCase());
						alertSound.setText((soundList[category][sound]).toUpperCase());
					}
					editor.commit();
					
					// alertCatList is refreshed from preferences only when this download task
					// completes.
					DownloadRingtonesTask task = new DownloadRingtonesTask();
	                task.execute(new String[] {});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// null or no JSON: the server was not reached or gave no answer.
				Toast.makeText(SettingsActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Runs downloadRingtones from the first entry on a worker thread. Then, on the main thread, it
	 * rebuilds the lists from preferences and hides the progress dialog. The result string is
	 * always empty.
	 */
	private class DownloadRingtonesTask extends AsyncTask<String, Void, String> {
		
		@Override
	    protected String doInBackground(String... urls) {
	        String response = "";
	        
	        // Reset before each run so that an error from an earlier batch is not reported again.
	        downloadError = false;
	        downloadRingtones(0);
	        
	        return response;
	    }
		
		@Override
	    protected void onPostExecute(String result) {
			refreshAlertCategoryList();
			progressDialog.hide();
			if (downloadError)
				Toast.makeText(SettingsActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Posts the email, both codes and both names to the backend's updateuser endpoint. The codes
	 * are read back from preferences, which saveChanges committed before starting the Parse save.
	 */
	private class UpdateUserTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... urls) {
	        String response = "";
	        for (String url : urls) {
	            DefaultHttpClient client = new DefaultHttpClient();
	            HttpPost httpPost = new HttpPost(url);
	            SharedPreferences preferences = getSharedPreferences("com.example.alerterpro",
	                    Context.MODE_PRIVATE);
	            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("email", "")));
	            nameValuePairs.add(new BasicNameValuePair("eCode", String.valueOf(preferences.getInt("emergency", 0))));
	            nameValuePairs.add(new BasicNameValuePair("mCode", String.valueOf(preferences.getInt("mapcode", 0))));
	            nameValuePairs.add(new BasicNameValuePair("firstName", txtFirst.getText().toString().trim()));
	            nameValuePairs.add(new BasicNameValuePair("lastName", txtLast.getText().toString().trim()));
	            
	            try {
	                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                HttpResponse execute = client.execute(httpPost);
	                InputStream content = execute.getEntity().getContent();
	                BufferedReader buffer = new BufferedReader(
	                        new InputStreamReader(content));
	                String s = "";
	                while ((s = buffer.readLine()) != null) {
	                    response += s;
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	return null;
	            }
	        }
	        return response;
	    }
		
		@Override
	    protected void onPostExecute(String result) {
			// A null result means the post threw. The screen still finishes when afterCall is 1,
			// so a failed update does not keep the user here.
			if (result == null)
				Toast.makeText(SettingsActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
			if(afterCall==1)
				finish();
		}
	}
	
	DevicePolicyManager devicePolicyManager;
    ComponentName deviceAdmin;
    static final int ACTIVATION_REQUEST = 47; // identifies our request id

    /**
     * Only a successful activation switches the icon to on, and a refusal leaves it off. Other
     * request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVATION_REQUEST:
                if(resultCode == Activity.RESULT_OK) {
                	imgPrevent.setImageResource(R.drawable.on);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
