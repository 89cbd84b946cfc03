/*
 * Runs the home screen of a contact-alert app on top of Parse. When setup is done it logs the
 * device's user into Parse and saves their geopoint, then loads saved contacts from shared
 * preferences into a grid where taps toggle selection. Toolbar taps open the message, map,
 * call-request, settings and contact screens. Incoming pushes arrive through the static params
 * table and the isPush flag, and handlePush branches on the "type" key. The dismiss dialog
 * requires the numeric "alert" code and records progress in the "isReceived" preference, which
 * onCreate reads to show a pending alert again; messages with options lead on to the response
 * picker and SendResponseTask.
 */
package com.mobile.alerterpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.alerterpro.adapter.ListItemAdapter;
import com.mobile.alerterpro.adapter.User;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private ListItemAdapter adapter;
	private ProgressDialog progressDialog;
    /**
     * Set outside this class; when true at creation, onCreate calls handlePush, which clears it
     * only when no alert is already pending.
     */
    public static boolean isPush = false;
	private SharedPreferences preferences;
	/**
	 * Kept so that showDismiss does nothing while an earlier dismiss dialog is still on screen.
	 */
	private Dialog dismissDialog;
	private GPSTracker currentGPS;
	private int emergency,map;
	
	private LinearLayout layoutIntro;
	private RelativeLayout layoutIntro1,layoutIntro2;
	
	/**
	 * Push payload read by handlePush, keyed by "type", "message", "user", "username",
	 * "messageId", "options", "senderID", "fname", "lname", "ecode", "mcode" and "phone" depending
	 * on the type.
	 */
	public static Hashtable<String, String> params;
	/**
	 * Static contact list whose index i matches the preference keys "user<i>_first" and so on, and
	 * which the grid adapter is built from.
	 */
	public static ArrayList<User> users;
	private GridView gridView;
	
	/**
	 * Options of a message that expects an answer, split on ";;"; responseIndex is -1 until the
	 * user picks one and then indexes this array.
	 */
	private String actionResponse[];
	private int responseIndex;
	private String senderID,messageId;
	/**
	 * Free text sent with a response; it is empty unless the "Send Comment" option was chosen.
	 */
	private String comment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Publishes this instance on the application object, which code outside this class can
		// read.
		Application myApp = (Application) this.getApplicationContext();
		myApp.activity = this;
		
		ParseAnalytics.trackAppOpened(getIntent());
		currentGPS = new GPSTracker(this);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.register_phone));
		
		// Both coordinates exactly zero is taken as no GPS fix; the dialog only informs, and
		// onCreate carries on either way.
		if(currentGPS.getLatitude() == 0 && currentGPS.getLongitude() == 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(
					MainActivity.this);
			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getString(R.string.gps_off));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {						
						}});
			alert.create().show();
		}
		
		preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE); 
		//Check if the account is registered
		if (preferences.getBoolean("isSetup", false) == true) {
			if(ParseUser.getCurrentUser() == null){				
				progressDialog.setMessage(getResources().getString(R.string.please_wait));	
				progressDialog.show();
				
				
				// The username is the stored "email" preference from generateMyNumber; the login
				// is asynchronous, so its callback runs after onCreate has moved on.
				ParseUser.logInInBackground(generateMyNumber(), "YOUR_PARSE_USER_PASSWORD", new LogInCallback() {
					public void done(ParseUser user, ParseException e) {					
						progressDialog.hide();
			    		if (e != null) {
			    			Toast.makeText(
							MainActivity.this,
							e.getMessage(),
							Toast.LENGTH_LONG).show();
			    		} else {
			    			// Linking the installation to the user lets push queries that match
			    			// installations on "user", as in sendCallRequest and showInputPopup,
			    			// reach this device.
			    			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
					        installation.put("user", ParseUser.getCurrentUser());
					        installation.saveInBackground();  
					        
					        //Update Location					        
							ParseGeoPoint myPoint = new ParseGeoPoint(currentGPS.getLatitude(), currentGPS.getLongitude());						
							user.put("location", myPoint);
					        user.saveInBackground();
			    		}
			       }});
			}
			
			//Update Location
			ParseGeoPoint myPoint = new ParseGeoPoint(currentGPS.getLatitude(), currentGPS.getLongitude());	
			ParseUser user = ParseUser.getCurrentUser();
			// The login above runs in the background, so there may be no user yet
			if (user != null) {
				user.put("location", myPoint);
		        user.saveInBackground();
			}
		}
		
		layoutIntro = (LinearLayout) findViewById(R.id.layoutIntro);	
		layoutIntro1 = (RelativeLayout) findViewById(R.id.layoutIntro1);
		layoutIntro2 = (RelativeLayout) findViewById(R.id.layoutIntro2);
		gridView = (GridView)findViewById(R.id.gridView1);
		
		// The list is rebuilt from preferences on every creation; for userNum 3 it reads keys
		// user0_* to user2_*, and missing keys become empty strings.
		users = new ArrayList<User>();
		SharedPreferences prefs = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);
		int userNum = prefs.getInt("userNum", 0);
		
		for(int i=0;i<userNum;i++){
			User user = new User();
			user.setFirstName(prefs.getString("user"+i+"_first", ""));
			user.setLastName(prefs.getString("user"+i+"_last", ""));
			user.setNumber(prefs.getString("user"+i+"_number", ""));
			user.setECode(prefs.getString("user"+i+"_ecode", ""));
			user.setMCode(prefs.getString("user"+i+"_mcode", ""));
			
			// The photo is a private file named after the contact's number; readImage gives null
			// when there is none.
			user.setPhoto(readImage(user.getNumber()));
			users.add(user);
		}
		
		adapter = new ListItemAdapter(this,users);
		gridView.setAdapter(adapter);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "helvetica.ttf");
		TextView txtView1 = (TextView) findViewById(R.id.textView1);
		txtView1.setTypeface(font);
		
		TextView txtView2 = (TextView) findViewById(R.id.textView2);
		txtView2.setTypeface(font);
		
		TextView txtView3 = (TextView) findViewById(R.id.textView3);
		txtView3.setTypeface(font);

		TextView txtView4 = (TextView) findViewById(R.id.textView4);
		txtView4.setTypeface(font);
		
		TextView txtView5 = (TextView) findViewById(R.id.textView5);
		txtView5.setTypeface(font);
		
		txtView2.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.warnapp.example/tutorial.php"));
				startActivity(myIntent);
			}
		});
		
		// With no saved contacts the grid is hidden and the three intro layouts are shown instead,
		// and the other way round.
		if (userNum == 0) {
			gridView.setVisibility(View.GONE);
			layoutIntro.setVisibility(View.VISIBLE);
			layoutIntro1.setVisibility(View.VISIBLE);
			layoutIntro2.setVisibility(View.VISIBLE);
		} else {
			gridView.setVisibility(View.VISIBLE);
			layoutIntro.setVisibility(View.GONE);
			layoutIntro1.setVisibility(View.GONE);
			layoutIntro2.setVisibility(View.GONE);
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long arg) {
				// Selection is toggled on the model and the checkbox image is swapped on the
				// tapped cell directly, without notifying the adapter.
				User user = users.get(position);
				if(user.isSelected()){					
					ImageView imgView = (ImageView) view.findViewById(R.id.imageView1);
					imgView.setImageResource(R.drawable.unchecked);
					user.setSelected(false);
				} else {					
					ImageView imgView = (ImageView) view.findViewById(R.id.imageView1);
					imgView.setImageResource(R.drawable.checked);
					user.setSelected(true);
				}
			}
		});
		
		ImageView imgSettings = (ImageView) findViewById(R.id.imgSettings);
		imgSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
 
            	// A "settingPin" of 0 means no PIN, so settings open at once; any other value asks
            	// for it first.
            	if(preferences.getInt("settingPin", 0) == 0){
            		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(intent);	
            	} else {
            		showPasswordPopup(getResources().getString(R.string.setting_pin));
            	}
            }
        });
		
		ImageView imgAddFriend = (ImageView) findViewById(R.id.imgAddFriend);
		imgAddFriend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A null editUser puts the contact screen in add mode; finishing here means
            	// contacts are read from preferences again the next time this activity is created.
            	AddContactActivity.editUser = null;
            	Intent intent = new Intent(MainActivity.this, AddContactActivity.class);
				startActivity(intent);
				finish();	
            }
        });
		
		ImageView imgMsg = (ImageView) findViewById(R.id.imgMsg);
		imgMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
 
            	// Sending a message needs at least one selected contact; the loop stops at the
            	// first one found.
            	boolean hasSelected = false;
            	for(int i=0;i<users.size();i++){
        			User user = users.get(i);
        			if(user.isSelected()){
        				hasSelected = true;
        				break;
        			}
        		}	
            	
            	if (hasSelected == false) {
        			AlertDialog.Builder alert = new AlertDialog.Builder(
        					MainActivity.this);
        			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
        					.setMessage(getResources().getString(R.string.select_one));
        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int arg1) {						
        						}});
        			alert.create().show();
        		} else {
        			showInputPopup(getResources().getString(R.string.message));
        		}
            }
        });
		
		ImageView imgMap = (ImageView) findViewById(R.id.imgLocation);		
		imgMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	boolean hasSelected = false;
            	for(int i=0;i<users.size();i++){
        			User user = users.get(i);
        			if(user.isSelected()){
        				hasSelected = true;
        				break;
        			}
        		}	
            	
            	if (hasSelected == false) {
        			AlertDialog.Builder alert = new AlertDialog.Builder(
        					MainActivity.this);
        			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
        					.setMessage(getResources().getString(R.string.select_one));
        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int arg1) {						
        						}});
        			alert.create().show();
        		} else {
	      			// No extras are passed; the selection exists only in the static users list.
	      			Intent intent = new Intent(MainActivity.this, MapActivity.class);
					startActivity(intent); 
        		}
            }
        });
		
		ImageView imgCall = (ImageView) findViewById(R.id.imgCall);
		imgCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Counts the selected contacts and keeps the last number seen; a call request
            	// needs exactly one, so two selected gives selected 2 and the warning.
            	String phoneNumber = "";
            	int selected = 0;
            	
            	for(int i=0;i<users.size();i++){
        			User user = users.get(i);
        			if(user.isSelected()){
        				phoneNumber = user.getNumber();
        				selected += 1;
        			}
        		}	
            	
            	if (selected != 1) {
        			AlertDialog.Builder alert = new AlertDialog.Builder(
        					MainActivity.this);
        			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
        					.setMessage(getResources().getString(R.string.select_only_one));
        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int arg1) {						
        						}});
        			alert.create().show();
        		} else {
        			sendCallRequest(phoneNumber);
        		}
            }
        });
		
		ImageView imgMail = (ImageView) findViewById(R.id.imgMail);
		imgMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 Intent intent = new Intent(MainActivity.this, MessageActivity.class);
	             startActivity(intent);	
            }
        });
		
		ImageView imgGroup = (ImageView) findViewById(R.id.imgInfo);
		imgGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 Intent intent = new Intent(MainActivity.this, GroupActivity.class);
	             startActivity(intent);	
            }
        });
		
		// isPush set before creation means this activity was started for a push.
		if (isPush == true) {
			handlePush();
		}
		
		Log.e("dev", "alert: "+preferences.getInt("alert", 0));
		// "isReceived" 1 is an unacknowledged message and 3 an unacknowledged call request; the
		// stored title and message show the dismiss dialog again, while 2 (acknowledged) shows
		// nothing.
		if (preferences.getInt("isReceived", 0) == 1) {
			showDismiss(preferences.getString("title", ""),
					preferences.getString("message", ""), 0);
		}
		
		if (preferences.getInt("isReceived", 0) == 3) {
			showDismiss(preferences.getString("title", ""),
					preferences.getString("message", ""), 2);
		}
		
		// handlePush uses this to finish whichever other activity is in front.
		Application.frontActivity = MainActivity.this;
	}
	
	/**
	 * Sends a "callrequest" push to installations whose user's username equals number, carrying
	 * this user's username in "user" so the receiver can send back a "callresponse". The progress
	 * dialog becomes cancelable and stays until handlePush hides it on that response, or until a
	 * send error hides it.
	 */
	private void sendCallRequest(final String number){
		// Send a push notification message
		ParseQuery<ParseUser> userQuery = ParseUser.getQuery();		
		userQuery.whereEqualTo("username", number);
		
		// Create our Installation query
		ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
		pushQuery.whereMatchesQuery("user", userQuery);
		
		JSONObject data;
		try {
			data = new JSONObject();
			data.put("action", "com.dev.UPDATE_STATUS");
			data.put("user", ParseUser.getCurrentUser().getUsername());
			// The display name comes from the first and last names stored in preferences.
			data.put("username", preferences.getString("firstName","")+" "+preferences.getString("lastName",""));
			data.put("type", "callrequest");
			ParsePush push = new ParsePush();
			push.setQuery(pushQuery); // Set our Installation query
			push.setData(data);
			push.sendInBackground(new SendCallback() {
				public void done(ParseException e) {
					if (e != null) {
						progressDialog.hide();
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
			
			progressDialog.setMessage(getResources().getString(R.string.waiting_user));
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (JSONException e1) {		
			e1.printStackTrace();
		}
	}

	/**
	 * Finishes any other activity in front, and also the settings activity when the front one is
	 * an InfoActivity, so the alert shows here. If a message or call request is still
	 * unacknowledged ("isReceived" 1 or 3), nothing else happens and isPush stays set.
	 */
	public void handlePush() {		
        if(Application.frontActivity != null){
            if (Application.frontActivity != MainActivity.this) {
                 Application.frontActivity.finish();
                 if (Application.frontActivity instanceof InfoActivity) {
                     Application.settingsActivity.finish();
                 }
            }
        }
        
		if (preferences.getInt("isReceived", 0) == 1
				|| preferences.getInt("isReceived", 0) == 3) {
			
		} else {
			isPush = false;
			// A known sender's number replaces the name in the payload with the saved contact
			// name; with duplicates, the last matching contact wins.
			if (params.get("type").toString().equals("message")) {
				String message = params.get("message").toString();
				String userNumber = params.get("user").toString();
				String username = params.get("username").toString();
				// Use the contact's saved name if the sender is a known contact
				for (int i = 0; i < users.size(); i++) {
					User user = users.get(i);
					if (user.getNumber().equals(userNumber)) {
						username = user.getFirstName() + " " + user.getLastName();
					}
				}
				
				// A "messageId" marks a message that expects an answer; for example options
				// "Yes;;No;;Send Comment" give three choices, and the dialog opens in mode 3 so
				// the picker follows dismissal.
				if (params.get("messageId") != null) {
					actionResponse = params.get("options").toString().split(";;");
					messageId = params.get("messageId").toString();
					responseIndex = -1;
					senderID = params.get("senderID").toString();
					
					showDismiss(username, message, 3);
				} else {
					showDismiss(username, message, 0);
				}				
				
				// "isReceived" 1 lets onCreate show the alert again until it is acknowledged, and
				// MyService is started alongside it.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("title", username);
				editor.putString("message", message);
				editor.putInt("isReceived", 1);
				editor.commit();
				startService(new Intent(MainActivity.this, MyService.class));
			} else if (params.get("type").toString().equals("sharerequest")) {				
				final String userNumber = params.get("user").toString();
				final String firstName = params.get("fname").toString();
				final String lastName = params.get("lname").toString();
				final String ecode = params.get("ecode").toString();
				final String mcode = params.get("mcode").toString();
				
				for (int i = 0; i < users.size(); i++) {
					final User user = users.get(i);
					if (user.getNumber().equals(userNumber)) {
						SharedPreferences preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE); 
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("user"+i+"_first", firstName);
						editor.putString("user"+i+"_last", lastName);
						editor.putString("user"+i+"_number", userNumber);
						editor.putString("user"+i+"_ecode", ecode);
						editor.putString("user"+i+"_mcode", mcode);
						editor.commit();
						user.setFirstName(firstName);
						user.setLastName(lastName);
						user.setECode(ecode);
						user.setMCode(mcode);
						adapter.notifyDataSetChanged();
						
						AlertDialog.Builder alert = new AlertDialog.Builder(
								MainActivity.this);
						alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(firstName+" "+lastName+getResources().getString(R.string.got_shared));
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {						
									}});
						alert.create().show();
						return;
					}
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(
						MainActivity.this);
				alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(firstName+" "+lastName+" "+getResources().getString(R.string.accept_request));
				alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								User user = new User();
								user.setFirstName(firstName);
								user.setLastName(lastName);
								user.setECode(ecode);
								user.setMCode(mcode);
								user.setNumber(userNumber);
								users.add(user);
								
								// The new contact's index is the size after appending minus one;
								// with three contacts it writes user3_* and sets "userNum" to 4.
								int userNum = users.size()-1;								
								SharedPreferences preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE); 
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("user"+userNum+"_first", firstName);
								editor.putString("user"+userNum+"_last", lastName);
								editor.putString("user"+userNum+"_number", userNumber);
								editor.putString("user"+userNum+"_ecode", ecode);
								editor.putString("user"+userNum+"_mcode", mcode);
					
								editor.putInt("userNum", userNum+1);
								editor.commit();
								
								// A fresh adapter is set rather than notifying the old one, and
								// the intro is hidden because the list is no longer empty.
								adapter = new ListItemAdapter(MainActivity.this,users);
								gridView.setAdapter(adapter);	
								gridView.setVisibility(View.VISIBLE);
								layoutIntro.setVisibility(View.GONE);
								layoutIntro1.setVisibility(View.GONE);
								layoutIntro2.setVisibility(View.GONE);
								
								progressDialog.show();								
								AddFriendTask task = new AddFriendTask();
								// Arguments are url, first name, last name, number, e-code and
								// m-code in that order, which AddFriendTask reads by position.
								task.execute(new String[] { getString(R.string.backend_url) + "api/addfriend",firstName,lastName,userNumber,ecode,mcode});
							}});
				alert.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {	
								// Rejecting closes the activity.
								MainActivity.this.finish();
							}});
				alert.create().show();
			} else if (params.get("type").toString().equals("callrequest")) {
				String userNumber = params.get("user").toString();
				String username = params.get("username").toString();				
				// Use the contact's saved name if the sender is a known contact
				for (int i = 0; i < users.size(); i++) {
					User user = users.get(i);
					if (user.getNumber().equals(userNumber)) {
						username = user.getFirstName() + " " + user.getLastName();
					}
				}
				
				showDismiss(username, username+" wants to call you now!", 2);				
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("title", username);
				editor.putString("message", username+" wants to call you now!");
				editor.putInt("isReceived", 3);
				editor.putString("callRequestNumber", userNumber);
				editor.commit();
				startService(new Intent(MainActivity.this, MyService.class));
			}  else if (params.get("type").toString().equals("callresponse")) {
				if(progressDialog.isShowing()){
					progressDialog.hide();
				}
				progressDialog.setCancelable(false);
				
				String phone = params.get("phone").toString();			
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.fromParts("tel", phone, null));
				startActivity(callIntent);	
			}	
		}
	}
	
	/**
	 * The stored "email" value serves as this device's Parse username.
	 */
	private String generateMyNumber(){
		return preferences.getString("email", "");
	}
	
	/**
	 * Reads the whole file in 1 KB chunks and decodes it as a mutable bitmap; any exception, such
	 * as no file for that number, yields null.
	 */
	private Bitmap readImage(String number){
		Bitmap bitmap;
		try {  
            FileInputStream is = this.openFileInput(number);  
            if (is!=null) {  
                ByteArrayOutputStream bos = new ByteArrayOutputStream();  
                byte[] buf = new byte[1024];  
   
                while(true) {  
                    int readNum = is.read(buf);  
                    if(readNum == -1) break;  
                    bos.write(buf,0,readNum);                      
                }  
      
                byte[] bytes = bos.toByteArray();    
      
                BitmapFactory.Options options = new BitmapFactory.Options();  
                options.inMutable = true;   
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                is.close();  
            } else {  
                bitmap = null;  
            }  
        } catch (Exception e) {  
            bitmap = null;  
        }
		return bitmap;
	}

	/**
	 * The static editUser and editIndex tell the contact screen which entry to edit; this activity
	 * then finishes.
	 */
	public void editContact(int index){
		AddContactActivity.editUser = users.get(index);
		AddContactActivity.editIndex = index;
		
		Intent intent = new Intent(this, AddContactActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Works in two modes chosen by title: "Send a comment" is non-cancelable and sends the text
	 * through SendResponseTask, and any other title sends the text as a "message" push to the
	 * selected contacts. The size is 315 by 320 dp scaled by density, so density 2 gives 630 by
	 * 640 pixels.
	 */
	public void showInputPopup(String title) { 
		final Dialog d = new Dialog(this);
		d.setTitle(title);
		
		if(title.equals("Send a comment")){
			d.setCancelable(false);
		}
		
		d.setContentView(R.layout.message_dialog);
		d.getWindow().setLayout(
				(int) (315 * getApplicationContext().getResources()
						.getDisplayMetrics().density),
				(int) (320 * getApplicationContext().getResources()
						.getDisplayMetrics().density));

		final EditText txt = (EditText) d.findViewById(R.id.editText1);
		txt.setText("");		
		
		Button btnDone = (Button) d.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String str = txt.getText().toString().trim();
            	// Text that is blank after trimming is rejected with a prompt, and the dialog
            	// stays open.
            	if(str.equals("")){
            		AlertDialog.Builder alert = new AlertDialog.Builder(
        					MainActivity.this);
        			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
        					.setMessage(getResources().getString(R.string.type_message));
        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int arg1) {						
        						}});
        			alert.create().show();
            	} else {
            		if(!title.equals("Send a comment")){
            			ArrayList<String> userList = new ArrayList<String>();
    					ArrayList<String> eList = new ArrayList<String>();
    					
    					for (int i = 0; i < users.size(); i++) {
    						User user = users.get(i);
    						if (user.isSelected()) {					
    							userList.add(user.getNumber());
    							eList.add(user.getECode());
    						}
    					}
    					
    					// A user matches when the username is among the selected numbers and
    					// "emergency" is among the selected e-codes; the two lists are checked
    					// independently, not pairwise.
    					ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
    					userQuery.whereContainedIn("username", userList);
    					userQuery.whereContainedIn("emergency", eList);	
    					
    					// The find only logs its results; the push below uses the same query on
    					// its own.
    					userQuery.findInBackground(new FindCallback<ParseUser>() {
                            public void done(List<ParseUser> objects, ParseException e) {
                            	if (objects == null) {
                            		return;
                            	}
                            	Log.e("dev",objects.size()+"");
                            	for(int i=0;i<objects.size();i++){
                            		Log.e("dev",objects.get(i).getUsername());
                            	}
                            }
                          });
    					
    					// Create our Installation query
    					ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
    					pushQuery.whereMatchesQuery("user", userQuery);
    					
    					JSONObject data;
    					try {
    						data = new JSONObject();
    						data.put("action", "com.dev.UPDATE_STATUS");
    						data.put("user", ParseUser.getCurrentUser().getUsername());
    						data.put("username", preferences.getString("firstName","")+" "+preferences.getString("lastName",""));
    						data.put("type", "message");
    						data.put("message", str);
    						ParsePush push = new ParsePush();
    						push.setQuery(pushQuery); // Set our Installation query
    						push.setData(data);
    						push.sendInBackground(new SendCallback() {
    						  public void done(ParseException e) {
    						    if (e != null) {
    						      Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
    						      return;
    						    }
    						
    						    AlertDialog.Builder alert = new AlertDialog.Builder(
    						    		MainActivity.this);
    						    alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
    						    		.setMessage(getResources().getString(R.string.success_send));
    						    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    						    			public void onClick(DialogInterface dialog, int arg1) {						
    						    			}});
    						    alert.create().show();
    						  }
    						});	
    						
    						// The input dialog closes as soon as the send is queued, before its
    						// callback reports the result.
    						d.dismiss();
    					} catch (JSONException e1) {
    						e1.printStackTrace();
    					}
                	} else {
                		// Kept in a field because SendResponseTask reads it when it runs.
                		comment = str;                		
                		
                		SendResponseTask task = new SendResponseTask();
						task.execute(new String[] { getString(R.string.backend_url) + "api/response"});
						d.dismiss();
                	}    					
            	}
            }
        });		
		d.show();
	}
	
	public void showPasswordPopup(String title) { 
		final Dialog d = new Dialog(this);
		d.setTitle(title);
		d.setContentView(R.layout.password_dialog);
		d.getWindow().setLayout(
				(int) (315 * getApplicationContext().getResources()
						.getDisplayMetrics().density),
				(int) (210 * getApplicationContext().getResources()
						.getDisplayMetrics().density));

		final EditText txt = (EditText) d.findViewById(R.id.editText1);
		txt.setText("");		
		
		Button btnDone = (Button) d.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String str = txt.getText().toString().trim();
            	// The text is compared with "settingPin" written as a decimal string, so PIN 1234
            	// needs exactly "1234".
            	if(str.equals(String.valueOf(preferences.getInt("settingPin", 0)))){
            		d.hide();
            		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(intent);		
            	} else {
            		AlertDialog.Builder alert = new AlertDialog.Builder(
        					MainActivity.this);
        			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
        					.setMessage(getResources().getString(R.string.incorrect_pin));
        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int arg1) {						
        						}});
        			alert.create().show();
            	}
            }
        });		
		d.show();
	}	
	
	/**
	 * The review mode sets the behaviour: 0 is a message, 3 a message with options, 2 a call
	 * request, and 1 hides the code field with the real code filled in. Titles read "Message from"
	 * for 0 and 3 and "Call Request from" otherwise. A call made while a dismiss dialog is showing
	 * is ignored.
	 */
	public void showDismiss(String title, String msg, int review) {
		if (dismissDialog == null || !dismissDialog.isShowing()) {
			
			dismissDialog = new Dialog(this);
			
			if (review == 0 || review == 3) {
				dismissDialog.setTitle("Message from " + title);
			} else {
				dismissDialog.setTitle("Call Request from " + title);
			}
			
			dismissDialog.setCancelable(false);
			dismissDialog.setContentView(R.layout.dismiss_dialog);
			dismissDialog.getWindow().setLayout(
					(int) (315 * getApplicationContext().getResources()
							.getDisplayMetrics().density),
					(int) (372 * getApplicationContext().getResources()
							.getDisplayMetrics().density));

			final EditText txt = (EditText) dismissDialog.findViewById(R.id.editText1);
			txt.setText("");
			
			final TextView txtMsg = (TextView) dismissDialog.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			
			// With an "alert" code of 0 the field is hidden and holds "0", which matches the
			// stored 0, so Done succeeds at once; mode 1 fills in the real code. Either way the
			// dialog shrinks to 330 dp high.
			if (preferences.getInt("alert", 0) == 0 || review == 1) {
				txt.setVisibility(View.GONE);
				txt.setText("0");
				if (review == 1) {
					txt.setText(String.valueOf(preferences.getInt("alert", 0)));
				}				
				
				dismissDialog.getWindow().setLayout(
						(int) (315 * getApplicationContext().getResources()
								.getDisplayMetrics().density),
						(int) (330 * getApplicationContext().getResources()
								.getDisplayMetrics().density));
			} else {
				txt.setVisibility(View.VISIBLE);
			}

			Button btnDone = (Button) dismissDialog.findViewById(R.id.btnDone);
			
			if (review == 2) {
				btnDone.setText("OK");
			} else {
				btnDone.setText("Done");
			}
			
			btnDone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {						
						// Text that is not a number lands in the catch below and shows the same
						// incorrect-code alert as a wrong number.
						int code = Integer.parseInt(txt.getText().toString().trim());
						if (code == preferences.getInt("alert", 0)) {
							// Stops and releases the player held by MyService.
							if (MyService.mPlayer != null) {
								MyService.mPlayer.stop();								
								MyService.mPlayer = null;
							}
							
							// "isReceived" 2 marks the alert as acknowledged, so onCreate will not
							// show it again.
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("isReceived", 2);
							editor.commit();	
							
							dismissDialog.dismiss();
							
							// Messages are logged as "title;;msg;;date"; Time months count from
							// zero, hence +1, so a message on the fifth of March reads "3/5/<year>
							// <time>" with a space-padded hour.
							if (review == 0 || review == 3) {
								Time today = new Time(Time.getCurrentTimezone());
								today.setToNow();

								String date = "";
								date += String.valueOf(today.month + 1) + "/";
								date += String.valueOf(today.monthDay) + "/";
								date += String.valueOf(today.year) + " ";
								date += String.valueOf(today.format("%k:%M:%S"));

								Application.updateMessageBox(title + ";;"
										+ msg + ";;" + date);
							}
							
							if (review == 2) {
								// Replies to the stored requester with a "callresponse" push
								// carrying this device's line number, or an empty string when the
								// phone gives none.
								ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
								userQuery.whereEqualTo("username", preferences.getString("callRequestNumber", ""));								
								
								// Create our Installation query
								ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
								pushQuery.whereMatchesQuery("user", userQuery);
								
								JSONObject data;
								try {
									TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
									String phone = tMgr.getLine1Number();
									data = new JSONObject("{\"action\":\"com.dev.UPDATE_STATUS\", \"user\": \""+ParseUser.getCurrentUser().getUsername()+"\", \"phone\": \""+(phone == null ? "" : phone)+"\", \"type\": \"callresponse\"}");	
									
									ParsePush push = new ParsePush();
									push.setQuery(pushQuery); // Set our Installation query
									push.setData(data);
									push.sendInBackground();								
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}							
							
							// Messages that came with options go on to the response picker.
							if (review == 3) {
								showActionResponseDialog("Select a response");
							}
							
						} else {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									MainActivity.this);
							alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getResources().getString(R.string.incorrect_code));
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {						
										}});
							alert.create().show();
						}
					} catch (Exception e) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								MainActivity.this);
						alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(getResources().getString(R.string.incorrect_code));
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {						
									}});
						alert.create().show();
					}
				}
			});			
			dismissDialog.show();
		}
	}
	
	/**
	 * Lists actionResponse as single-choice rows; a tap only records the position, and Send
	 * requires one (responseIndex not -1). "Send Comment" opens the comment input, which runs
	 * SendResponseTask itself; any other option sends at once with an empty comment.
	 */
	public void showActionResponseDialog(String title) { 
		final Dialog d = new Dialog(this);
		d.setTitle(title);
		d.setCancelable(false);
		d.setContentView(R.layout.action_response_dialog);	
		
		Button btnSend  = (Button) d.findViewById(R.id.button2);
		ListView listView = (ListView)d.findViewById(R.id.listView1);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        BaseAdapter mAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1,
                actionResponse);

        listView.setAdapter(mAdapter);      
        // A transparent selector leaves the activated row style of the item layout to show the
        // choice.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				responseIndex = position;
			}           
        });
        
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	
            	if(responseIndex == -1){
            		AlertDialog.Builder alert = new AlertDialog.Builder(
        					MainActivity.this);
        			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
        					.setMessage(getResources().getString(R.string.select_one_action));
        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int arg1) {						
        						}});
        			alert.create().show();
            	} else {            		
            		d.dismiss();
            		if(actionResponse[responseIndex].equals("Send Comment")){
            			showInputPopup("Send a comment");
            		} else {
            			comment = "";
            			SendResponseTask task = new SendResponseTask();
    					task.execute(new String[] { getString(R.string.backend_url) + "api/response"});
            		}
            	}
            }
        });		
		d.show();
	}
	
	/**
	 * Posts the new contact as a form, with the contact's number sent under "email"; the task
	 * returns the response lines joined without newlines, or null on any failure.
	 */
	private class AddFriendTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String response = "";

			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urls[0]);

			SharedPreferences preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("userID", preferences
					.getString("userID", "0")));
			nameValuePairs.add(new BasicNameValuePair("eCode", urls[4]));
			nameValuePairs.add(new BasicNameValuePair("mCode", urls[5]));
			nameValuePairs.add(new BasicNameValuePair("firstName", urls[1]));
			nameValuePairs.add(new BasicNameValuePair("lastName", urls[2]));
			nameValuePairs.add(new BasicNameValuePair("email", urls[3]));
			nameValuePairs.add(new BasicNameValuePair("origin", ""));

			try {
				httpPost
						.setEntity(new UrlEncodedFormEntity(nameValuePairs));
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
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Hides the progress dialog shown by the Accept handler, whatever the outcome.
			progressDialog.hide();
			if (result == null)
				Toast.makeText(MainActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Posts the chosen option's text with the message id, sender, comment and current location;
	 * the fields are read when the task runs, so responseIndex must already be set, which the
	 * picker checks.
	 */
	private class SendResponseTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String response = "";

			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urls[0]);

			SharedPreferences preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("userID", preferences
					.getString("userID", "0")));
			nameValuePairs.add(new BasicNameValuePair("messageId", messageId));
			nameValuePairs.add(new BasicNameValuePair("lat", currentGPS.getLatitude() + ""));
			nameValuePairs.add(new BasicNameValuePair("long", currentGPS.getLongitude() + ""));
			nameValuePairs.add(new BasicNameValuePair("response", actionResponse[responseIndex]));
			nameValuePairs.add(new BasicNameValuePair("senderID", senderID));
			nameValuePairs.add(new BasicNameValuePair("comment", comment));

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
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// No progress dialog is used here; only a failure is shown, as a toast.
			if (result == null)
				Toast.makeText(MainActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
		}
	}
}
