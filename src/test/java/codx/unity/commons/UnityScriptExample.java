/*
 * Runs one scan by hand and prints its reply; it asserts nothing, so it passes even when no reply
 * comes within awaitReplies' 60 s. Pointing ShadowLog.stream at System.out sends every log line,
 * the "Unity" reply included, to the console.
 */
package codx.unity.commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part, launching OverriddenPlayer, then a Unity script's: asks it to
 * scan the folder -Ddir (the device's storage when none) for the extensions -Dext and prints the
 * reply as the Unity stand-in logs it.
 *   mvn -B -q test -Dtest=UnityScriptExample -Ddir=<folder> [-Dext="mp3|ogg"]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {

	@Test
	public void scanFolder() throws Exception {
		OverriddenPlayer player = Robolectric.buildActivity(OverriddenPlayer.class).setup().get();
		ShadowLog.stream = System.out;
		// Without -Ddir, the app's externalDataPath is scanned; without -Dext, "mp3|ogg" is used.
		player.scanFiles("Scanner", "OnScan", System.getProperty("dir", player.externalDataPath), System.getProperty("ext", "mp3|ogg"));
		OverriddenPlayerTest.awaitReplies();
	}
}
