package com.mobile.alerterpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share: the stand-ins that stubs/run starts, a signed-in user, and waiting for the
 * app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	static final String PARSE = "http://127.0.0.1:8937/parse/";
	static final String BACKEND = "http://127.0.0.1:8938/";
	static final String PASSWORD = "YOUR_PARSE_USER_PASSWORD";

	protected Context context;

	@Before
	public void logOutFirst() {
		context = RuntimeEnvironment.getApplication();
		if (ParseUser.getCurrentUser() != null) {
			ParseUser.logOut();
		}
		MainActivity.isPush = false;
		Application.frontActivity = null;
	}

	@After
	public void logOutAfter() {
		if (ParseUser.getCurrentUser() != null) {
			ParseUser.logOut();
		}
	}

	static String uniqueEmail(String name) {
		return name + System.nanoTime() + "@example.com";
	}

	SharedPreferences prefs() {
		return context.getSharedPreferences("com.example.alerterpro", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** A user on the Parse stand-in, made there directly as another phone would have. */
	static String createParseUser(String email, String fields) throws Exception {
		JSONObject body = new JSONObject(fields);
		body.put("username", email).put("password", PASSWORD).put("email", email);
		return new JSONObject(http("POST", PARSE + "classes/_User", body.toString())).getString("objectId");
	}

	/** The own account: made on the Parse stand-in, then logged in from the start screen. */
	String signUpAndLogIn(String email) throws Exception {
		createParseUser(email, "{}");
		final RegisterActivity register = start(RegisterActivity.class);
		((EditText) register.findViewById(R.id.editText1)).setText(email);
		register.findViewById(R.id.btnLogin).performClick();
		waitUntil(() -> register.isFinishing());
		return email;
	}

	static JSONArray findOnParse(String className, String where) throws Exception {
		String body = new JSONObject().put("where", where).put("_method", "GET").toString();
		return new JSONObject(http("POST", PARSE + "classes/" + className, body)).getJSONArray("results");
	}

	/** Ends the app's Parse session on the server, as when it is revoked there: the app's calls then fail. */
	static void revokeSession() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(PARSE + "logout").openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
		connection.getResponseCode();
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the backend answers nothing, as when the network is down. */
	static void duringBackendOutage(Step action) throws Exception {
		http("POST", BACKEND + "outage", "on");
		try {
			action.run();
		} finally {
			http("POST", BACKEND + "outage", "off");
		}
	}

	static JSONObject backendState() throws Exception {
		return new JSONObject(http("GET", BACKEND + "state", null));
	}

	static String http(String method, String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("X-Parse-Application-Id", "alerterpro");
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	static <T extends Activity> T start(Class<T> activityClass) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass);
		return controller.setup().get();
	}

	/** The activity that the given one started last, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> activityClass) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(activityClass.getName())) {
			throw new AssertionError("expected " + activityClass.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** The message of the alert dialog shown last. */
	static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps a button of the alert dialog shown last and runs what it posts. */
	static void clickAlert(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean isShown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
