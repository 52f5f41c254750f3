/*
 * Checks how the SDK starts up and reports, against the recording backend it inherits. It covers
 * what an init request carries, and which settings from the init reply end up in BmobInit and the
 * "bmob_data" preferences. It also checks that a null app key is refused, that onError forwards a
 * logged crash of this app through the "apperrorinfo" preferences, and that error reports and
 * pushes reach the backend. Each test reads the size of a recorded list before acting, so only
 * requests made during that test are counted.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import cn.bmob.core.Digest;
import cn.bmob.util.BmobInit;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartupTest extends BackendTestCase {

	/**
	 * Opens a private SharedPreferences file of the test activity by name; the SDK's stored
	 * settings are read back through it.
	 */
	private SharedPreferences prefs(String name) {
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void initializeSendsTheDeviceAndTakesTheBackendsSettings() throws Exception {
		// Takes the newest recorded init, so the test needs at least one init to have reached the
		// backend before it starts; get throws on an empty list.
		JSONObject init = backend.inits.get(backend.inits.size() - 1);
		assertEquals(APP_ID, init.getString("a"));
		// Backend records the b header as text, so the SDK must send exactly this digest as its
		// signature.
		assertEquals(Digest.digest("0a1b2c3d4e5f"), init.getString("b"));
		JSONObject device = init.getJSONObject("d").getJSONObject("data");
		assertTrue(device.getString("o").startsWith("Android:"));
		assertTrue(device.getString("x").matches("\\d+\\*\\d+"));
		// The device id sent as s must be the one persisted under deviceID, so the reported id and
		// the stored id stay the same.
		assertEquals(prefs("bmob_data").getString("deviceID", null), device.getString("s"));

		// These match Backend's init reply: a is the base URL and f is the base URL plus "/files",
		// expected in baseUrl and sdkToken; i (the app key) and h ("30") are expected as appid and
		// pant_time.
		assertEquals(backend.baseUrl(), BmobInit.baseUrl);
		assertEquals(backend.baseUrl() + "/files", BmobInit.sdkToken);
		assertEquals(APP_ID, prefs("bmob_data").getString("appid", null));
		assertEquals("30", prefs("bmob_data").getString("pant_time", null));

		// started from the application context, the same device fields are sent
		int inits = backend.inits.size();
		// Nothing here waits on initialize, so the count taken just before lets the wait detect
		// the new request, and get(inits) then reads exactly that request.
		Bmob.initialize(activity.getApplicationContext(), APP_ID);
		assertNotNull(waitFor(() -> backend.inits.size() > inits));
		JSONObject fromApp = backend.inits.get(inits).getJSONObject("d").getJSONObject("data");
		// Only x and s are compared: screen size and device id must not depend on which context
		// started the SDK.
		assertEquals(device.getString("x"), fromApp.getString("x"));
		assertEquals(device.getString("s"), fromApp.getString("s"));

		assertTrue(BmobInit.isNetworkAvailable(activity));
		// With Robolectric's active network info set to null, isNetworkAvailable must report false
		// rather than fail.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(BmobInit.isNetworkAvailable(activity));
	}

	@Test
	public void initWithoutAnAppKeyIsRefusedAndChangesNothing() throws Exception {
		// sdkToken is nulled first, so the final assertNull shows the refused init did not set it
		// again.
		BmobInit.sdkToken = null;
		int inits = backend.inits.size();
		// Clearing the log means only an error logged by this call can satisfy the wait.
		ShadowLog.clear();
		Bmob.initialize(activity, null);
		// The lambda gives true once an ERROR entry under tag "bmob" contains "init fail", and
		// null otherwise, which the assertNotNull rejects if no such entry appears.
		assertNotNull(waitFor(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bmob")) {
				if (item.type == Log.ERROR && item.msg.contains("init fail")) {
					return true;
				}
			}
			return null;
		}));
		assertNull(BmobInit.sdkToken);
		// No init reached the backend (Backend itself would answer a missing key with code 100),
		// and the appid stored by the earlier init is left in place.
		assertEquals(inits, backend.inits.size());
		assertEquals(APP_ID, prefs("bmob_data").getString("appid", null));
	}

	@Test
	public void onErrorSendsTheLoggedCrashOfThisAppOnly() throws Exception {
		// Only reports added after this count are checked, by index reports.
		int reports = backend.errors.size();
		SharedPreferences errors = prefs("apperrorinfo");
		// a stored log that doesn't name the app's package is cleared, not sent
		errors.edit().putString("error_content", "some other app crashed\n").commit();
		// The file path comes from LOGCAT_FILE, else /tmp/logcat.txt; deleting it first lets
		// waitFor(log::exists) tell when the reader has recreated it.
		String path = System.getenv("LOGCAT_FILE");
		final File log = new File(path == null ? "/tmp/logcat.txt" : path);
		log.delete();
		// With only foreign content stored, this call must empty error_content to "" and add
		// nothing to backend.errors.
		BmobAssistant.onError(activity);
		assertEquals("", errors.getString("error_content", null));
		assertEquals(reports, backend.errors.size());

		// the reader started by onError has cleared the log; the device logs a crash
		assertNotNull(waitFor(log::exists));
		// Appending keeps whatever the reader wrote; the Process line names cn.bmob, so this crash
		// counts as the app's own.
		FileWriter writer = new FileWriter(log, true);
		writer.write("FATAL EXCEPTION: main\nProcess: cn.bmob, PID: 4242\njava.lang.IllegalStateException: boom\n");
		writer.close();
		assertNotNull(waitFor(() -> errors.getString("error_content", "").contains("boom")));

		// The second onError sends exactly one report whose c holds the stored crash text, then
		// empties error_content again.
		BmobAssistant.onError(activity);
		assertEquals(reports + 1, backend.errors.size());
		String report = backend.errors.get(reports).getString("c");
		assertTrue(report.contains("Process: cn.bmob") && report.contains("boom"));
		assertEquals("", errors.getString("error_content", null));

		// when logcat's output ends, the reader stops and stores nothing more
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		assertNotNull(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread instanceof BmobAssistant.ErrorLogReader)));
		assertEquals("", errors.getString("error_content", null));
	}

	@Test
	public void reportErrorAndSendPushReachTheBackend() throws Exception {
		// There is no wait after reportError, so it must have delivered the report by the time it
		// returns; s carries the stored deviceID.
		BmobAssistant.reportError(activity, "custom failure");
		JSONObject report = backend.errors.get(backend.errors.size() - 1);
		assertEquals("custom failure", report.getString("c"));
		assertEquals(prefs("bmob_data").getString("deviceID", null), report.getString("s"));

		// sendPush is also read back without waiting: qd is its second argument, and c is its
		// third argument parsed as JSON.
		BmobInit.sendPush(activity, "2", "{\"alert\":\"hello\"}");
		JSONObject push = backend.pushes.get(backend.pushes.size() - 1);
		assertEquals("2", push.getString("qd"));
		assertEquals("hello", push.getJSONObject("c").getString("alert"));
	}
}
