/*
 * Covers outgoing alerts and call requests and the pushes the phone receives, for a signed-in user
 * on the Parse backend. contact registers a Parse user with an emergency code and an installation,
 * then stores it in a preference slot. Sent pushes are read back from the backend's _Push class,
 * filtered to this test's sender through me, and matched to installations. Incoming pushes are
 * broadcast with the Parse receive action and the main looper is idled; dialogs, the alarm
 * service, preferences and the backend are then checked, with dialog input going through tapDone.
 */
package com.mobile.alerterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 4, 5 and 7-11: sending alerts and call requests, and the pushes the phone receives. */
public class MessagesTest extends AppTestSupport {

	/**
	 * Email of the signed-in user for the current test. Tests that call pushesFromMe must set it
	 * first, since that filter compares it with each push's data.user.
	 */
	String me;

	/** A contact registered on the Parse stand-in with an installation, stored in slot i. */
	String contact(int i, String first, String ecode) throws Exception {
		String email = uniqueEmail(first);
		String id = createParseUser(email, "{\"emergency\":\"" + ecode + "\"}");
		// The installation points at the new user, which makes it a push target; its
		// installationId reuses the user's objectId.
		http("POST", PARSE + "classes/_Installation", "{\"installationId\":\"" + id
				+ "\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + id + "\"}}");
		prefs().edit().putString("user" + i + "_first", first).putString("user" + i + "_last", "")
				.putString("user" + i + "_number", email).putString("user" + i + "_ecode", ecode)
				.putString("user" + i + "_mcode", "0").putInt("userNum", i + 1).commit();
		return email;
	}

	/**
	 * Finds the installation through an $inQuery on _User by username and takes the first match's
	 * objectId.
	 */
	static String installationOf(String email) throws Exception {
		return findOnParse("_Installation", "{\"user\":{\"$inQuery\":{\"className\":\"_User\",\"where\":{\"username\":\""
				+ email + "\"}}}}").getJSONObject(0).getString("objectId");
	}

