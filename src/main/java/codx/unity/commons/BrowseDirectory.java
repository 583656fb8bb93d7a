/*
 * Lets the user browse directories below the external storage root and return the chosen path to
 * the calling activity. onCreate starts at basePath, builds a vertical layout of an optional
 * title, the directory list and a button row, then calls refresh. refresh lists the subdirectories
 * of currentPath. cd moves currentPath and lists again. OK returns currentPath in the "path" extra
 * with RESULT_OK; the "<-" button returns RESULT_CANCELED.
 */
package codx.unity.commons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class BrowseDirectory extends Activity {
	
	LinearLayout layout, buttonsRow;
	ListView list;
	Button ok, cancel;
	
	private final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String currentPath = "";

	private FilenameFilter filterDirectories;

	public static final int PICK_DIRECTORY = 0x80085;

	private void refresh() {
		// list() returns null when currentPath cannot be read as a directory, so null becomes an
		// empty array and the adapter always gets a non-null list.
		String[] files = new File(currentPath).list(filterDirectories);
		if (files == null)
			files = new String[0];
		Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
		// ".." is offered only below the root, so the user cannot climb above basePath from this
		// list.
		if (!currentPath.equals(basePath) && (currentPath.length() > basePath.length())) {
			String[] parentFile = {".."};
			// For example, subdirectories {"b", "A"} sort to {"A", "b"} and become {"..", "A",
			// "b"}.
			String[] parentFiles = new String[files.length + 1];
			System.arraycopy(parentFile, 0, parentFiles, 0, parentFile.length);
			System.arraycopy(files, 0, parentFiles, parentFile.length, files.length);
			list.setAdapter(new lsAdapter(BrowseDirectory.this, BrowseDirectory.this, parentFiles));
		}
		else
			list.setAdapter(new lsAdapter(BrowseDirectory.this, BrowseDirectory.this, files));
	}

	private void returnToParent(String rPath) {
		if (rPath != null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("path", rPath);
			setResult(RESULT_OK, returnIntent);
		}
		else
			setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * With absolutePath, sel is taken as the full path. Otherwise ".." drops the last segment, so
	 * ".../0/Music" becomes ".../0", but only while currentPath is longer than and starts with
	 * basePath. Any other name is appended after a slash.
	 */
	public void cd(String sel, boolean absolutePath) {
		String path;
		if (absolutePath)
			path = sel;
		else {
			if (sel.equals(".."))
				if (currentPath.startsWith(basePath) && (currentPath.length() > basePath.length()))
					path = currentPath.substring(0, currentPath.lastIndexOf('/'));
				else
					path = currentPath;
			else
				path = currentPath + "/" + sel;
		}
		// A path that does not exist leaves currentPath unchanged, but the list is still redrawn.
		if (new File(path).exists())
			currentPath = path;
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		filterDirectories = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The full path is rebuilt from dir and filename so that plain files are left out
				// of the list.
				return new File(dir.getAbsolutePath() + "/" + filename).isDirectory();
			}
		};
		
		currentPath = basePath;

		layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		list = new ListView(this);
		list.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		// refresh sets the list's adapter, so it must run after list is created.
		refresh();

		ok = new Button(this);
		cancel = new Button(this);
		ok.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is returned even if the user never moved, in which case it is basePath.
				returnToParent(currentPath);
			}
		});
		cancel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		cancel.setText("<-");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToParent(null);
			}
		});

		buttonsRow = new LinearLayout(this);
		buttonsRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonsRow.setGravity(Gravity.RIGHT);
		buttonsRow.addView(cancel);
		buttonsRow.addView(ok);

		try {
			// getExtras() returns null when the intent has no extras; the catch then skips the
			// title.
			String title = getIntent().getExtras().getString("title");
			if (title != null && title.length() > 0) {
				TextView titleTextView = new TextView(this);
				titleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			    titleTextView.setText(title);
			    titleTextView.setBackgroundColor(Color.DKGRAY);
			    titleTextView.setTextSize(18);
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			    	titleTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			    titleTextView.setGravity(Gravity.CENTER);
			    titleTextView.setPadding(5, 5, 5, 5);
				layout.addView(titleTextView);
			}
		}
		catch (Exception e) {
		}
		
		// The list's weight of 1 lets it take the height left between the title and the button
		// row.
		layout.addView(list);
		layout.addView(buttonsRow);

		// Hiding the title or action bar is best effort; any exception is ignored. It comes before
		// setContentView, which requestWindowFeature must precede.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				getActionBar().hide();
			else
				requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e) {
		}
		this.setContentView(layout);
	}	
}
