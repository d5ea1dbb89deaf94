/*
 * Builds the list for the current folder from the file system each time it is opened, while the
 * picked paths live in a separate list that outlasts folder changes. Taps on a row or its icon
 * lead to onItemChosen. It opens folders, returns a single pick, or toggles a row and keeps the
 * picked-path list matched to its check state. The done button and returnResult read that list to
 * build the result.
 */
package com.zenvetia.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own file picker. It lists one folder at a time (folders first, then the files whose
 * name ends with one of the accepted suffixes), lets the user open folders and pick files, and
 * returns RESULT_OK with the extra "FERESULT" (an FEResult holding the picked paths in the order
 * they were picked). Back goes up one folder until the start folder, then cancels.
 *
 * Extras: FE_PATH start folder (default: external storage), FE_SUFFIX accepted suffixes (String[],
 * case-insensitive; default: every file), FE_CHOOSE_MODE 0 pick several (check boxes and the done
 * button), 1 pick one (a tap returns it).
 */
public class FileExplorerMainActivity extends Activity {
	public static final String INTENT_ID_PATH = "FE_PATH";
	public static final String INTENT_ID_SUFFIX = "FE_SUFFIX";
	public static final String INTENT_ID_CHOOSE_MODE = "FE_CHOOSE_MODE";

	// Read by the list adapters.
	public static int mGlobalJpgBackgroundDrawable = R.drawable.fileexplorer_jpg_background;
	public static int mGlobalDirIconDrawable = R.drawable.fileexplorer_dir_icon;
	public static int mGlobalFileIconDrawable = R.drawable.fileexplorer_file_icon;
	public static boolean mHasCheckAllLimit = false;
	public static boolean mHasCheckExAllLimit = false;
	public static int mInternalFileNumberMaxCount = 0;
	public static int mExternalFileNumberMaxCount = 0;
	/**
	 * This is static, so the latest onCreate of any instance sets it for every adapter.
	 */
	public static int mChooseMode = 0;

	private File mStartDir;
	private File mCurrentDir;
	private String[] mSuffixes;
	/**
	 * loadDir refills this list in place and then notifies the adapter.
	 */
	private final ArrayList<fileItem> mFileItems = new ArrayList<fileItem>();
	/**
	 * Holds picks from every visited folder in the order they were picked, with no duplicate
	 * paths.
	 */
	private final ArrayList<chooseFilePath> mChosenPaths = new ArrayList<chooseFilePath>();
	private FileAdapter mFileAdapter;
	private TextView mTextViewPath;

