/*
 * Exercises the map screen, the group screen and location updates for a signed-in user on the
 * Parse backend. The map test stores two contacts whose local map codes are matched against codes
 * on their Parse users. The group test follows joins, toggles and deletes through the channels of
 * this phone's Parse installation. The location test switches updates on and off from the settings
 * screen and feeds GPS fixes through the shadow LocationManager; the static helpers hold the tap
 * sequences these tests repeat.
 */
package com.mobile.alerterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 26, 27 and 29: the map, the groups and location updates. */
public class MapGroupsTest extends AppTestSupport {

	@Test
	public void theMapMarksSelectedContactsWhoseMapCodeMatchesOrRefusesWhenRemoteMapIsOff() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		String point = "\"location\":{\"__type\":\"GeoPoint\",\"latitude\":%s,\"longitude\":%s}";
		String ann = uniqueEmail("ann"), bob = uniqueEmail("bob");
		// Each contact's Parse user gets a map code and a GeoPoint. The first stores the matching
		// 1111 locally, while the second stores 2222 against 3333 on the server, so only the first
		// may get a marker.
		createParseUser(ann, "{\"mapcode\":\"1111\"," + String.format(point, 10, 20) + "}");
		createParseUser(bob, "{\"mapcode\":\"3333\"," + String.format(point, 30, 40) + "}");
		prefs().edit().putInt("userNum", 2).putString("user0_first", "Ann").putString("user0_number", ann)
				.putString("user0_mcode", "1111").putString("user1_first", "Bob").putString("user1_number", bob)
				.putString("user1_mcode", "2222").commit();
		MainActivity main = start(MainActivity.class);
		// Both contacts must be selected before the location button is tapped.
		MessagesTest.select(main, 0);
		MessagesTest.select(main, 1);

		// With enableRemoteMap unset, the map screen opens but only shows the
		// remotemap_not_enabled alert.
		main.findViewById(R.id.imgLocation).performClick();
		MapActivity refused = next(main, MapActivity.class);
		assertEquals(context.getString(R.string.remotemap_not_enabled), latestAlert());

		prefs().edit().putBoolean("enableRemoteMap", true).commit();
		main.findViewById(R.id.imgLocation).performClick();
		MapActivity map = next(main, MapActivity.class);
		final GoogleMap googleMap = ((MapView) map.findViewById(R.id.map)).getMap();
		// After the first marker and bounds appear, the sleep and idle give any later marker time
		// to land, so the count of one shows the second contact was left out.
		waitUntil(() -> googleMap.getMarkers().size() == 1 && googleMap.getCameraBounds() != null);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, googleMap.getMarkers().size());
		// The title is the first name and a space, since this slot has no last name stored. With a
		// single marker the bounds collapse onto its point, so the northeast longitude is its 20.
		assertEquals("Ann ", googleMap.getMarkers().get(0).getTitle());
		assertEquals(10, googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(20, googleMap.getCameraBounds().northeast.longitude, 1e-9);
		map.findViewById(R.id.imgBack).performClick();
		assertTrue(map.isFinishing());
	}

	/** The channels of this phone's installation on the Parse stand-in. */
	static String channels() throws Exception {
		JSONArray found = findOnParse("_Installation", "{\"installationId\":\""
				+ ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}");
		// Appending "" turns a missing channels field into the text null, so contains returns
		// false rather than throwing once no channel is left.
		return found.getJSONObject(0).optJSONArray("channels") + "";
	}

	/**
	 * Fills the add-group dialog's name, code and a fixed password, then taps Done.
	 */
	static void addGroup(GroupActivity groups, String name, String code) {
		groups.findViewById(R.id.imgAdd).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(name);
		((EditText) d.findViewById(R.id.editText2)).setText(code);
		((EditText) d.findViewById(R.id.editText3)).setText("secret");
		d.findViewById(R.id.btnDone).performClick();
	}

	@Test
	public void groupsAreJoinedToggledAndDeletedAsPushChannels() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		final String code = "team" + System.nanoTime();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.imgInfo).performClick();
		GroupActivity groups = next(main, GroupActivity.class);
		assertTrue(isShown(groups, R.id.txtNoGroups));

		// An empty code is refused with type_code. Repeating a joined code under another name gets
		// already_joined, and only one group is stored.
		addGroup(groups, "Team", "");
		assertEquals(context.getString(R.string.type_code), latestAlert());
		addGroup(groups, "Team", code);
		waitUntil(() -> channels().contains(code));
		addGroup(groups, "Again", code);
		assertEquals(context.getString(R.string.already_joined), latestAlert());
		assertFalse(isShown(groups, R.id.txtNoGroups));
		assertEquals(1, prefs().getInt("groupNum", 0));
		assertEquals(code, prefs().getString("group0_code", ""));

		ListView list = groups.findViewById(R.id.listView1);
		// Tapping the row deactivates the group, storing group0_active 0 and dropping the channel;
		// a second tap rejoins it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitUntil(() -> !channels().contains(code));
		assertEquals(0, prefs().getInt("group0_active", -1));
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitUntil(() -> channels().contains(code));

		shadowOf(Looper.getMainLooper()).idle();
		// Deleting through the row's imageView2 after confirmation removes the channel, sets
		// groupNum to 0 and shows txtNoGroups again.
		list.getChildAt(0).findViewById(R.id.imageView2).performClick();
		assertEquals(context.getString(R.string.confirm_delete_group), latestAlert());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> !channels().contains(code));
		assertEquals(0, prefs().getInt("groupNum", -1));
		assertTrue(isShown(groups, R.id.txtNoGroups));
	}

	/** A new fix at the given minute: the app asks for at most one a minute. */
	static void simulateFix(LocationManager locations, int minute, double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Fix times are in elapsed-realtime minutes: minute 1 then minute 2 puts the fixes 60
		// seconds apart.
		fix.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(minute));
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// Idling delivers the fix to listeners on the main looper before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Toggles location updates in the settings, opened from the running main screen, and saves. */
	static void toggleLocationUpdates(MainActivity main, boolean confirm) {
		main.findViewById(R.id.imgSettings).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);
		settings.findViewById(R.id.imgUpdateLocation).performClick();
		// Callers pass true when switching updates on, where a confirmation alert is answered with
		// its positive button, and false when switching them off.
		if (confirm) {
			clickAlert(DialogInterface.BUTTON_POSITIVE);
		}
		settings.findViewById(R.id.imgSave).performClick();
	}

	@Test
	public void locationUpdatesSwitchedInTheSettingsHoldFromTheNextFixWithoutARestart() throws Exception {
		final String me = signUpAndLogIn(uniqueEmail("me"));
		// Fine location permission and an enabled GPS provider are set before the main screen
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = start(MainActivity.class);

		toggleLocationUpdates(main, true);
		simulateFix(locations, 1, 48.5, 9.25);
		// The first fix after switching on must reach the user's location on Parse.
		waitUntil(() -> {
			JSONObject location = findOnParse("_User", "{\"username\":\"" + me + "\"}").getJSONObject(0).optJSONObject("location");
			return location != null && location.getDouble("latitude") == 48.5 && location.getDouble("longitude") == 9.25;
		});

		toggleLocationUpdates(main, false);
		simulateFix(locations, 2, 10, 20);
		// After switching off, the minute-2 fix at 10, 20 leaves the user's location at the first
		// fix, without the main screen being restarted.
		assertEquals(48.5, ParseUser.getCurrentUser().getParseGeoPoint("location").getLatitude(), 1e-9);
	}
}
