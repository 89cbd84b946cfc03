/*
 * Drives the contact grid on the main screen and the add/edit contact screen through Robolectric,
 * with a signed-in user on the Parse backend the tests talk to. Each test puts contacts straight
 * into the app's shared preferences as numbered slots, starts activities and taps views by id. It
 * then checks the slots, the static MainActivity.users list, the backend's friends state or
 * pushes, and the alerts or toasts shown. Before reading what a save or lookup left behind, the
 * tests wait until the activity is finishing or an alert is showing.
 */
package com.mobile.alerterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 12-16: the contact grid and AddContactActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends AppTestSupport {

	/** A contact stored in slot i as the app stores it. */
	void storeContact(int i, String first, String email, String ecode, String mcode) {
		// Each slot i is a set of keys prefixed "user" + i, and userNum is set to i + 1. Slots
		// must therefore be stored in rising order from 0 for the count to cover them all:
		// storeContact(1, ...) after slot 0 leaves userNum at 2. The last name is always Doe.
		prefs().edit().putString("user" + i + "_first", first).putString("user" + i + "_last", "Doe")
				.putString("user" + i + "_number", email).putString("user" + i + "_ecode", ecode)
				.putString("user" + i + "_mcode", mcode).putInt("userNum", i + 1).commit();
	}

	/**
	 * A view with that id that is not an EditText throws ClassCastException here.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void gridShowsStoredContactsWithPhotosAndTheTutorialLinkOpensTheBrowser() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		storeContact(0, "Ann", "ann@example.com", "1111", "2222");
		Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// The 10x10 picture is saved in app-private files under the contact's email, where the
		// grid looks for the photo, as the non-null getPhoto below checks. PNG ignores the quality
		// argument of 0.
		try (FileOutputStream out = context.openFileOutput("ann@example.com", 0)) {
			photo.compress(Bitmap.CompressFormat.PNG, 0, out);
		}

		MainActivity main = start(MainActivity.class);
		// With one stored contact the grid is shown and the intro layout is hidden.
		assertTrue(isShown(main, R.id.gridView1));
		assertFalse(isShown(main, R.id.layoutIntro));
		GridView grid = main.findViewById(R.id.gridView1);
		assertEquals(1, grid.getAdapter().getCount());
		// The cell label joins the first and last names with a space.
		assertEquals("Ann Doe", ((TextView) grid.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		assertNotNull(MainActivity.users.get(0).getPhoto());

		// The tutorial text view opens the tutorial page in a browser through an ACTION_VIEW
		// intent.
		main.findViewById(R.id.textView2).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.warnapp.example/tutorial.php", browser.getDataString());
	}

	@Test
	public void tappingAContactChecksItAndTappingAgainUnchecksIt() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		storeContact(0, "Ann", "ann@example.com", "1111", "2222");
		MainActivity main = start(MainActivity.class);
		GridView grid = main.findViewById(R.id.gridView1);

		// Each item click flips the contact's selection. The same check ImageView is read after
		// both clicks, so the second assertion shows its drawable is changed on that view itself.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(MainActivity.users.get(0).isSelected());
		ImageView check = grid.getChildAt(0).findViewById(R.id.imageView1);
		assertEquals(R.drawable.checked, shadowOf(check.getDrawable()).getCreatedFromResId());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertFalse(MainActivity.users.get(0).isSelected());
		assertEquals(R.drawable.unchecked, shadowOf(check.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void addingAContactStoresItPostsItAndShowsItOnTheMainScreen() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		String friend = uniqueEmail("friend");
		// The friend must exist as a Parse user, or the add is refused, as the next test shows.
		createParseUser(friend, "{}");
		String myId = ParseUser.getCurrentUser().getObjectId();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.imgAddFriend).performClick();
		final AddContactActivity add = next(main, AddContactActivity.class);

		type(add, R.id.editText1, "Bob");
		type(add, R.id.editText2, "Stone");
		// The typed address differs from the registered one by a hyphen, yet slot 0 ends up
		// holding the registered address. The number stored therefore comes from the lookup, not
		// straight from the field.
		type(add, R.id.editText3, friend.replace("friend", "fri-end"));
		type(add, R.id.editText4, "1234");
		type(add, R.id.editText5, "5678");
		add.findViewById(R.id.button1).performClick();
		// Slots and backend state are read only once the screen is finishing, after the save has
		// run.
		waitUntil(() -> add.isFinishing());

		assertEquals(1, prefs().getInt("userNum", 0));
		assertEquals(friend, prefs().getString("user0_number", ""));
		assertEquals("1234", prefs().getString("user0_ecode", ""));
		// The backend keeps friends per user id, keyed by the contact's email, each with the
		// fields the app posted.
		JSONObject posted = backendState().getJSONObject("friends").getJSONObject(myId).getJSONObject(friend);
		assertEquals("Bob", posted.getString("firstName"));
		assertEquals("5678", posted.getString("mCode"));

		// Saving starts the main screen again, which shows the grid and reloads the users list
		// with the new contact.
		MainActivity again = next(add, MainActivity.class);
		assertTrue(isShown(again, R.id.gridView1));
		assertEquals("Bob Stone", MainActivity.users.get(0).getFirstName() + " " + MainActivity.users.get(0).getLastName());
	}

	@Test
	public void addingRefusesOwnEmptyListedAndUnknownNumbers() throws Exception {
		String me = signUpAndLogIn(uniqueEmail("me"));
		storeContact(0, "Ann", "ann@example.com", "1111", "2222");
		start(MainActivity.class);
		// editUser is static, so clearing it keeps a contact opened by an earlier test from
		// putting this screen into edit mode.
		AddContactActivity.editUser = null;
		final AddContactActivity add = start(AddContactActivity.class);

		// Each pair is an email to type and the alert it must raise: the user's own address, an
		// empty field, an address already in slot 0, and an address no Parse user has.
		String[][] cases = {
				{ me, context.getString(R.string.invalid_user) },
				{ "", context.getString(R.string.invalid_user) },
				{ "ann@example.com", context.getString(R.string.already_added) },
				{ uniqueEmail("nobody"), context.getString(R.string.invalid_user) } };
		for (String[] c : cases) {
			type(add, R.id.editText3, c[0]);
			add.findViewById(R.id.button1).performClick();
			// The lookup shows "Please wait" first, which is an AlertDialog too.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			// The typed value is the failure message, so a failing assertion names the case that
			// broke.
			assertEquals(c[0], c[1], latestAlert());
			// Dismissing matters because the wait checks isShowing: the next round must then find
			// its own alert, not this one still open.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// No case stored a contact or closed the screen, so the count stays at the one slot stored
		// before.
		assertEquals(1, prefs().getInt("userNum", 0));
		assertFalse(add.isFinishing());
	}

	@Test
	public void addAndShareSendsAShareRequestToTheContactsInstallation() throws Exception {
		String me = signUpAndLogIn(uniqueEmail("me"));
		String friend = uniqueEmail("friend");
		String friendId = createParseUser(friend, "{}");
		// Registers an installation pointing at the friend's user, the device the share push must
		// reach.
		String installation = new JSONObject(http("POST", PARSE + "classes/_Installation",
				"{\"installationId\":\"" + friendId + "\",\"deviceType\":\"android\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
						+ friendId + "\"}}")).getString("objectId");
		// The user's own emergency and map codes are ints in preferences; the push must carry them
		// as the strings 4321 and 8765.
		prefs().edit().putString("firstName", "Me").putInt("emergency", 4321).putInt("mapcode", 8765).commit();
		start(MainActivity.class);
		AddContactActivity.editUser = null;
		final AddContactActivity add = start(AddContactActivity.class);

		type(add, R.id.editText1, "Bob");
		type(add, R.id.editText3, friend);
		// button2 adds and shares. After the lookup a share_code alert asks, and its negative
		// button is pressed; success_send is still expected, so that choice still sends the push.
		add.findViewById(R.id.button2).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestAlert().equals(context.getString(R.string.share_code)));
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		waitUntil(() -> latestAlert().equals(context.getString(R.string.success_send)));

		JSONArray pushes = findOnParse("_Push", "{}");
		JSONObject push = null;
		// The _Push query is not filtered by sender, so the push whose data.user is this user's
		// email is picked; if several match, the last one wins.
		for (int i = 0; i < pushes.length(); i++) {
			if (pushes.getJSONObject(i).getJSONObject("data").optString("user").equals(me)) {
				push = pushes.getJSONObject(i);
			}
		}
		assertNotNull(push);
		assertEquals("sharerequest", push.getJSONObject("data").getString("type"));
		assertEquals("com.dev.UPDATE_STATUS", push.getJSONObject("data").getString("action"));
		assertEquals("4321", push.getJSONObject("data").getString("ecode"));
		assertEquals("8765", push.getJSONObject("data").getString("mcode"));
		assertEquals(installation, push.getJSONArray("targets").getString(0));
		assertEquals(1, push.getJSONArray("targets").length());
	}

	@Test
	public void thePencilOpensTheContactAndSavingOverwritesItsSlot() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		String ann = uniqueEmail("ann");
		createParseUser(ann, "{}");
		// Slot 0 holds a registered user so the edit can be looked up; slot 1 must come through
		// the save unchanged.
		storeContact(0, "Ann", ann, "1111", "2222");
		storeContact(1, "Cid", "cid@example.com", "3333", "0");
		MainActivity main = start(MainActivity.class);
		GridView grid = main.findViewById(R.id.gridView1);
		// imageView2 in a grid cell is the pencil; it opens the edit screen filled from that
		// contact.
		grid.getChildAt(0).findViewById(R.id.imageView2).performClick();
		final AddContactActivity edit = next(main, AddContactActivity.class);

		assertEquals("Ann", ((EditText) edit.findViewById(R.id.editText1)).getText().toString());
		assertEquals(ann, ((EditText) edit.findViewById(R.id.editText3)).getText().toString());
		type(edit, R.id.editText1, "Anna");
		// The backend can't be reached: the contact is saved on the phone and the user is told.
		duringBackendOutage(() -> {
			edit.findViewById(R.id.button1).performClick();
			waitUntil(() -> edit.isFinishing());
		});
		// Even with the backend down, the edit screen finished and server_error was the last
		// toast.
		assertEquals(context.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

		// The edit rewrote slot 0 in place: the count stays 2 and slot 1 is unchanged.
		assertEquals(2, prefs().getInt("userNum", 0));
		assertEquals("Anna", prefs().getString("user0_first", ""));
		assertEquals("Cid", prefs().getString("user1_first", ""));
	}

	@Test
	public void deletingAContactRewritesTheSlotsAndPostsIt() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		String me = ParseUser.getCurrentUser().getObjectId();
		storeContact(0, "Ann", "ann@example.com", "1111", "2222");
		storeContact(1, "Cid", "cid@example.com", "3333", "0");
		// The first contact is registered as a friend on the backend first, so its removal can be
		// seen after the delete.
		http("POST", BACKEND + "api/addfriend", "userID=" + me + "&email=ann%40example.com&firstName=Ann");
		assertTrue(backendState().getJSONObject("friends").getJSONObject(me).has("ann@example.com"));
		MainActivity main = start(MainActivity.class);
		// editContact(0) opens the edit screen for slot 0 without going through the grid.
		main.editContact(0);
		final AddContactActivity edit = next(main, AddContactActivity.class);

		// A number typed over before Delete: the server is still told the stored one.
		type(edit, R.id.editText3, "other@example.com");
		// button3 deletes, but only after a confirm_delete_user alert.
		edit.findViewById(R.id.button3).performClick();
		assertEquals(context.getString(R.string.confirm_delete_user), latestAlert());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> edit.isFinishing());

		// Deleting slot 0 of two shifts slot 1 down: the second contact moves to slot 0 and
		// userNum drops from 2 to 1, matching the one entry left in users.
		assertEquals(1, prefs().getInt("userNum", 0));
		assertEquals("Cid", prefs().getString("user0_first", ""));
		assertEquals(1, MainActivity.users.size());
		// The backend removal used the stored email, not the address typed over it.
		assertFalse(backendState().getJSONObject("friends").getJSONObject(me).has("ann@example.com"));

		// The backend can't be reached: the user is told.
		main.editContact(0);
		final AddContactActivity again = next(main, AddContactActivity.class);
		again.findViewById(R.id.button3).performClick();
		// Confirming the delete during the outage still closes the screen and shows server_error.
		duringBackendOutage(() -> {
			clickAlert(DialogInterface.BUTTON_POSITIVE);
			waitUntil(() -> again.isFinishing());
		});
		assertEquals(context.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPictureFromTheGalleryIsDecodedSmallerShownAndSavedWithTheContact() throws Exception {
		signUpAndLogIn(uniqueEmail("me"));
		String friend = uniqueEmail("friend");
		createParseUser(friend, "{}");
		start(MainActivity.class);
		AddContactActivity.editUser = null;
		final AddContactActivity add = start(AddContactActivity.class);

		// An 800x600 PNG in the cache dir is picked first, through a file URI.
		File picture = new File(context.getCacheDir(), "big.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
		}
		// Tapping the photo view starts a chooser for a result. The intent it wraps is the
		// ACTION_GET_CONTENT picker, and each result is fed back against that chooser.
		add.findViewById(R.id.imageView3).performClick();
		Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Bitmap shown = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.imageView3)).getDrawable()).getBitmap();
		// inSampleSize 3: Android rounds it down to 2 (400x300), Robolectric's decoder takes 3.
		assertTrue(shown.getWidth() <= 400 && shown.getHeight() >= 200);

		// A provider that has no file path column: the picture is read through its URI.
		Uri content = Uri.parse("content://pictures.example/1");
		// A 400x400 PNG is served from the content URI, and its cursor has no usable column.
		// getColumnIndex answers -1, getColumnIndexOrThrow throws and moveToFirst reports a row,
		// so a path lookup finds nothing.
		ByteArrayOutputStream square = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, square);
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(content, () -> new ByteArrayInputStream(square.toByteArray()));
		shadowOf(context.getContentResolver()).setCursor(content, new BaseCursor() {
			@Override
			public int getColumnIndex(String column) {
				return -1;
			}

			@Override
			public int getColumnIndexOrThrow(String column) {
				throw new IllegalArgumentException(column);
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}
		});
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
		shown = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.imageView3)).getDrawable()).getBitmap();
		// A width of 400 decoded to 200 means the picture was sampled down by 2.
		assertEquals(200, shown.getWidth());

		// Saving writes the shown picture to app files under the contact's email, which the
		// non-empty file confirms.
		type(add, R.id.editText3, friend);
		add.findViewById(R.id.button1).performClick();
		waitUntil(() -> add.isFinishing());
		assertTrue(context.getFileStreamPath(friend).length() > 0);
	}
}
