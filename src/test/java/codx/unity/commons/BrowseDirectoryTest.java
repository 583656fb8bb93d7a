/*
 * Drives the BrowseDirectory folder picker under Robolectric over a small tree below external
 * storage, as a person would click it. start() makes the folders b, A/inner and C and a file
 * d.txt, then launches the picker before each test. rows() reads the text of every row the adapter
 * builds, click() presses a row found by that text, and chosen() presses ok and returns the "path"
 * extra of the RESULT_OK intent. The tests cover row order, the ".." row, cd into a missing
 * folder, cancel, and the optional title view.
 */
package codx.unity.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The folder picker's rules, clicked as a person clicks them. */
@RunWith(RobolectricTestRunner.class)
public class BrowseDirectoryTest {

	private File base;
	private BrowseDirectory picker;

	@Before
	public void start() throws Exception {
		base = Environment.getExternalStorageDirectory();
		for (String folder : new String[] {"b", "A/inner", "C"})
			new File(base, folder).mkdirs();
		// The plain file is there so that the row checks also show that files are left out of the
		// list.
		new File(base, "d.txt").createNewFile();
		picker = Robolectric.buildActivity(BrowseDirectory.class).setup().get();
	}

	private List<String> rows() {
		ListAdapter adapter = picker.list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((TextView) adapter.getView(i, null, picker.list)).getText().toString());
		return rows;
	}

	private void click(String row) {
		// Clicks the view that the adapter builds for the row, so the picker's click handling must
		// be set on that view in getView; a listener on the ListView alone would not fire here.
		picker.list.getAdapter().getView(rows().indexOf(row), null, picker.list).performClick();
	}

	private String chosen() {
		picker.ok.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getStringExtra("path");
	}

	@Test
	public void listsOnlySubfoldersCaseInsensitivelyWithParentOnlyBelowTheBase() {
		assertEquals(Arrays.asList("A", "b", "C"), rows());
		click("A");
		assertEquals(Arrays.asList("..", "inner"), rows());
		click("..");
		assertEquals(Arrays.asList("A", "b", "C"), rows());
		// At the base there is no ".." row, and cd("..") there leaves the path at base, as the
		// chosen path shows.
		picker.cd("..", false);
		assertEquals(base.getPath(), chosen());
	}

	@Test
	public void aFolderThatDoesNotExistKeepsThePath() {
		click("b");
		// After "b" is opened, a cd into an absent name leaves the path at base/b.
		picker.cd("gone", false);
		assertEquals(base.getPath() + "/b", chosen());
	}

	@Test
	public void backArrowCancels() {
		picker.cancel.performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void titleExtraShowsAboveTheList() {
		// Without a title extra the list is the layout's first child; with one, a TextView takes
		// index 0 above it.
		assertEquals(picker.list, picker.layout.getChildAt(0));
		Intent titled = new Intent().putExtra("title", "Pick a folder");
		picker = Robolectric.buildActivity(BrowseDirectory.class, titled).setup().get();
		assertEquals("Pick a folder", ((TextView) picker.layout.getChildAt(0)).getText());
	}
}