	/** The pushes that this test's user sent. */
	JSONArray pushesFromMe() throws Exception {
		JSONArray all = findOnParse("_Push", "{}"), mine = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getJSONObject("data").optString("user").equals(me)) {
				mine.put(all.getJSONObject(i));
			}
		}
		return mine;
	}

	static void select(MainActivity main, int position) {
		GridView grid = main.findViewById(R.id.gridView1);
		// Each item click flips that contact's selection, so selecting the same position twice
		// clears it.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	/** Hands a push to the app as the phone's push service does. */
	void deliver(String json) {
		// The push JSON goes in the com.parse.Data extra; idling runs what the receiver posted to
		// the main thread.
		context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapDone(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.editText1)).setText(text);
		dialog.findViewById(R.id.btnDone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aMessageGoesToSelectedContactsWhoseCodeMatchesAndIsRefusedWithoutSelectionOrText() throws Exception {
		me = signUpAndLogIn(uniqueEmail("me"));
		String ann = contact(0, "Ann", "1111");
		contact(1, "Bob", "2222");
		// Bob is stored with another emergency code than his own, so he gets nothing.
		prefs().edit().putString("user1_ecode", "9999").commit();
		MainActivity main = start(MainActivity.class);
		// With nothing selected, the message button only raises select_one.
		main.findViewById(R.id.imgMsg).performClick();
		assertEquals(context.getString(R.string.select_one), latestAlert());

		select(main, 0);
		select(main, 1);
		main.findViewById(R.id.imgMsg).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		// Whitespace only counts as empty: type_message is shown and the input dialog stays open.
		tapDone(input, "  ");
		assertEquals(context.getString(R.string.type_message), latestAlert());
		assertTrue(input.isShowing());

		tapDone(input, "Help me");
		waitUntil(() -> latestAlert().equals(context.getString(R.string.success_send)));
		JSONObject push = pushesFromMe().getJSONObject(0);
		assertEquals("message", push.getJSONObject("data").getString("type"));
		assertEquals("Help me", push.getJSONObject("data").getString("message"));
		// Of the two selected contacts, only the one whose stored emergency code matches its
		// server code is a target.
		assertEquals(1, push.getJSONArray("targets").length());
		assertEquals(installationOf(ann), push.getJSONArray("targets").getString(0));

		// A send that fails is told, not shown as sent.
		revokeSession();
		// Clearing the recorded alerts lets the null check below show that the failed send raised
		// no alert; the error appears only as a toast.
		ShadowAlertDialog.reset();
		main.findViewById(R.id.imgMsg).performClick();
		tapDone(ShadowDialog.getLatestDialog(), "Again");
		waitUntil(() -> "Invalid session token".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCallRequestGoesToExactlyOneSelectedContact() throws Exception {
		me = signUpAndLogIn(uniqueEmail("me"));
		String ann = contact(0, "Ann", "1111");
		contact(1, "Bob", "2222");
		MainActivity main = start(MainActivity.class);
		// With none selected, and again with two, the call button raises select_only_one.
		main.findViewById(R.id.imgCall).performClick();
		assertEquals(context.getString(R.string.select_only_one), latestAlert());
		select(main, 0);
		select(main, 1);
		ShadowAlertDialog.reset();
		main.findViewById(R.id.imgCall).performClick();
		assertEquals(context.getString(R.string.select_only_one), latestAlert());

		// Tapping the second contact again deselects it, leaving exactly one.
		select(main, 1);
		main.findViewById(R.id.imgCall).performClick();
		waitUntil(() -> pushesFromMe().length() == 1);
		JSONObject push = pushesFromMe().getJSONObject(0);
		assertEquals("callrequest", push.getJSONObject("data").getString("type"));
		assertEquals(installationOf(ann), push.getJSONArray("targets").getString(0));
		// A dialog stays showing after the request is sent.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aReceivedMessageSoundsUntilTheDismissCodeAndGoesToTheMessageBox() throws Exception {
		// A MediaInfo with a 500 ms duration and no preparation delay lets the shadow MediaPlayer
		// prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		me = signUpAndLogIn(uniqueEmail("me"));
		contact(0, "Ann", "1111");
		// The dismiss code 4321 is stored under alert, and enableAlert makes the service sound.
		prefs().edit().putInt("alert", 4321).putBoolean("enableAlert", true).commit();

		// No main screen is running: the push starts one, which handles it.
		deliver("{\"action\":\"com.dev.UPDATE_STATUS\",\"type\":\"message\",\"user\":\""
				+ prefs().getString("user0_number", "") + "\",\"username\":\"A\",\"message\":\"Fire!\"}");
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// The started intent builds MainActivity, which shows the dismiss dialog with the message
		// and a title of the sender's first and last names.
		Robolectric.buildActivity(MainActivity.class, opened).setup();
		Dialog dismiss = ShadowDialog.getLatestDialog();
		assertEquals("Fire!", ((TextView) dismiss.findViewById(R.id.txtMsg)).getText().toString());
		assertEquals("Message from Ann ", shadowOf(dismiss).getTitle().toString());
		// The same push started MyService; running its start command begins playback on the static
		// mPlayer.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		assertTrue(MyService.mPlayer.isPlaying());

		// A new start while the alert is pending shows it again.
		start(MainActivity.class);
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("Fire!", ((TextView) again.findViewById(R.id.txtMsg)).getText().toString());

		// A wrong code keeps the player and raises incorrect_code. The stored code sets mPlayer to
		// null and closes the dialog.
		tapDone(dismiss, "1111");
		assertEquals(context.getString(R.string.incorrect_code), latestAlert());
		assertNotNull(MyService.mPlayer);
		tapDone(dismiss, "4321");
		assertNull(MyService.mPlayer);
		assertFalse(dismiss.isShowing());
		JSONArray box = Application.readMessageBox(prefs());
		assertEquals(1, box.length());
		// The box entry is the sender's name, then ;; and the message, then ;; and more.
		assertTrue(box.getString(0).startsWith("Ann ;;Fire!;;"));
	}

	@Test
	public void aResponseIsChosenCommentedAndPostedWithTheLocation() throws Exception {
		me = signUpAndLogIn(uniqueEmail("me"));
		MainActivity main = start(MainActivity.class);
		String messageId = "m" + System.nanoTime();
		// options is split on ;; into two choices, and senderID and messageId are expected back in
		// the posted response.
		deliver("{\"action\":\"com.dev.UPDATE_STATUS\",\"type\":\"message\",\"user\":\"x\",\"username\":\"Boss\",\"message\":\"Drill\","
				+ "\"messageId\":\"" + messageId + "\",\"options\":\"I am safe;;Send Comment\",\"senderID\":\"77\"}");
		// No alert code is stored in this test, and 0 dismisses the incoming message.
		tapDone(ShadowDialog.getLatestDialog(), "0");

		Dialog choose = ShadowDialog.getLatestDialog();
		// button2 confirms the choice; with nothing picked it shows select_one_action.
		choose.findViewById(R.id.button2).performClick();
		assertEquals(context.getString(R.string.select_one_action), latestAlert());
		ListView options = choose.findViewById(R.id.listView1);
		// Choosing the second option opens a comment dialog, and an empty comment is refused with
		// type_message.
		options.performItemClick(options.getChildAt(1), 1, 1);
		choose.findViewById(R.id.button2).performClick();

		Dialog comment = ShadowDialog.getLatestDialog();
		assertEquals("Send a comment", shadowOf(comment).getTitle().toString());
		tapDone(comment, "");
		assertEquals(context.getString(R.string.type_message), latestAlert());
		tapDone(comment, "all fine");
		// The wait matches this messageId, then the newest response is read.
		waitUntil(() -> backendState().getJSONArray("responses").toString().contains(messageId));
		JSONArray responses = backendState().getJSONArray("responses");
		JSONObject response = responses.getJSONObject(responses.length() - 1);
		assertEquals("Send Comment", response.getString("response"));
		assertEquals("all fine", response.getString("comment"));
		assertEquals("77", response.getString("senderID"));
		assertEquals(ParseUser.getCurrentUser().getObjectId(), response.getString("userID"));
		// No location fix has been taken, so the posted latitude is 0.0.
		assertEquals("0.0", response.getString("lat"));
	}

	@Test
	public void aShareRequestIsAcceptedRejectedOrUpdatesAKnownSender() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		final String myId = ParseUser.getCurrentUser().getObjectId();
		MainActivity main = start(MainActivity.class);
		String share = "{\"action\":\"com.dev.UPDATE_STATUS\",\"type\":\"sharerequest\",\"user\":\"zoe@example.com\","
				+ "\"fname\":\"Zoe\",\"lname\":\"Ray\",\"ecode\":\"1212\",\"mcode\":\"%s\"}";
		// A share from an unknown sender asks first. The positive button stores the sender in slot
		// 0 with map code 3434, swaps the intro for the grid and posts the friend to the backend.
		deliver(String.format(share, "3434"));
		assertTrue(latestAlert().startsWith("Zoe Ray "));
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, prefs().getInt("userNum", 0));
		assertEquals("3434", prefs().getString("user0_mcode", ""));
		assertEquals(1, ((GridView) main.findViewById(R.id.gridView1)).getAdapter().getCount());
		assertTrue(isShown(main, R.id.gridView1));
		assertFalse(isShown(main, R.id.layoutIntro));
		waitUntil(() -> backendState().getJSONObject("friends").getJSONObject(myId).has("zoe@example.com"));

		// A repeat from the same sender, matched by email, updates slot 0's map code to 5656 and
		// only shows a notice.
		deliver(String.format(share, "5656"));
		assertEquals("Zoe Ray shared new codes with you.", latestAlert());
		assertEquals("5656", prefs().getString("user0_mcode", ""));

		// Rejecting a share from another sender finishes the main screen and stores nothing.
		deliver(String.format(share, "1").replace("zoe@", "max@"));
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertEquals(1, prefs().getInt("userNum", 0));
	}

	@Test
	public void aCallRequestIsAnsweredWithThePhoneNumberAndTheAnswerOpensTheDialer() throws Exception {
		me = signUpAndLogIn(uniqueEmail("me"));
		String ann = contact(0, "Ann", "1111");
		prefs().edit().putInt("alert", 4321).commit();
		// Line1Number is the phone number the call response must carry.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
		MainActivity main = start(MainActivity.class);

		deliver("{\"action\":\"com.dev.UPDATE_STATUS\",\"type\":\"callrequest\",\"user\":\"" + ann + "\",\"username\":\"A\"}");
		Dialog request = ShadowDialog.getLatestDialog();
		assertEquals("Call Request from Ann ", shadowOf(request).getTitle().toString());
		// The stored alert code 4321 accepts the request and sends one callresponse push to the
		// requester's installation.
		tapDone(request, "4321");
		waitUntil(() -> pushesFromMe().length() == 1);
		JSONObject push = pushesFromMe().getJSONObject(0);
		assertEquals("callresponse", push.getJSONObject("data").getString("type"));
		assertEquals("5550100", push.getJSONObject("data").getString("phone"));
		assertEquals(installationOf(ann), push.getJSONArray("targets").getString(0));

		// A received callresponse opens the dialer on tel: followed by the phone field.
		deliver("{\"action\":\"com.dev.UPDATE_STATUS\",\"type\":\"callresponse\",\"user\":\"" + ann + "\",\"phone\":\"5550100\"}");
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		// A SIM that does not give its number: the answer carries none, not "null".
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		deliver("{\"action\":\"com.dev.UPDATE_STATUS\",\"type\":\"callrequest\",\"user\":\"" + ann + "\",\"username\":\"A\"}");
		tapDone(ShadowDialog.getLatestDialog(), "4321");
		waitUntil(() -> pushesFromMe().length() == 2);
		// The second response carries an empty phone string.
		assertEquals("", pushesFromMe().getJSONObject(1).getJSONObject("data").getString("phone"));
	}

	@Test
	public void theMessageBoxListsEntriesShowsTheirTextAndDeletesAfterConfirmation() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		// Entries are stored as name;;text;;time strings, and the list shows the time field in
		// textView2.
		Application.updateMessageBox("Ann;;Fire!;;1/2/2026 10:00:00");
		Application.updateMessageBox("Bob;;Flood;;1/3/2026 11:00:00");
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.imgMail).performClick();
		MessageActivity box = next(main, MessageActivity.class);

		ListView list = box.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("1/2/2026 10:00:00", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		View text = row.findViewById(R.id.textView3);
		// The text row starts hidden, and imageView2 reveals it.
		assertEquals(View.GONE, text.getVisibility());
		row.findViewById(R.id.imageView2).performClick();
		assertEquals(View.VISIBLE, text.getVisibility());

		// imageView1 deletes after confirm_delete; the first entry goes and the other moves to
		// index 0.
		row.findViewById(R.id.imageView1).performClick();
		assertEquals(context.getString(R.string.confirm_delete), latestAlert());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(Application.readMessageBox(prefs()).getString(0).startsWith("Bob;;"));
		box.findViewById(R.id.imgBack).performClick();
		assertTrue(box.isFinishing());
	}

	@Test
	public void theAlarmFollowsTheAlerterVibrateSoundCategoryAndVolumeSettings() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Clears the static player left from earlier runs, so the null check covers only this
		// start.
		MyService.mPlayer = null;
		// With alerting off and vibrating on, the service plays nothing and vibrates.
		prefs().edit().putBoolean("enableAlert", false).putBoolean("enableVibrate", true).commit();
		Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		assertNull(MyService.mPlayer);
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		// An empty rain.mp3 in app files is the downloaded sound that the settings below select.
		context.openFileOutput("rain.mp3", 0).close();
		// With these category and sound settings the service loops that file, and volume setting 1
		// gives the music stream a volume of 10.
		prefs().edit().putBoolean("enableAlert", true).putBoolean("enableVibrate", false).putInt("volume", 1)
				.putString("downloaded_categories", "Emergency;;Nature").putString("alert_Nature", "birds;;rain")
				.putInt("alertcategory", 2).putInt("sound", 1).commit();
		Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		assertTrue(MyService.mPlayer.isPlaying());
		assertTrue(MyService.mPlayer.isLooping());
		assertEquals(DataSource.toDataSource(context.getFileStreamPath("rain.mp3").getAbsolutePath()),
				shadowOf(MyService.mPlayer).getDataSource());
		assertEquals(10, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
