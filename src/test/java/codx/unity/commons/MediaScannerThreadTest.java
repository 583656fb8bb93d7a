package codx.unity.commons;

import static codx.unity.commons.OverriddenPlayerTest.awaitReplies;
import static codx.unity.commons.OverriddenPlayerTest.files;
import static codx.unity.commons.OverriddenPlayerTest.scanned;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The scan's rules, through OverriddenPlayer.scanFiles as a script starts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerThreadTest {

	private OverriddenPlayer player;
	private File dir;

	@Before
	public void start() {
		player = Robolectric.buildActivity(OverriddenPlayer.class).setup().get();
		dir = new File(player.externalDataPath, "media");
	}

	@Test
	public void extensionsMatchCaseInsensitivelyAsWholeEndingsSkippingEmptyEntries() throws Exception {
		files(dir, "LOUD.MP3", "song.xmp3", "dot.", "x/y/deep.Mp3");
		// With "|mp3||" the empty entries are skipped, so "dot." does not match. "song.xmp3" fails
		// because only a whole ".mp3" ending counts, and LOUD.MP3 and x/y/deep.Mp3 match in any
		// case and at any depth.
		player.scanFiles("Scanner", "OnScan", dir.getPath(), "|mp3||");
		assertEquals(Arrays.asList("<dir>/LOUD.MP3", "<dir>/x/y/deep.Mp3"), scanned(awaitReplies().get(0), dir));
	}

	@Test
	public void aMissingFolderRepliesEmpty() throws Exception {
		player.scanFiles("Scanner", "OnScan", new File(dir, "none").getPath(), "mp3");
		assertEquals(Arrays.asList("Scanner.OnScan()"), awaitReplies());
	}

	@Test
	public void aKilledScanRepliesCanceledOnce() throws Exception {
		// Two links back to the folder make a tree that no scan finishes.
		dir.mkdirs();
		Files.createSymbolicLink(new File(dir, "a").toPath(), dir.toPath());
		Files.createSymbolicLink(new File(dir, "b").toPath(), dir.toPath());
		player.scanFiles("Scanner", "OnScan", dir.getPath(), "mp3");
		// The scan thread is read from a private field so that the test can see whether it is
		// running and wait for it.
		Thread scanner = ReflectionHelpers.getField(player, "mediaScannerThread");
		// Polls until a frame of the scan thread's stack contains "scanR", so that killFileScan
		// lands while the scan is under way and not before it starts.
		while (scanner.isAlive() && !Arrays.toString(scanner.getStackTrace()).contains("scanR"))
			Thread.sleep(1);
		player.killFileScan();
		// The join is bounded at 10 s, so a scan that ignores the kill ends the test instead of
		// hanging it.
		scanner.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one reply: the cancel sends "canceled" and no partial list follows it.
		assertEquals(Arrays.asList("Scanner.OnScan(canceled)"), OverriddenPlayerTest.replies());
	}
}
