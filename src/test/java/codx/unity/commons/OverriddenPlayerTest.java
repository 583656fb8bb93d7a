package codx.unity.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of OverriddenPlayer, started as Android starts it, then its result routing. */
@RunWith(RobolectricTestRunner.class)
public class OverriddenPlayerTest {

	/**
	 * The controller is kept so that tests can pause and resume the activity and check what the
	 * player releases and takes back on those calls.
	 */
	private ActivityController<OverriddenPlayer> controller;
	private OverriddenPlayer player;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(OverriddenPlayer.class).setup();
		player = controller.get();
	}

	/** What reached the scripts through the Unity stand-in, as gameObject.method(message). */
	static List<String> replies() {
		List<String> messages = new ArrayList<String>();
		// Only the "Unity" tag is read, so the player's own debug logs never mix in; Robolectric
		// resets ShadowLog between tests, so each test starts with no replies.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	private Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so successive calls walk through
		// the started activities in order.
		return shadowOf(player).getNextStartedActivity();
	}

	@Test
	public void optionsMenuListsItemsAndSendsTheChosenTitle() {
		player.addOptionsMenuItem("Save", "Menu", "OnSave");
		player.addOptionsMenuItem("Quit", "Menu", "OnQuit");
		player.openOptionsMenuOnUIThread();
		// RoboMenu stands in for the menu Android would pass, so onPrepareOptionsMenu is called
		// directly with it.
		Menu menu = new RoboMenu(player);
		player.onPrepareOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertEquals("Quit", menu.getItem(1).getTitle());
		// Selecting item 1 sends its own title to the target registered with it, so this gives
		// Menu.OnQuit(Quit) and not the Save target.
		player.onOptionsItemSelected(menu.getItem(1));
		assertEquals(Arrays.asList("Menu.OnQuit(Quit)"), replies());
		player.closeOptionsMenuOnUIThread();
		player.clearOptionsMenu();
		// The same menu that held 2 items comes back empty, so onPrepareOptionsMenu must clear the
		// menu before it adds the current items.
		player.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());
	}

	@Test
	public void debugLogsAtTheGivenLevel() {
		player.debug('e', "Game", "boom");
		// A level letter with no match, here 'x', falls back to info.
		player.debug('x', "Game", "hello");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Game");
		assertEquals(Log.ERROR, logs.get(0).type);
		assertEquals(Log.INFO, logs.get(1).type);
		assertEquals("hello", logs.get(1).msg);
	}

	private static Location fix(double lat, double lon, double alt) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void geolocationIsSeededThenUpdatedUntilStopped() {
		ShadowLocationManager locations = shadowOf(player.getSystemService(LocationManager.class));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 2, 3));
		// Before startLocalization there is no fix at all, even though a last known GPS location
		// exists.
		assertNull(player.getGeolocation());
		player.startLocalization();
		// startLocalization seeds the reading from the last known GPS fix, returned as {latitude,
		// longitude, altitude}.
		assertArrayEquals(new double[] {1, 2, 3}, player.getGeolocation(), 0);
		controller.pause();
		// On pause the GPS listener is removed, and resume registers it again, as the later update
		// shows.
		assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		controller.resume();
		locations.simulateLocation(fix(4, 5, 6));
		// The simulated fix is delivered through the main looper, so the looper must be idled
		// before the reading changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new double[] {4, 5, 6}, player.getGeolocation(), 0);
		player.stopLocalization();
		assertNull(player.getGeolocation());
		// With every provider off nothing is requested, and the app still pauses and resumes.
		for (String name : player.getSystemService(LocationManager.class).getAllProviders())
			locations.setProviderEnabled(name, false);
		player.startLocalization();
		controller.pause().resume();
		// With every provider off, a started player reads {0, 0, 0} rather than null, which tells
		// "on but no fix" apart from "stopped".
		assertArrayEquals(new double[] {0, 0, 0}, player.getGeolocation(), 0);
	}

	@Test
	public void compassGivesTheLastAzimuthWhileOn() {
		player.startSensor();
		// Without an orientation sensor, startSensor leaves the reading at 0.
		assertEquals(0f, player.getSensor(), 0);
		ShadowSensorManager sensors = shadowOf(player.getSystemService(SensorManager.class));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(orientation);
		player.startSensor();
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {90f, 1f, 2f}).build());
		// Only values[0], the azimuth, is returned: 90 here, while 1 and 2 are dropped.
		assertEquals(90f, player.getSensor(), 0);
		player.stopSensor();
		assertEquals(0f, player.getSensor(), 0);
	}

	/** Creates empty files, and their folders, below dir. */
	static File files(File dir, String... names) throws Exception {
		for (String name : names) {
			File file = new File(dir, name);
			// The parent is never null, since every name is placed below dir, and mkdirs builds
			// nested names such as "x/y/deep.Mp3".
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return dir;
	}

	/** Waits for the scanner's reply to reach the main looper and returns the replies so far. */
	static List<String> awaitReplies() throws InterruptedException {
		// The loop waits at most 6000 × 10 ms = 60 s and idles the main looper each round, since
		// the scan thread's reply is delivered there. On timeout it returns an empty list, so the
		// caller's assertion fails instead of hanging.
		for (int i = 0; i < 6000 && replies().isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return replies();
	}

	/** The paths of one scan reply, sorted, since folders list in no set order. */
	static List<String> scanned(String reply, File dir) {
		// Strips the fixed "Scanner.OnScan(" prefix and the closing parenthesis, so it only fits
		// replies to that target. For example, "Scanner.OnScan(/m/b.ogg|/m/a.mp3)" with dir /m
		// gives [<dir>/a.mp3, <dir>/b.ogg].
		String message = reply.substring("Scanner.OnScan(".length(), reply.length() - 1);
		List<String> paths = new ArrayList<String>();
		for (String path : message.split("\\|"))
			paths.add(path.replace(dir.getPath(), "<dir>"));
		Collections.sort(paths);
		return paths;
	}

	@Test
	public void scanRepliesOnceWithTheMatchingFiles() throws Exception {
		File dir = files(new File(player.externalDataPath, "music"), "a.mp3", "b.ogg", "c.wav", "sub/d.mp3");
		// "mp3" and ".ogg" both work as extensions, with or without a leading dot; c.wav is left
		// out, and sub/d.mp3 is found by recursion.
		player.scanFiles("Scanner", "OnScan", dir.getPath(), "mp3|.ogg");
		List<String> replies = awaitReplies();
		// The whole scan answers in one message, not one message per file.
		assertEquals(1, replies.size());
		assertEquals(Arrays.asList("<dir>/a.mp3", "<dir>/b.ogg", "<dir>/sub/d.mp3"), scanned(replies.get(0), dir));
	}

	@Test
	public void folderPickerRepliesTheChosenFolder() throws Exception {
		new File(player.externalDataPath, "Music").mkdirs();
		player.openDirectory("Picker", "OnDir", "Pick a folder");
		Intent request = nextStarted();
		// The intent that openDirectory started launches a real picker, so its title extra is
		// shown there.
		BrowseDirectory picker = Robolectric.buildActivity(BrowseDirectory.class, request).setup().get();
		// Row 0 is the Music folder created above, as the expected path shows.
		picker.list.getAdapter().getView(0, null, picker.list).performClick();
		picker.ok.performClick();
		// The picker's own result code and intent are handed back with the original request, so
		// the folder branch of the routing handles them.
		shadowOf(player).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(Arrays.asList("Picker.OnDir(" + player.externalDataPath + "/Music)"), replies());
	}

	@Test
	public void pickedFileRepliesItsPath() throws Exception {
		File song = new File(player.externalDataPath, "song.mp3");
		song.createNewFile();
		player.openFile("Files", "OnFile");
		Intent request = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// A file Uri comes back to the script as its path.
		shadowOf(player).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		assertEquals(Arrays.asList("Files.OnFile(" + song + ")"), replies());
	}

	/**
	 * The device's media provider as far as a camera intent reaches it: Android asks it to scan the
	 * output file of an app that targets SDK 22, and Robolectric's own provider answers no call.
	 * This one hands back the scanned file's Uri.
	 */
	public static class MediaScan extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			// Treats arg as the scanned file's path and returns its file Uri under EXTRA_STREAM.
			// The other methods return null or 0, so no other use of this provider finds anything.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Intent takePicture() {
		// The provider must be registered under MediaStore.AUTHORITY before takePicture, so that
		// the scan call made for the camera intent reaches it.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		player.takePicture("Cam", "OnPicture");
		return nextStarted();
	}

	@Test
	public void pictureRepliesThePathGivenToTheCamera() {
		Intent request = takePicture();
		String path = ((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// The output file lies in DCIM under externalDataPath and is named after the package, then
		// digits, with a .jpg ending.
		assertTrue(path.matches(player.externalDataPath + "/DCIM/codx\\.unity\\.commons_\\d+\\.jpg"));
		// The camera returns no data intent, so the player must remember the path it chose between
		// starting the camera and receiving the result.
		shadowOf(player).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("Cam.OnPicture(" + path + ")"), replies());
	}

	@Test
	public void videoRepliesTheRecordedFilesPath() {
		player.shootVideo("Cam", "OnVideo", 15, true);
		Intent request = nextStarted();
		assertEquals(15, request.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
		// With true as the last argument, the quality extra is 0, and the 15 becomes the duration
		// limit.
		assertEquals(0, request.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
		// A row is inserted into Robolectric's media store so that the returned content Uri
		// resolves to a file path. The pattern allows extra characters between "clip" and ".mp4"
		// in the file name.
		Uri video = player.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(player).receiveResult(request, Activity.RESULT_OK, new Intent().setData(video));
		assertTrue(replies().get(0).matches("Cam\\.OnVideo\\(/.+/clip[^/]*\\.mp4\\)"));
	}

	@Test
	public void missingAppsAreReplied() {
		// checkActivities(true) makes startActivity fail when no activity resolves the intent.
		// Each job then takes its failure reply: "missing" for the file picker and "missing_app"
		// for both camera jobs.
		shadowOf(player.getApplication()).checkActivities(true);
		player.openFile("Files", "OnFile");
		player.takePicture("Cam", "OnPicture");
		player.shootVideo("Cam", "OnVideo", 5, false);
		assertEquals(Arrays.asList("Files.OnFile(missing)", "Cam.OnPicture(missing_app)", "Cam.OnVideo(missing_app)"), replies());
	}

	@Test
	public void eachResultCodeHasItsReplies() throws Exception {
		player.openFile("Files", "OnFile");
		Intent pick = nextStarted();
		// A content Uri with no matching row replies "null"; the same request canceled replies
		// "void".
		shadowOf(player).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/7")));
		shadowOf(player).receiveResult(pick, Activity.RESULT_CANCELED, null);
		shadowOf(player).receiveResult(takePicture(), Activity.RESULT_CANCELED, null);
		player.shootVideo("Cam", "OnVideo", 5, false);
		shadowOf(player).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		player.openDirectory("Picker", "OnDir");
		Intent browse = nextStarted();
		// RESULT_OK without a path extra replies "error", and a canceled picker replies
		// "canceled".
		shadowOf(player).receiveResult(browse, Activity.RESULT_OK, new Intent());
		shadowOf(player).receiveResult(browse, Activity.RESULT_CANCELED, null);
		// A canceled picture or video replies "unknown_format".
		assertEquals(Arrays.asList("Files.OnFile(null)", "Files.OnFile(void)", "Cam.OnPicture(unknown_format)",
				"Cam.OnVideo(unknown_format)", "Picker.OnDir(error)", "Picker.OnDir(canceled)"), replies());
	}

	@Test
	public void openURLAsksUnderTheHostThenViewsTheLink() {
		// A string that does not parse as a URL shows no dialog.
		player.openURL("not a url");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		player.openURL("https://example.org/page?x=1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title is the link's host, not the whole URL.
		assertEquals("example.org", shadowOf(dialog).getTitle());
		assertEquals("Open link", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click passes through a Handler message, so the main looper must run
		// before the view intent is started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/page?x=1", view.getDataString());
	}

	@Test
	public void rateAppViewsTheMarketPageFromTheDialog() {
		player.rateApp("Rate", "Like it?", "Yes", "No");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Like it?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The store link is built from the app's package name.
		assertEquals("market://details?id=codx.unity.commons", nextStarted().getDataString());
	}

	@Test
	public void shareOffersAChooserOverPlainText() {
		player.share("Share via", "Score", "I scored 10");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps a plain-text SEND intent that carries the subject and the text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I scored 10", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void toastShowsTheText() {
		player.toastMessage("Saved", true);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// true selects LENGTH_LONG.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void torchTogglesOnlyWithAFlash() {
		player.toggleFlash();
		// Without the flash feature, toggleFlash opens no camera, and cam stays null.
		assertNull(ReflectionHelpers.getField(player, "cam"));
		shadowOf(player.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		player.toggleFlash();
		Camera camera = ReflectionHelpers.getField(player, "cam");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		controller.pause();
		// Pause releases the camera, and resume opens a new one, so the field is read again
		// afterwards.
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		camera = ReflectionHelpers.getField(player, "cam");
		assertTrue(shadowOf(camera).isPreviewing());
		player.toggleFlash();
		// A second toggle turns the torch off by releasing the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void vibrateRunsTheVibrator() {
		Vibrator vibrator = player.getSystemService(Vibrator.class);
		player.vibrate(300);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		long[] pattern = {0, 100, 50, 100};
		// A repeat index of -1 plays the pattern once; the shadow keeps the exact pattern.
		player.vibrate(pattern, -1);
		assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
	}
}
