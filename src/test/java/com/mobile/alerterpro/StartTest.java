/*
 * Checks the start flow from RegisterActivity, driven through its buttons against a live Parse
 * backend. Each check waits with waitUntil for asynchronous work such as signup, the installation
 * link and the location save. It then confirms the result on Parse with findOnParse, in the
 * preferences, and in the MainActivity that next picks up from the finished RegisterActivity.
 */
package com.mobile.alerterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher registers or logs in, then the main screen opens. */
public class StartTest extends AppTestSupport {

	@Test
	public void firstStartRegistersAndOpensTheMainScreenWithItsIntro() throws Exception {
		// A fresh start with no stored user shows the register form.
		final RegisterActivity register = start(RegisterActivity.class);
		assertTrue(isShown(register, R.id.btnRegister));
		// A first run asks for the location and the phone's number.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_NUMBERS),
				Arrays.asList(shadowOf(register).getLastRequestedPermission().requestedPermissions));

		String email = uniqueEmail("new");
		((EditText) register.findViewById(R.id.editText1)).setText(email);
		register.findViewById(R.id.btnRegister).performClick();
		waitUntil(() -> register.isFinishing());

		// Exactly one Parse user must carry the new email as its username.
		JSONArray users = findOnParse("_User", "{\"username\":\"" + email + "\"}");
		assertEquals(1, users.length());
		assertEquals(email, users.getJSONObject(0).getString("email"));
		assertEquals(email, prefs().getString("email", ""));
		// Backend posts carry the account's id.
		assertEquals(users.getJSONObject(0).getString("objectId"), prefs().getString("userID", ""));
		// The installation now points at the new user, so pushes to the user reach this phone.
		waitUntil(() -> findOnParse("_Installation",
				"{\"user\":{\"$inQuery\":{\"className\":\"_User\",\"where\":{\"username\":\"" + email + "\"}}}}").length() == 1);

		MainActivity main = next(register, MainActivity.class);
		// This phone has no location fix.
		assertEquals(context.getString(R.string.gps_off), latestAlert());
		assertTrue(isShown(main, R.id.layoutIntro));
		assertTrue(isShown(main, R.id.layoutIntro1));
		// A first main screen shows the intro layers instead of the grid.
		assertFalse(isShown(main, R.id.gridView1));
	}

	@Test
	public void logInToAnExistingAccountAndRefuseAnEmailWithoutAt() throws Exception {
		String email = uniqueEmail("old");
		// The account exists beforehand, so Login finds it instead of registering.
		createParseUser(email, "{}");
		final RegisterActivity register = start(RegisterActivity.class);

		((EditText) register.findViewById(R.id.editText1)).setText("no-at-sign");
		register.findViewById(R.id.btnLogin).performClick();
		// An email without "@" is refused locally with an alert, and the screen stays open.
		assertEquals(context.getString(R.string.incorrect_email),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(register.isFinishing());

		((EditText) register.findViewById(R.id.editText1)).setText(email);
		register.findViewById(R.id.btnLogin).performClick();
		waitUntil(() -> register.isFinishing());
		assertEquals(email, com.parse.ParseUser.getCurrentUser().getUsername());
		next(register, MainActivity.class);
	}

	@Test
	public void laterStartsGoStraightToTheMainScreenWhichSavesTheLocation() throws Exception {
		final String email = signUpAndLogIn(uniqueEmail("back"));
		// Granting fine location and setting a last known GPS fix at 51.5, -0.125 lets the main
		// screen read a position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		RegisterActivity register = start(RegisterActivity.class);
		// With a user already logged in, RegisterActivity finishes during setup without any tap.
		assertTrue(register.isFinishing());
		next(register, MainActivity.class);
		// The location is saved to Parse asynchronously, as a point with latitude and longitude
		// fields.
		waitUntil(() -> findOnParse("_User", "{\"username\":\"" + email + "\"}").getJSONObject(0).has("location"));
		JSONObject location = findOnParse("_User", "{\"username\":\"" + email + "\"}").getJSONObject(0).getJSONObject("location");
		assertEquals(51.5, location.getDouble("latitude"), 1e-9);
	}
}
