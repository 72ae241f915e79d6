package com.elvalia.everlinkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.device.ScanManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the app does, run against the vehicle service stand-in of stubs/service. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Must match the port the service listens on by default and the one startService polls.
	 */
	static final String SERVER = "127.0.0.1:8089";
	Application app = RuntimeEnvironment.getApplication();
	Process service;

	@Before
	public void startService() throws Exception {
		// Runs the service's source file directly with the test JVM's own java launcher, so
		// relative paths resolve from the working directory, which must be the project root.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/service/VehicleService.java").inheritIO().start();
		// The process starts asynchronously, so connection attempts repeat until the port accepts,
		// within waitFor's limit.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", 8089)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@After
	public void stopService() throws Exception {
		service.destroy();
		// Waiting for the exit frees the port before the next test's service tries to bind it.
		service.waitFor();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		// Native graphics mode makes draw produce real pixels; the PNG written to target/ is a
		// screenshot to look at and is not asserted.
		MainActivity main = launch();
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(main.getActionBar().isShowing());
		ArrayList<View> refresh = new ArrayList<View>();
		// Exactly one view in the window has to carry the refresh title.
		screen.findViewsWithText(refresh, app.getString(R.string.action_refresh), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, refresh.size());
	}

	@Test
	public void updateDownloadsAndInstalls() throws Exception {
		MainActivity main = launch();
		// The dialog that launch() waited for is the update offer.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's dismiss and shows the progress dialog, so the next
		// getLatestAlertDialog returns that dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressBar progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress);
		// The download runs on its own thread, so the test polls until installApk has started the
		// install intent.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file has to be the same size as the APK the service serves from its
		// MobileService folder.
		assertEquals(new File("stubs/service/MobileService/everlinkapp.apk").length(),
				new File(install.getData().getPath()).length());
		// Progress posts are queued before the install post, so by the time the intent appears the
		// last percentage has already run.
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void updateNotNewerToasts() throws Exception {
		// Raising the installed versionCode to 2 makes the served version not newer (2 > 2 is
		// false), so the check ends in the toast instead of the offer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
		// That is also why this test builds the activity itself rather than calling launch(),
		// which waits for a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refreshShowsVehicleAndCheckpoints() throws Exception {
		// The padded client id still has to match the driver.
		prefs(SERVER, " 13800000001 ");
		MainActivity main = refresh(launch());
		assertEquals("VEH-1001", text(main, R.id.textView1));
		assertEquals("Wang Lei", text(main, R.id.textView2));
		assertEquals("BIZ1001", text(main, R.id.textView3));
		LinearLayout buttons = main.findViewById(R.id.linearLayout1);
		// Button ids are the checkpoint ids, which is what the findViewById calls with 1, 2 and 99
		// rely on; only checkpoint 1 is expected to be disabled for this driver.
		assertEquals(4, buttons.getChildCount());
		assertEquals("Depot : 2026-12-16 07:30", ((Button) buttons.getChildAt(0)).getText().toString());
		assertFalse(main.findViewById(1).isEnabled());
		assertTrue(main.findViewById(2).isEnabled());
		assertTrue(main.findViewById(99).isEnabled());
	}

	@Test
	public void refreshUnknownDriverKeepsFormAndNoAnswerClearsIt() throws Exception {
		prefs(SERVER, "13800000001");
		MainActivity main = refresh(launch());
		// For an unknown number the service answers an empty vehInfo list, and the form has to
		// keep the previous vehicle and buttons.
		prefs(SERVER, "19900000000");
		refresh(main);
		assertEquals("VEH-1001", text(main, R.id.textView1));
		assertEquals(4, ((LinearLayout) main.findViewById(R.id.linearLayout1)).getChildCount());
		// With the service down the request fails, and the fields are expected to be cleared.
		stopService();
		refresh(main);
		assertEquals("", text(main, R.id.textView1));
		assertEquals("", text(main, R.id.textView3));
	}

	@Test
	public void checkpointIsSentWithTheNextFix() throws Exception {
		prefs(SERVER, "13800000003");
		MainActivity main = refresh(launch());
		// The click disables the button at once but sends nothing yet: the service still reports a
		// null date until a GPS fix arrives.
		main.findViewById(2).performClick();
		assertFalse(main.findViewById(2).isEnabled());
		assertTrue(query("13800000003").contains("\"CKP_ID\":\"2\",\"CKP_NAME\":\"Market\",\"CKP_DATE\":null"));
		fix(main);
		// Drained twice so that a task queued by a task of the first round also runs before the
		// service is queried.
		finishTasks();
		finishTasks();
		String sent = query("13800000003");
		assertTrue(sent.contains("\"CKP_ID\":\"2\",\"CKP_NAME\":\"Market\",\"CKP_DATE\":\"20"));
		// The service stores ckpGps as received, so the fix at latitude 31.23, longitude 121.47
		// has to be sent as longitude then latitude.
		assertTrue(sent.contains("\"CKP_GPS\":\"121.47 31.23\""));
		// The label has to show the new date in place of the null it showed before.
		assertFalse(((Button) main.findViewById(2)).getText().toString().endsWith("null"));
		assertFalse(main.findViewById(2).isEnabled());
	}

	@Test
	public void settingsAreWhatRefreshAndSendsUse() throws Exception {
		MainActivity main = launch();
		// Opens settings from the menu, then builds the started intent into a real preference
		// activity.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = settings.getListView();
		String[][] typed = {{"editServerIp", SERVER}, {"editClientId", "13800000002"}};
		for (int i = 0; i < typed.length; i++) {
			// Clicking list item i opens the dialog of the i-th preference, so typed has to follow
			// the order of app_preferences.
			list.performItemClick(null, i, i);
			EditTextPreference field = (EditTextPreference) settings.findPreference(typed[i][0]);
			field.getEditText().setText(typed[i][1]);
			((AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The values land in the default preferences file, named after the package with
		// _preferences appended, which is the same file prefs() writes.
		assertEquals(SERVER, app.getSharedPreferences("com.elvalia.everlinkapp_preferences",
				Context.MODE_PRIVATE).getString("editServerIp", ""));
		refresh(main);
		assertEquals("Zhang Min", text(main, R.id.textView2));
	}

	@Test
	public void deliveryScansAndSends() throws Exception {
		// A trailing space on the server address and an empty client id still have to allow a
		// delivery.
		prefs(SERVER + " ", "");
		DoActivity delivery = openDelivery().get();
		delivery.findViewById(R.id.button1).performClick();
		assertEquals("startDecode", ScanManager.calls.get(ScanManager.calls.size() - 1));
		byte[] barcode = "BIZ2002".getBytes(StandardCharsets.UTF_8);
		// Sends the broadcast the scanner sends on the device, with the barcode, length and type
		// extras.
		delivery.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barcode", barcode)
				.putExtra("length", barcode.length).putExtra("barcodeType", (byte) 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BIZ2002", text(delivery, R.id.editBizNo));
		fix(delivery);
		delivery.findViewById(R.id.button3).performClick();
		finishTasks();
		// The toast shows the number, the service's answer and the fix as latitude then longitude.
		assertEquals("BIZ2002 : OK  31.23 121.47", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(delivery, R.id.editBizNo));
		// The delivery is stored as checkpoint 99 of business BIZ2002 and shows up under that
		// business's driver.
		assertTrue(query("13800000002").contains("\"CKP_ID\":\"99\",\"CKP_NAME\":\"Delivery\",\"CKP_DATE\":\"20"));
	}

	@Test
	public void deliveryBlankOrRefusedKeepsNumberAndCancelAndPauseStopTheScanner() throws Exception {
		prefs(SERVER, "");
		ActivityController<DoActivity> screen = openDelivery();
		DoActivity delivery = screen.get();
		EditText field = delivery.findViewById(R.id.editBizNo);
		field.setText("   ");
		// A blank number sends nothing and shows no toast.
		delivery.findViewById(R.id.button3).performClick();
		finishTasks();
		assertEquals("   ", field.getText().toString());
		assertNull(ShadowToast.getLatestToast());
		field.setText("BIZ9999");
		// For an unknown business the service answers 404, and the app shows failed and keeps the
		// number.
		delivery.findViewById(R.id.button3).performClick();
		finishTasks();
		assertEquals("BIZ9999 : failed", ShadowToast.getTextOfLatestToast());
		assertEquals("BIZ9999", field.getText().toString());
		delivery.findViewById(R.id.button1).performClick();
		field.setText("BIZ2002");
		// Cancel clears the field and stops decoding; pausing the screen afterwards closes the
		// scanner.
		delivery.findViewById(R.id.button2).performClick();
		assertEquals("", field.getText().toString());
		assertEquals("stopDecode", ScanManager.calls.get(ScanManager.calls.size() - 1));
		screen.pause();
		assertEquals("closeScanner", ScanManager.calls.get(ScanManager.calls.size() - 1));
	}

	/** Starts the launcher activity and waits for its update check, which offers version 2. */
	MainActivity launch() throws Exception {
		// The launcher class is found through the manifest's launch intent instead of being named
		// directly.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = (MainActivity) Robolectric.buildActivity(
				Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start)
				.setup().get();
		// Returning only once the dialog shows keeps the background check from still running when
		// a test goes on.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return main;
	}

	ActivityController<DoActivity> openDelivery() throws Exception {
		MainActivity main = launch();
		// The delivery screen is whatever activity this menu item starts, built and set up from
		// that intent.
		shadowOf(main).clickMenuItem(R.id.action_delivery_date);
		return Robolectric.buildActivity(DoActivity.class, shadowOf(main).getNextStartedActivity())
				.setup();
	}

	MainActivity refresh(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		finishTasks();
		return main;
	}

	void prefs(String serverIp, String clientId) {
		// commit writes synchronously, so the app reads the new values on its next refresh.
		app.getSharedPreferences("com.elvalia.everlinkapp_preferences", Context.MODE_PRIVATE).edit()
				.putString("editServerIp", serverIp).putString("editClientId", clientId).commit();
	}

	static void fix(Activity activity) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.23);
		location.setLongitude(121.47);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling delivers the simulated location to listeners on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the AsyncTasks queued so far have run, then runs what they posted. */
	static void finishTasks() throws Exception {
		// The serial executor runs tasks one at a time in order, so once the marker has run every
		// task queued before it has finished; idling then runs what they posted. The get call
		// gives up after 20 seconds.
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 600 tries 50 ms apart, about 30 seconds, idling the main looper before each check
		// so that posted work can make the condition true.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** The driver's current vehicle as the service answers it. */
	static String query(String driverTel) throws Exception {
		// Posts driverTel as a form body to the service's vehicle-info endpoint and returns the
		// JSON text as the service currently holds it.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + SERVER
				+ "/MobileService/VehiceService.asmx/GetCurrentVehInfoDriverTel").openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(("driverTel=" + driverTel).getBytes(StandardCharsets.UTF_8));
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
