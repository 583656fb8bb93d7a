/*
 * Extends the Unity player activity with device services that game scripts call by method name: an
 * options menu, logging, file and directory picking, photo and video capture, file scanning,
 * location, compass heading, torch, vibration, toasts, and link and rating dialogs. Work that
 * finishes later reports back through UnityPlayer.UnitySendMessage to a game object and method
 * name that the starting call stores in a field pair; onActivityResult picks the pair by request
 * code. Location and sensor flags decide what getGeolocation and getSensor return, and what
 * onPause and onResume release and take again. Many calls are posted with runOnUiThread, so their
 * effects may land after the call returns.
 */
package codx.unity.commons;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverriddenPlayer extends UnityPlayerActivity implements LocationListener, SensorEventListener {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so they must
	 * differ from each other and from BrowseDirectory.PICK_DIRECTORY.
	 */
	private static final int PICKFILE = 4214935;
	private static final int TAKEPIC = 4214936;
	private static final int SHOOTVIDEO = 4214937;
	
	private Vibrator vib;
	
	/**
	 * Each entry is {title, game object, method}. The copy-on-write list lets the UI-thread loops
	 * over it keep iterating while game code adds items.
	 */
	private CopyOnWriteArrayList<String[]> menuItems;
	
	/**
	 * Set to the external storage root in onCreate; empty before that.
	 */
	public String externalDataPath = "";
	
	private String pickfileHandlerGameObject = "";
	private String pickfileMethodName = "";
	
	private String takepicHandlerGameObject = "";
	private String takepicMethodName = "";
	
	private String shootvideoHandlerGameObject = "";
	private String shootvideoMethodName = "";
	
	private String openDirGameObject = "";
	private String openDirMethodName = "";
	
	private String mediaScanHandlerGameObject = "";
	private String mediaScanMethodName = "";
	
	/**
	 * Replaced on every scanFiles call, so killFileScan reaches only the most recently started
	 * scan.
	 */
	private Handler mediaScanHandler = null;
	private MediaScannerThread mediaScannerThread = null;
	String[] tmpScanFilter = new String[] {};
	ArrayList<String> tmpFilesFound = null;
	
	private LocationManager locationManager;
	
	private Camera cam = null;
	/**
	 * Records in onPause whether the torch was lit, so that onResume can light it again.
	 */
	private boolean flashOnResume = false;
	/**
	 * The file that takePicture hands to the camera app; its path is reported when the capture
	 * succeeds.
	 */
	private File lastPicPath = null;

	private String provider;
	private boolean useLocalization = false;
	/**
	 * These defaults match startLocalization(); startLocalization overwrites them and onResume
	 * reuses them. Per the LocationManager API they are milliseconds and metres.
	 */
	private long updateInterval = 400;
	private float updateDistance = 1.0f;
	/**
	 * Holds {latitude, longitude, altitude}. getGeolocation returns this same array, so a caller
	 * holding it sees later updates and the zeros written by stopLocalization.
	 */
	private double[] location = {0.0, 0.0, 0.0};
	
	private SensorManager sensorManager;
	
	private boolean sensing = false;
	/**
	 * Holds values[0] of the last orientation event, which the platform reports as azimuth in
	 * degrees.
	 */
	private float heading = 0.0f;
	
	/**
	 * Returns a file that does not exist yet, named "<package>_<current millis>.jpg", inside DCIM
	 * under the external storage root. mkdir creates only that last folder, and its result is not
	 * checked.
	 */
	private File getPicFile()
	{
		File picFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "DCIM");
		if (!picFolder.exists())
		{
			picFolder.mkdir();
		}
		return new File(picFolder, getPackageName() + "_" + new Date().getTime() + ".jpg");
	}
	
	/**
	 * Puts the separator only between elements. For example, {"a","b","c"} with "|" gives "a|b|c",
	 * {"a"} gives "a", and an empty array gives "".
	 */
	private String implode(String[] arr, String spl)
	{
		String imp = "";
		if (arr.length > 0)
		{
			StringBuilder builder = new StringBuilder();
			builder.append(arr[0]);
			for (int i = 1; i < arr.length; i++)
			{
				builder.append(spl);
				builder.append(arr[i]);
			}
			imp = builder.toString();
		}
		return imp;
	}
	
	/**
	 * Returns an array of the same length; an element that fails the String cast becomes "", and
	 * null elements stay null.
	 */
	private String[] oa2sa(Object[] objects) {
		String[] strings = new String[objects.length];
		String string = "";
		for (int i = 0; i < objects.length; i++) {
			try {
				string = (String) objects[i];
			} catch (Exception e) {
				string = "";
			}
			strings[i] = string;
		}
		return strings;
	}
	
	/**
	 * The item shows up the next time onPrepareOptionsMenu rebuilds the menu. Duplicate titles are
	 * accepted, but only the first matching entry is ever dispatched.
	 */
	public void addOptionsMenuItem(String item, String handlerObjectName, String methodName)
	{
		menuItems.add(new String[] {item, handlerObjectName, methodName});
	}
	
	public void clearOptionsMenu()
	{
		// Swaps in a new list instead of clearing the old one, so a loop already iterating the old
		// list finishes over its old entries.
		menuItems = new CopyOnWriteArrayList<String[]>();
	}
	
	public void closeOptionsMenuOnUIThread()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				closeOptionsMenu();
			}
		});
	}
	
	/**
	 * Any level other than 'd', 'e' or 'w' logs at info.
	 */
	public void debug(char level, String tag, String message)
	{
		switch (level)
		{
			case 'd':
				Log.d(tag, message);
				break;
			case 'e':
				Log.e(tag, message);
				break;
			case 'w':
				Log.w(tag, message);
				break;
			case 'i':
			default:
				Log.i(tag, message);
				break;
		}
	}
	
	/**
	 * Returns null while location is off. Otherwise it returns the live array, which reads zeros
	 * until a fix or a last known location arrives.
	 */
	public double[] getGeolocation()
	{
		return useLocalization ? location : null;
	}
	
	/**
	 * Queries the MediaStore DATA column for the URI and returns the value in the first row.
	 * managedQuery leaves the cursor's lifecycle to the activity.
	 */
	public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	/**
	 * Returns 0 while the sensor is off, which a caller cannot tell apart from a true heading of
	 * 0.
	 */
	public float getSensor()
	{
		return sensing ? heading : 0.0f;
	}
	
	/**
	 * Exceptions are swallowed, including the one raised when no scan was ever started.
	 */
	public void killFileScan()
	{
		try
		{
			mediaScannerThread.kill();
		}
		catch (Exception e) {}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Answers the target saved by the call that launched each request. TAKEPIC sends a path or
	 * "unknown_format"; SHOOTVIDEO sends a path or "unknown_format"; PICKFILE sends a path, "null"
	 * or "void"; a directory pick sends a path, "error" or "canceled". Other request codes send
	 * nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		String rp;
		switch(requestCode)
		{
			case TAKEPIC:
			{
				if (resultCode == RESULT_OK)
				{
					// The camera wrote to the EXTRA_OUTPUT file, so lastPicPath is reported and
					// data is not read.
					UnityPlayer.UnitySendMessage(takepicHandlerGameObject, takepicMethodName, lastPicPath.getAbsolutePath());
				}
				else
				{
					UnityPlayer.UnitySendMessage(takepicHandlerGameObject, takepicMethodName, "unknown_format");
				}
				break;
			}
			case SHOOTVIDEO:
			{
				if (resultCode == RESULT_OK)
				{
					// The returned content URI is resolved to a file path through MediaStore
					// before it is sent.
					UnityPlayer.UnitySendMessage(shootvideoHandlerGameObject, shootvideoMethodName, getRealPathFromURI(data.getData()));
				}
				else
				{
					UnityPlayer.UnitySendMessage(shootvideoHandlerGameObject, shootvideoMethodName, "unknown_format");
				}
				break;
			}
			case PICKFILE:
			{
				if (resultCode == RESULT_OK)
				{
					// Uses only the URI's path part as a filesystem path. A URI whose path is not
					// a real file fails the exists check and reports "null".
					rp = data.getData().getPath();
					if (new File(rp).exists())
					{
						UnityPlayer.UnitySendMessage(pickfileHandlerGameObject, pickfileMethodName, rp);
					}
					else
					{
						UnityPlayer.UnitySendMessage(pickfileHandlerGameObject, pickfileMethodName, "null");
					}
				}
				else
				{
					UnityPlayer.UnitySendMessage(pickfileHandlerGameObject, pickfileMethodName, "void");
				}
				break;
			}
			case BrowseDirectory.PICK_DIRECTORY:
			{
				
				if (resultCode == RESULT_OK)
				{
					try
					{
						// A missing extras bundle throws here and is reported as "error".
						rp = data.getExtras().getString("path");
						UnityPlayer.UnitySendMessage(openDirGameObject, openDirMethodName, rp);
					}
					catch (Exception e)
					{
						UnityPlayer.UnitySendMessage(openDirGameObject, openDirMethodName, "error");
					}
				}
				else
				{
					UnityPlayer.UnitySendMessage(openDirGameObject, openDirMethodName, "canceled");
				}
			}
		}
    }
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		// Must run before any addOptionsMenuItem call, since the list starts out null.
		menuItems = new CopyOnWriteArrayList<String[]>();
		externalDataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Writes into the shared array in place, so the array that getGeolocation handed out shows the
	 * new fix.
	 */
	public void onLocationChanged(Location loc) {
		try
		{
			location[0] = loc.getLatitude();
			location[1] = loc.getLongitude();
			location[2] = loc.getAltitude();
		}
		catch (Exception e) {}
	}
	
	/**
	 * The matching runs on the UI thread. The super result is returned whether or not any entry
	 * matched.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		final String title = item.getTitle().toString();
		runOnUiThread(new Runnable() {
			public void run() {
				for (final String[] entry : menuItems) {
					if (entry[0].equals(title))
					{
						// The menu title itself is passed as the message argument.
						UnityPlayer.UnitySendMessage(entry[1], entry[2], entry[0]);
						break;
					}
				}
			}
		});
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Updates are removed only when localization is active. onResume re-requests them with the
	 * stored provider, interval and distance. A lit torch releases the camera and the compass its
	 * sensor until onResume takes them again.
	 */
	public void onPause()
	{
		final LocationListener listener = this;
		runOnUiThread(new Runnable() {
			public void run() {
				if (useLocalization)
				{
					if (locationManager != null)
					{
						locationManager.removeUpdates(listener);
					}
				}
			}
		});
		flashOnResume = cam != null;
		if (flashOnResume)
			toggleFlash();
		if (sensing)
			sensorManager.unregisterListener(this);
		super.onPause();
	}
	
	/**
	 * Rebuilds the menu from menuItems each time before it is shown. On the UI thread,
	 * runOnUiThread runs the block at once, so this happens before super is called.
	 */
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				menu.clear();
				for (final String[] entry : menuItems) {
					menu.add(entry[0]);
				}
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}
	
	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}
	
	public void onResume()
	{
		super.onResume();
		final LocationListener listener = this;
		runOnUiThread(new Runnable() {
			public void run() {
				if (useLocalization)
				{
					// Updates are requested again only if startLocalization found a provider.
					if (locationManager != null && provider != null)
					{
						locationManager.requestLocationUpdates(provider, updateInterval, updateDistance, listener);
					}
				}
			}
		});
		if (flashOnResume)
			toggleFlash();
		if (sensing)
			sensorManager.registerListener(this, sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void onSensorChanged(SensorEvent event) {
		try {
			heading = event.values[0];
		} catch (Exception e) {}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	public void openDirectory(final String handlerObjectName, final String methodName)
	{
		openDirectory(handlerObjectName, methodName, null);
	}
	
	/**
	 * Stores the target for the PICK_DIRECTORY result. The title goes in as a "title" extra only
	 * when it is non-null.
	 */
	public void openDirectory(final String handlerObjectName, final String methodName, final String title)
	{
		openDirGameObject = handlerObjectName;
		openDirMethodName = methodName;
		Intent cd = new Intent(OverriddenPlayer.this, BrowseDirectory.class);
		if (title != null)
		{
			cd.putExtra("title", title);
		}
		startActivityForResult(cd, BrowseDirectory.PICK_DIRECTORY);
	}
	
	/**
	 * If no app handles the intent, startActivityForResult throws and "missing" is sent
	 * immediately instead of a later result.
	 */
	public void openFile(final String handlerObjectName, final String methodName)
	{
		pickfileHandlerGameObject = handlerObjectName;
		pickfileMethodName = methodName;
		boolean start = false;
		try
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.setType("file/*");
	        startActivityForResult(intent, PICKFILE);
	        start = true;
		}
		catch (Exception e) {}
		if (!start)
		{
			UnityPlayer.UnitySendMessage(handlerObjectName, methodName, "missing");
		}
	}
	
	public void openOptionsMenuOnUIThread()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				openOptionsMenu();
			}
		});
	}
	
	public void openURL(final String url)
	{
		openURL(url, null, null, null);
	}
	
	/**
	 * Shows a dialog titled with the URL's host that cannot be cancelled. Null or empty texts fall
	 * back to built-in defaults. A malformed URL makes new URL throw, and then no dialog appears.
	 */
	public void openURL(final String url, final String openMessage, final String openLabel, final String cancelLabel)
	{
		try
		{
			final Context ctx = this;
			runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						String host = new URL(url).getHost();
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(host);
						builder.setMessage(openMessage != null && openMessage.length() > 0 ? openMessage : "The app is about to open a link, are you sure you want to continue?");
						builder.setPositiveButton(openLabel != null && openLabel.length() > 0 ? openLabel : "Open link", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								openURLNoPrompt(url);
							}
						});
						builder.setNegativeButton(cancelLabel != null && cancelLabel.length() > 0 ? cancelLabel : "Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					}
					catch (Exception e) { }
				}
			});
		}
		catch (Exception e) { }
	}
	
	/**
	 * NO_HISTORY keeps the viewer out of the back stack. A failure, such as no app to view the
	 * link, is ignored.
	 */
	public void openURLNoPrompt(String url)
	{
		try
    	{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        startActivity(intent);
    	}
    	catch (Exception e) { }
	}
	
	/**
	 * Open the Google Play store to the current app's page.
	 */
	public void rateApp()
	{
		String id = getPackageName();
    	try
    	{
    		// Uses the market scheme with the package name as id; if no app handles it, the
    		// exception is ignored.
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        startActivity(intent);
    	}
    	catch (Exception e) { }
	}
	
	/**
	 * Open a confirmation AlertDialog that will lead to the Google Play store to the current app's page.
	 */
	public void rateApp(final String promptTitle, final String promptMessage, final String promptOkLabel, final String promptCancelLabel)
	{
		try
		{
			final Context ctx = this;
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					if (promptTitle != null && promptTitle.length() > 0)
					{
						builder.setTitle(promptTitle);
					}
					builder.setMessage(promptMessage != null && promptMessage.length() > 0 ? promptMessage : "Please, take a few seconds to rate my app and make me know if you like it!");
					builder.setPositiveButton(promptOkLabel != null && promptOkLabel.length() > 0 ? promptOkLabel : "Rate it!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							rateApp();
						}
					});
					builder.setNegativeButton(promptCancelLabel != null && promptCancelLabel.length() > 0 ? promptCancelLabel : "No, thanks", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setCancelable(false);
					builder.create().show();
				}
			});
		}
		catch (Exception e) { }
	}
	
	/**
	 * The Handler is created on the UI thread so that it binds to the main looper and
	 * handleMessage runs there. The final copies tie each scan to the target that was current when
	 * it started, even if a later call overwrites the fields.
	 */
	@SuppressLint("HandlerLeak")
	public void scanFiles(String handlerObjectName, String methodName, final String initialPath, final String extensions)
	{
		mediaScanHandlerGameObject = handlerObjectName;
		mediaScanMethodName = methodName;
		final String fHandlerObjectName = mediaScanHandlerGameObject;
		final String fMethodName = mediaScanMethodName;
		runOnUiThread(new Runnable() {
			public void run() {
				mediaScanHandler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what)
						{	
							case MediaScannerThread.ENDED:
								ArrayList<String> dat = (ArrayList<String>) msg.obj;
								// The found paths are joined with "|". For example, ["/a.mp3",
								// "/b.mp3"] gives "/a.mp3|/b.mp3", and an empty list gives "".
								UnityPlayer.UnitySendMessage(fHandlerObjectName, fMethodName, implode(oa2sa(dat.toArray()), "|"));
								break;
							case MediaScannerThread.CANCELED:
								UnityPlayer.UnitySendMessage(fHandlerObjectName, fMethodName, "canceled");
								break;
						}
					}
				};
				mediaScannerThread = new MediaScannerThread(mediaScanHandler, initialPath, extensions);
				mediaScannerThread.start();
			}
		});
	}
	
	/**
	 * Opens a chooser with the given title; nothing is reported back to the game.
	 */
	public void share(String title, String subject, String text)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(share, title));
	}
	
	/**
	 * Per MediaStore, the duration limit is in seconds and quality 0 means low and 1 means high.
	 * If no app handles the intent, "missing_app" is sent at once.
	 */
	public void shootVideo(String handlerObjectName, String methodName, int maxDuration, boolean lowQuality)
	{
		shootvideoHandlerGameObject = handlerObjectName;
		shootvideoMethodName = methodName;
		boolean go = false;
		try
		{
			Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
			int quality = lowQuality ? 0 : 1;
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
	        startActivityForResult(intent, SHOOTVIDEO);
	        go = true;
		}
		catch (Exception e) {}
		if (!go)
		{
			UnityPlayer.UnitySendMessage(shootvideoHandlerGameObject, shootvideoMethodName, "missing_app");
		}
	}
	
	/**
	 * Uses 400 ms and 1 m as defaults.
	 */
	public void startLocalization()
	{
		startLocalization(400, 1.0f);
	}

	/**
	 * Only the first call takes effect until stopLocalization. getBestProvider is asked for
	 * enabled providers only, and with none enabled nothing is requested. The last known location
	 * seeds the array so reads don't start at zero.
	 */
	public void startLocalization(final long interval, final float distance)
	{
		try
		{
			if (!useLocalization)
			{
				final LocationListener listener = this;
				runOnUiThread(new Runnable() {
					public void run() {
						locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						Criteria criteria = new Criteria();
						// A Criteria with no requirements accepts any enabled provider.
						provider = locationManager.getBestProvider(criteria, true);
						updateInterval = interval;
						updateDistance = distance;
						// Set even when no provider was found, so getGeolocation then returns a
						// zeroed array rather than null.
						useLocalization = true;
						if (locationManager != null && provider != null)
						{
							locationManager.requestLocationUpdates(provider, updateInterval, updateDistance, listener);
							Location l = locationManager.getLastKnownLocation(provider);
							if (l != null)
							{
								location[0] = l.getLatitude();
								location[1] = l.getLongitude();
								location[2] = l.getAltitude();
							}
						}
					}
				});
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * sensing becomes true only after registration succeeds on the UI thread. Without an
	 * orientation sensor it stays false, and getSensor keeps returning 0.
	 */
	public void startSensor()
	{
		try
		{
			if (!sensing)
			{
				final SensorEventListener listener = this;
				runOnUiThread(new Runnable() {
					public void run() {
						sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
						List<Sensor> sl = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
						if (sl.size() > 0)
						{
							sensorManager.registerListener(listener, sl.get(0), SensorManager.SENSOR_DELAY_NORMAL);
							sensing = true;
						}
						else
						{
							sensing = false;
						}
					}
				});
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Zeroes the array in place, so callers that still hold it read zeros. Afterwards
	 * startLocalization can run again.
	 */
	public void stopLocalization()
	{
		try
		{
			final LocationListener listener = this;
			runOnUiThread(new Runnable() {
				public void run() {
					if (useLocalization)
					{
						if (locationManager != null)
						{
							locationManager.removeUpdates(listener);
						}
					}
					locationManager = null;
					useLocalization = false;
					location[0] = 0.0;
					location[1] = 0.0;
					location[2] = 0.0;
				}
			});
		}
		catch (Exception e) {}
    }
	
	/**
	 * heading is not reset, but getSensor returns 0 once sensing is false.
	 */
	public void stopSensor()
	{
		try
		{
			final SensorEventListener listener = this;
			runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						// If startSensor never ran, sensorManager is null and the exception is swallowed.
						sensorManager.unregisterListener(listener);
						sensing = false;
					}
					catch (Exception e) {}
				}
			});
		}
		catch (Exception e) {}
    }
	
	/**
	 * The output file is chosen before launch, and onActivityResult reports that path on success.
	 * If no camera app exists, "missing_app" is sent at once.
	 */
	public void takePicture(String handlerObjectName, String methodName)
	{
		takepicHandlerGameObject = handlerObjectName;
		takepicMethodName = methodName;
		boolean go = false;
		try
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			lastPicPath = getPicFile();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(lastPicPath));
	        startActivityForResult(intent, TAKEPIC);
	        go = true;
		}
		catch (Exception e) {}
		if (!go)
		{
			UnityPlayer.UnitySendMessage(takepicHandlerGameObject, takepicMethodName, "missing_app");
		}
	}
	
	/**
	 * Uses the short duration.
	 */
	public void toastMessage(String message)
	{
		toastMessage(message, false);
	}
	
	/**
	 * Display a Toast message with the given text.
	 * @param lengthLong - Show the message for a long time (useful for long messages).
	 */
	public void toastMessage(final String message, final boolean lengthLong)
	{
		try
		{
			final Context ctx = this;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ctx, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch (Exception e) {}
	}
	
	/**
	 * A null cam means the torch is off. Opening the default camera, setting torch mode and
	 * starting the preview lights it; stopping the preview and releasing the camera turns it off.
	 * Devices without a flash are skipped, and exceptions are ignored.
	 */
	public void toggleFlash()
	{
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
			try
			{
				if (cam == null) {
					cam = Camera.open();
					Parameters par = cam.getParameters();
					par.setFlashMode(Parameters.FLASH_MODE_TORCH);
					cam.setParameters(par);
					cam.startPreview();
				}
				else
				{
					cam.stopPreview();
					cam.release();
					cam = null;
				}
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Vibrate for the amount of time (in milliseconds) provided if the device has vibrator capabilities.
	 */
	public void vibrate(long time_milli)
	{
		// vib is set in onCreate; if this runs before then, the exception is swallowed.
		try
		{
			if (vib.hasVibrator())
			{
				vib.vibrate(time_milli);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Vibrate for the given pattern if the device has vibrator capabilities.
	 */
	public void vibrate(long[] pattern, int repeat)
	{
		try
		{
			if (vib.hasVibrator())
			{
				vib.vibrate(pattern, repeat);
			}
		}
		catch (Exception e)
		{
		}
	}
	
}
