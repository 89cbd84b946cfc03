/*
 * Serves as the launcher. If an email is already stored it goes straight to MainActivity.
 * Otherwise it shows the email form, where Register signs up a new Parse user and Login logs in an
 * existing one. Both callbacks go through finishSetup, which on success stores the email and user
 * id, links this installation to the user, and opens the main screen.
 */
package com.mobile.alerterpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * The launcher. On a first run the user registers or logs in with an email, which is the Parse
 * username; once an email is stored the main screen opens at once. A first run asks for the
 * location and the phone's number, which the main screen reads.
 */
public class RegisterActivity extends Activity {

	private SharedPreferences preferences;
	private ProgressDialog progressDialog;
	private EditText txtEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("com.example.alerterpro", MODE_PRIVATE);
		// Any stored email counts as set up; only finishSetup stores one.
		if (!preferences.getString("email", "").equals("")) {
			openMain();
			// Returns before setContentView, since openMain has already finished this activity.
			return;
		}
		setContentView(R.layout.activity_register);
		// Runtime permissions exist only from API 23; the result is not awaited, and the form
		// appears at once.
		if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS }, 0);
		}

		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user waits until the Parse callback dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.register_phone));

		txtEmail = (EditText) findViewById(R.id.editText1);

		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Null means the email was rejected and an alert is already showing.
				final String email = readEmail();
				if (email == null) {
					return;
				}
				progressDialog.show();
				ParseUser user = new ParseUser();
				user.setUsername(email);
				user.setEmail(email);
				// MainActivity logs in again with this password.
				user.setPassword("YOUR_PARSE_USER_PASSWORD");
				user.signUpInBackground(new SignUpCallback() {
					public void done(ParseException e) {
						// Sign-up and login share finishSetup, so both leave the same state
						// behind.
						finishSetup(email, e);
					}
				});
			}
		});

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String email = readEmail();
				if (email == null) {
					return;
				}
				progressDialog.show();
				ParseUser.logInInBackground(email, "YOUR_PARSE_USER_PASSWORD", new LogInCallback() {
					public void done(ParseUser user, ParseException e) {
						finishSetup(email, e);
					}
				});
			}
		});
	}

	private String readEmail() {
		String email = txtEmail.getText().toString().trim();
		// The only check is the presence of "@"; for example, "a@b" passes.
		if (!email.contains("@")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this);
			alert.setTitle("AlerterPro").setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getString(R.string.incorrect_email));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
				}
			});
			alert.create().show();
			return null;
		}
		return email;
	}

	private void finishSetup(String email, ParseException e) {
		progressDialog.dismiss();
		// On failure the Parse message is shown, nothing is stored, and the form stays open for
		// another try.
		if (e != null) {
			Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("email", email);
		// After a successful sign-up or login, the current user is the one just created or logged
		// in.
		editor.putString("userID", ParseUser.getCurrentUser().getObjectId());
		editor.putBoolean("isSetup", true);
		editor.commit();

		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Links this installation to the user on Parse.
		installation.put("user", ParseUser.getCurrentUser());
		installation.saveInBackground();
		openMain();
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes this screen from the back stack, so Back from the main screen does not
		// return here.
		finish();
	}
}