	// A tap on a row's icon arrives here from the adapter.
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The row position arrives in arg1 and goes through the same path as a row tap.
			if (msg.what == R.id.show_internal_pic) {
				onItemChosen(msg.arg1);
			}
		}
	};

	public static class fileItem {
		public String path;
		public String fileName;
		public String date;
		public String type; // "dir", "file" or "image"
		public boolean setCheck;
	}

	public static class chooseFilePath {
		public String usr_choosePath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);

		mChooseMode = getIntent().getIntExtra(INTENT_ID_CHOOSE_MODE, 0);
		mSuffixes = getIntent().getStringArrayExtra(INTENT_ID_SUFFIX);
		String startPath = getIntent().getStringExtra(INTENT_ID_PATH);
		// An empty string counts as missing.
		if (startPath == null || startPath.length() == 0) {
			startPath = Environment.getExternalStorageDirectory().getPath();
		}
		mStartDir = new File(startPath);

		mTextViewPath = (TextView) findViewById(R.id.textView_Path);
		mFileAdapter = new FileAdapter(this, mFileItems, mHandler, mChosenPaths, 0, 0, false);
		ListView listView = (ListView) findViewById(R.id.listView_Files);
		listView.setAdapter(mFileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemChosen(position);
			}
		});

		FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult returns RESULT_CANCELED to the caller.
				finish();
			}
		});

		FrameLayout doneButton = (FrameLayout) findViewById(R.id.frameLayout_ActionButton);
		doneButton.setVisibility(mChooseMode == 0 ? View.VISIBLE : View.GONE);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing picked, the screen stays open and only shows a tip.
				if (mChosenPaths.size() == 0) {
					Toast.makeText(FileExplorerMainActivity.this, R.string.FE_Tip_SelectFile, Toast.LENGTH_SHORT).show();
					return;
				}
				String[] paths = new String[mChosenPaths.size()];
				for (int i = 0; i < paths.length; i++) {
					paths[i] = mChosenPaths.get(i).usr_choosePath;
				}
				returnResult(paths);
			}
		});

		loadDir(mStartDir);
	}

	@Override
	public void onBackPressed() {
		// File.equals compares path strings, so walking up from a child path stops at the start
		// folder. It also stops at the file system root, where getParentFile is null.
		if (!mCurrentDir.equals(mStartDir) && mCurrentDir.getParentFile() != null) {
			loadDir(mCurrentDir.getParentFile());
		} else {
			super.onBackPressed();
		}
	}

	private void loadDir(File dir) {
		mCurrentDir = dir;
		mTextViewPath.setText(dir.getPath());
		mFileItems.clear();

		// listFiles gives null for an unreadable path or one that is not a folder; the list then
		// shows empty.
		File[] files = dir.listFiles();
		if (files != null) {
			// Folders first, then files, each by name.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Example: for "b" (folder) and "A.jpg" (file), the folder sorts first; two
					// files compare by name ignoring case.
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
			for (File file : files) {
				// Hidden entries never show. Folders show whatever their name is, so the suffix
				// filter applies only to files.
				if (file.isHidden() || (!file.isDirectory() && !isAccepted(file.getName()))) {
					continue;
				}
				fileItem item = new fileItem();
				item.path = file.getPath();
				item.fileName = file.getName();
				item.date = format.format(new Date(file.lastModified()));
				item.type = file.isDirectory() ? "dir" : (isImage(file.getName()) ? "image" : "file");
				// The check mark comes back from the picked-path list, so a file picked earlier
				// stays checked when its folder is opened again.
				item.setCheck = indexOfChosen(item.path) >= 0;
				mFileItems.add(item);
			}
		}
		mFileAdapter.resetBitmap();
		mFileAdapter.notifyDataSetChanged();
	}

	private void onItemChosen(int position) {
		// The guard covers positions that no longer exist, such as a handler message posted before
		// the list was reloaded.
		if (position < 0 || position >= mFileItems.size()) {
			return;
		}
		fileItem item = mFileItems.get(position);
		if (item.type.equals("dir")) {
			loadDir(new File(item.path));
			return;
		}
		// In single-pick mode, a file tap ends the screen at once and touches no check box.
		if (mChooseMode == 1) {
			returnResult(new String[]{item.path});
			return;
		}

		// This reads item.setCheck after the adapter call, so the picked-path list follows the
		// check state that call leaves.
		mFileAdapter.setClickCheckBox(position);
		int index = indexOfChosen(item.path);
		// The index checks keep the list free of duplicate paths and ignore a removal of a path
		// that was never added.
		if (item.setCheck && index < 0) {
			chooseFilePath chosen = new chooseFilePath();
			chosen.usr_choosePath = item.path;
			mChosenPaths.add(chosen);
		} else if (!item.setCheck && index >= 0) {
			mChosenPaths.remove(index);
		}
		mFileAdapter.notifyDataSetChanged();
	}

	private int indexOfChosen(String path) {
		for (int i = 0; i < mChosenPaths.size(); i++) {
			if (mChosenPaths.get(i).usr_choosePath.equals(path)) {
				return i;
			}
		}
		return -1;
	}

	private boolean isAccepted(String name) {
		// With no suffix list, or an empty one, every file is accepted.
		if (mSuffixes == null || mSuffixes.length == 0) {
			return true;
		}
		for (String suffix : mSuffixes) {
			// Both sides are lowercased with Locale.ROOT, so the suffix ".JPG" matches "card.jpg"
			// on any device locale.
			if (name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This only picks the row type for image rows; it does not depend on the accepted suffixes.
	 */
	private static boolean isImage(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
	}

	private void returnResult(String[] paths) {
		FEResult result = new FEResult();
		// mLanguage is not set here and stays 0.
		result.mAllPath = paths;
		Intent data = new Intent();
		data.putExtra("FERESULT", result);
		setResult(RESULT_OK, data);
		finish();
	}
}
