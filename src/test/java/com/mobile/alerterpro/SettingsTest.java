/*
 * Drives SettingsActivity and InfoActivity only through taps, the way a user would, and checks the
 * results in three places: on screen, in the shared preferences after Save, and on the Parse or
 * app backend. Dialogs are found with ShadowDialog or ShadowAlertDialog right after the tap that
 * opens them, so each one must open synchronously. The helpers are used in a fixed order.
 * signUpAndLogIn runs first so the main screen has an account, then openSettings, then enterCode
 * or download for each dialog. Save comes last, because prefs() shows nothing the screen changed
 * until imgSave is tapped.
 */
package com.mobile.alerterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 17-24: SettingsActivity and InfoActivity. */
public class SettingsTest extends AppTestSupport {

	/**
	 * This only works while no setting PIN is stored, because a PIN makes the settings icon open a
	 * PIN dialog instead. The codes test therefore spells these steps out itself.
	 */
	SettingsActivity openSettings() throws Exception {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.imgSettings).performClick();
		return next(main, SettingsActivity.class);
	}

	/**
	 * EditText extends TextView, so this also reads input fields such as editText3. Any id that is
	 * not a TextView fails with a ClassCastException.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(Activity activity, int id) {
		// Robolectric records the resource id each drawable was created from, so toggle states can
		// be compared with R.drawable constants.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Types a value into the code dialog that the row opens and taps Done. */
	static void enterCode(Activity settings, int row, String value) {
		settings.findViewById(row).performClick();
		// This takes the most recently shown dialog, so the row's click must open its code dialog
		// at once.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(value);
		// Done validates the typed value. A rejected value leaves an alert and the dialog stays
		// open.
		d.findViewById(R.id.btnDone).performClick();
	}

	@Test
	public void ownNameAndNumberAreShownAndTheNameIsSaved() throws Exception {
		// The returned username is what the own-number label, textView2, must show.
		String me = signUpAndLogIn(uniqueEmail("me"));
		// The name is committed before the screen opens, so SettingsActivity reads "Ann" when it
		// is created.
		prefs().edit().putString("firstName", "Ann").commit();
		SettingsActivity settings = openSettings();
		assertEquals(me, text(settings, R.id.textView2));
		assertEquals("Ann", text(settings, R.id.editText3));

		// An edit of the first name alone is a change too.
		settings.findViewById(R.id.editText3).requestFocus();
		settings.findViewById(R.id.imgBack).performClick();
		// Leaving with a pending change asks for confirmation instead of finishing.
		assertEquals(context.getString(R.string.confirm_close), latestAlert());

		((EditText) settings.findViewById(R.id.editText4)).setText("Lee");
		settings.findViewById(R.id.imgSave).performClick();
		// The untouched first name is saved alongside the changed last name.
		assertEquals("Ann", prefs().getString("firstName", ""));
		assertEquals("Lee", prefs().getString("lastName", ""));
	}

	@Test
	public void togglesLocationUpdatesAndPreventUninstall() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		SettingsActivity settings = openSettings();
		// Each of these three starts off here, so one tap turns it on, as the save checks at the
		// end show.
		settings.findViewById(R.id.imgAlert).performClick();
		settings.findViewById(R.id.imgRemoteMap).performClick();
		settings.findViewById(R.id.imgVibrate).performClick();
		assertEquals(R.drawable.settings_checked, image(settings, R.id.imgVibrate));

		settings.findViewById(R.id.imgUpdateLocation).performClick();
		// Turning location updates on first explains why, and only the positive button switches
		// the toggle on.
		assertEquals(context.getString(R.string.what_enhance), latestAlert());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.drawable.on, image(settings, R.id.imgUpdateLocation));

		settings.findViewById(R.id.imgPrevent).performClick();
		// Prevent-uninstall asks for device admin through an activity for result, whose extra
		// names CustomDeviceAdminReceiver.
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(CustomDeviceAdminReceiver.class.getName(), admin.getClassName());
		DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Robolectric grants nothing by itself, so the admin is made active before the OK result
		// is delivered to the screen.
		shadowOf(policy).setActiveAdmin(admin);
		shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(R.drawable.on, image(settings, R.id.imgPrevent));
		// A second tap removes the admin directly, with no dialog, and turns the toggle off.
		settings.findViewById(R.id.imgPrevent).performClick();
		assertFalse(policy.isAdminActive(admin));
		assertEquals(R.drawable.off, image(settings, R.id.imgPrevent));

		settings.findViewById(R.id.imgSave).performClick();
		assertTrue(prefs().getBoolean("enableAlert", false));
		assertTrue(prefs().getBoolean("enableRemoteMap", false));
		assertTrue(prefs().getBoolean("enableVibrate", false));
		assertTrue(prefs().getBoolean("isUpdateLocation", false));
	}

	@Test
	public void codesTakeFourDigitsAndTheDismissCodeAndPinMayBeCleared() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		// A stored settingPin of 2222 makes the settings icon ask for that PIN first.
		prefs().edit().putInt("alert", 1111).putInt("settingPin", 2222).commit();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.imgSettings).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.editText1)).setText("9999");
		pin.findViewById(R.id.btnDone).performClick();
		// A wrong PIN only raises an alert. The same PIN dialog stays open for the next try.
		assertEquals(context.getString(R.string.incorrect_pin), latestAlert());
		((EditText) pin.findViewById(R.id.editText1)).setText("2222");
		pin.findViewById(R.id.btnDone).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);

		// Codes that are too short, too long, not digits, start with 0 or are negative are all
		// refused.
		for (String wrong : new String[] { "12", "12345", "abcd", "0123", "-123" }) {
			// Clearing the alerts first means a stale alert from the previous value cannot pass
			// the assertion.
			ShadowAlertDialog.reset();
			enterCode(settings, R.id.layoutMapCode, wrong);
			assertEquals(wrong, context.getString(R.string.numeric_value), latestAlert());
		}
		enterCode(settings, R.id.layoutMapCode, "1234");
		enterCode(settings, R.id.layoutEmergency, "5678");
		// An empty value is accepted for the dismiss code and the PIN, and clears them.
		enterCode(settings, R.id.layoutDismiss, "");
		enterCode(settings, R.id.layoutSettingPin, "");
		assertEquals("1234", text(settings, R.id.textView6));
		assertEquals("", text(settings, R.id.textView15));
		settings.findViewById(R.id.imgSave).performClick();
		assertEquals(1234, prefs().getInt("mapcode", 0));
		assertEquals(5678, prefs().getInt("emergency", 0));
		// Cleared codes are saved as 0, not removed, because the default of -1 is not returned.
		assertEquals(0, prefs().getInt("alert", -1));
		assertEquals(0, prefs().getInt("settingPin", -1));
	}

	@Test
	public void soundPreviewVolumeAndCategoryPickers() throws Exception {
		// Every media source is given a 500 ms duration and no preparation delay. Without media
		// info for a source, Robolectric's MediaPlayer refuses to play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		signUpAndLogIn(uniqueEmail("me"));
		SettingsActivity settings = openSettings();
		// A first run shows the volume that it keeps: low.
		assertEquals("LOW", text(settings, R.id.textView11));

		settings.findViewById(R.id.layoutSoundCategory).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// In these pickers button2 sets the choice and button1 cancels it.
		picker.findViewById(R.id.button2).performClick();
		assertEquals("DEFAULT", text(settings, R.id.textView19));

		// Robolectric's AudioManager ignores volume steps, as a phone with a fixed volume does: the
		// preview still plays.
		settings.findViewById(R.id.layoutSound).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ListView sounds = list.findViewById(R.id.listView1);
		// The third sound, at position 2, starts its preview at once and is saved as sound 2,
		// shown as RINGTONE.
		sounds.performItemClick(sounds.getChildAt(2), 2, 2);
		// The preview player is private, so it is read by reflection.
		MediaPlayer preview = ReflectionHelpers.getField(settings, "mPlayer");
		assertTrue(preview.isPlaying());
		list.findViewById(R.id.button2).performClick();
		assertEquals("RINGTONE", text(settings, R.id.textView9));
		// Set without a tap keeps the sound, also after a tap that was cancelled.
		settings.findViewById(R.id.layoutSound).performClick();
		list = ShadowDialog.getLatestDialog();
		sounds = list.findViewById(R.id.listView1);
		sounds.performItemClick(sounds.getChildAt(1), 1, 1);
		list.findViewById(R.id.button1).performClick();
		settings.findViewById(R.id.layoutSound).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertEquals("RINGTONE", text(settings, R.id.textView9));

		settings.findViewById(R.id.layoutVolume).performClick();
		picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(1);
		picker.findViewById(R.id.button2).performClick();
		assertEquals("HIGH", text(settings, R.id.textView11));


		settings.findViewById(R.id.imgSave).performClick();
		assertEquals(2, prefs().getInt("sound", -1));
		assertEquals(0, prefs().getInt("volume", -1));
		// The DEFAULT category picked earlier is stored as 0.
		assertEquals(0, prefs().getInt("alertcategory", -1));
	}

	@Test
	public void downloadedCategoriesAreFetchedAndOffered() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		// Categories are fetched asynchronously after sign-up into the static
		// Application.categoryList. The backend here offers two, with Emergency first.
		waitUntil(() -> Application.categoryList.length == 2);
		assertEquals("Emergency", Application.categoryList[0]);
		final SettingsActivity settings = openSettings();

		settings.findViewById(R.id.btnDownload).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		// Confirming with nothing checked only warns. The list dialog stays open for the checks
		// below.
		choose.findViewById(R.id.button2).performClick();
		assertEquals(context.getString(R.string.select_category_download), latestAlert());

		((ListView) choose.findViewById(R.id.listView1)).setItemChecked(0, true);
		((ListView) choose.findViewById(R.id.listView1)).setItemChecked(1, true);
		// The downloaded category names are stored joined by ";;".
		download(choose, "Emergency;;Nature");
		// Sound files land in the app's private files directory.
		assertTrue(context.getFileStreamPath("rain.mp3").exists());
		// Each downloaded category keeps its own sound names under "alert_" plus its name.
		assertEquals("birds;;rain", prefs().getString("alert_Nature", ""));

		settings.findViewById(R.id.layoutSoundCategory).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		NumberPicker categories = picker.findViewById(R.id.numberPicker1);
		// With two categories downloaded the picker runs from 0 to 3, so Nature, the second
		// download, sits at value 3.
		assertEquals(3, categories.getMaxValue());
		categories.setValue(3);
		picker.findViewById(R.id.button2).performClick();
		assertEquals("NATURE", text(settings, R.id.textView19));
		// Picking a category also switches the sound to its first one, birds from "birds;;rain".
		assertEquals("BIRDS", text(settings, R.id.textView9));

		// Fewer categories downloaded than the chosen one's place: the choice falls back to Default.
		settings.findViewById(R.id.imgSave).performClick();
		settings.findViewById(R.id.btnDownload).performClick();
		choose = ShadowDialog.getLatestDialog();
		((ListView) choose.findViewById(R.id.listView1)).setItemChecked(0, true);
		download(choose, "Emergency");
		assertEquals(0, prefs().getInt("alertcategory", -1));
		// A freshly opened settings screen reads the stored fallback.
		assertEquals("DEFAULT", text(openSettings(), R.id.textView19));
	}

	/** Confirms the chosen categories and waits until they are stored and "Please wait" is gone. */
	void download(Dialog choose, String categories) throws Exception {
		choose.findViewById(R.id.button2).performClick();
		assertEquals(context.getString(R.string.confirm_download_category), latestAlert());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// "Please wait" is hidden on the main thread, so that its window is laid out again without it.
		waitUntil(() -> prefs().getString("downloaded_categories", "").equals(categories) && !ShadowDialog.getLatestDialog().isShowing()
				&& !ShadowDialog.getLatestDialog().getWindow().getDecorView().isLayoutRequested());
	}

	@Test
	public void copyPutsOwnDetailsOnTheClipboardAndInfoOpensFromTheMenu() throws Exception {
		String me = signUpAndLogIn(uniqueEmail("me"));
		prefs().edit().putString("firstName", "Ann").putInt("emergency", 4321).commit();
		SettingsActivity settings = openSettings();

		settings.findViewById(R.id.btnCopy).performClick();
		// The clipboard is read back as plain text, and the assertion message prints it on
		// failure.
		String copied = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		assertTrue(copied, copied.contains("Ann") && copied.contains(me) && copied.contains("4321"));
		assertEquals(context.getString(R.string.copied_clipboard), ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.imgMenu).performClick();
		// btnInfo is tapped after the menu icon that shows it.
		settings.findViewById(R.id.btnInfo).performClick();
		InfoActivity info = next(settings, InfoActivity.class);
		assertEquals(context.getString(R.string.info_text), text(info, R.id.textView1));
		info.findViewById(R.id.imgBack).performClick();
		// The back icon on InfoActivity just finishes it.
		assertTrue(info.isFinishing());
	}

	@Test
	public void savingChangedCodesUpdatesTheParseUserAndTheBackend() throws Exception {
		final String me = signUpAndLogIn(uniqueEmail("me"));
		SettingsActivity settings = openSettings();
		enterCode(settings, R.id.layoutMapCode, "2468");
		enterCode(settings, R.id.layoutEmergency, "1357");
		((EditText) settings.findViewById(R.id.editText3)).setText("Ann");

		settings.findViewById(R.id.imgBack).performClick();
		assertEquals(context.getString(R.string.confirm_close), latestAlert());
		// Dismissing the confirmation keeps the screen open with its changes still pending.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		settings.findViewById(R.id.imgSave).performClick();
		// Save writes to Parse asynchronously and reports success_save in an alert.
		waitUntil(() -> latestAlert().equals(context.getString(R.string.success_save)));
		JSONObject user = findOnParse("_User", "{\"username\":\"" + me + "\"}").getJSONObject(0);
		// Parse keeps the codes as strings, while the preferences hold them as ints.
		assertEquals("2468", user.getString("mapcode"));
		assertEquals("1357", user.getString("emergency"));

		// Only after the success alert is acknowledged does the app post to its own backend, keyed
		// by username. The emergency code goes out as eCode.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> backendState().getJSONObject("users").has(me));
		JSONObject posted = backendState().getJSONObject("users").getJSONObject(me);
		assertEquals("Ann", posted.getString("firstName"));
		assertEquals("1357", posted.getString("eCode"));

		// A save that fails is told, and the changes stay unsaved.
		revokeSession();
		ShadowAlertDialog.reset();
		enterCode(settings, R.id.layoutMapCode, "1111");
		settings.findViewById(R.id.imgSave).performClick();
		waitUntil(() -> "Invalid session token".equals(ShadowToast.getTextOfLatestToast()));
		// After the reset, the progress dialog is still the latest alert, so no success alert
		// followed the failure.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		settings.findViewById(R.id.imgBack).performClick();
		// The failed save left the change pending, so back still asks to confirm.
		assertEquals(context.getString(R.string.confirm_close), latestAlert());
	}
}
