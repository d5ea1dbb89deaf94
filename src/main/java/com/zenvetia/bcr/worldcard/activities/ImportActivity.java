/*
 * Sets up the static state shared with the hosted import pages (the tapped source, the local and
 * cloud file lists and the adapter) and adds ImportFragment on a fresh start. A file handed over
 * with ACTION_VIEW, in onCreate or in onNewIntent, passes a license-or-count check and is copied
 * to a temporary file. ImportFileTask then reads it on the thread pool, showing a progress dialog
 * that the readers feed through handler messages. The task reports to whichever instance is alive
 * through sActive, since the one that started it may have been recreated meanwhile.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportAdapter;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Import screen: hosts ImportFragment (the sources) and, above it, ImportSelectorFragment (the
 * files of the chosen source). The pages share the lists and the adapter below. A .wcxf or .vcf
 * file opened from another app (ACTION_VIEW) is imported at once, behind the same trial check
 * that guards the import button of the card holder. After an import the screen closes with
 * RESULT_OK, so the card holder reloads.
 */
public class ImportActivity extends FragmentActivity {
    /**
     * When this request comes back with RESULT_OK, onActivityResult closes the screen too.
     */
    public static final int REQUEST_CODE_CONTACT_IMPORT = 9020;

    /**
     * The source tapped last: 0 phone contacts, 1 local storage, 2 Dropbox, 3 Google Drive.
     */
    public static int mClickedPosition = -1;
    /**
     * These lists are replaced with empty ones on a fresh start, so a new visit shows no files
     * from an earlier one. They are kept across a recreate.
     */
    public static ArrayList<File> mLocalWCXFList = new ArrayList<>();
    public static ArrayList<File> mLocalVCFList = new ArrayList<>();
    public static ArrayList<CloudEntry> mCloudWCXFList = new ArrayList<>();
    public static ArrayList<CloudEntry> mCloudVCFList = new ArrayList<>();
    /**
     * Rebuilt in every onCreate because it is created with this activity instance.
     */
    public static ImportAdapter mImportAdapter;
    /**
     * The instance currently alive. It is set in onCreate and cleared in onDestroy only if it
     * still points to the instance being destroyed, so one instance never clears another's
     * registration.
     */
    private static ImportActivity sActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        sActive = this;

        FileManager.createDirs(this);
        Card.openDatabase(this);

        if (savedInstanceState == null) {
            mClickedPosition = -1;
            mLocalWCXFList = new ArrayList<>();
            mLocalVCFList = new ArrayList<>();
            mCloudWCXFList = new ArrayList<>();
            mCloudVCFList = new ArrayList<>();
        }
        mImportAdapter = new ImportAdapter(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_ImportFragment, ImportFragment.newInstance())
                    .commit();
            // Runs only on a fresh start; on a recreate the same intent would otherwise be
            // imported a second time.
            importViewedFile(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        if (sActive == this) {
            sActive = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent.
        setIntent(intent);
        importViewedFile(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Contacts were added as cards: close so the card holder reloads.
        if (requestCode == REQUEST_CODE_CONTACT_IMPORT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Imports a file handed over with ACTION_VIEW. The data may be a file or a content Uri; it is
     * copied into TEMP_PATH first, keeping its extension, which picks the reader.
     */
    private void importViewedFile(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        AppPreferenceManager.getInstance().setImportValue(this, false);

        int capacity = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2);
        // The file is refused only when there is no license and the native count for the private
        // root is zero or less. Either a license or a positive count lets the import go on.
        if (!ProtectionUtil.checkLicense(this) && capacity <= 0) {
            VersionManager.showDialogLiteWarning(this, true);
            return;
        }

        Uri uri = intent.getData();
        // The copy's extension decides the reader. A last segment such as Contacts.VCF,
        // lower-cased, ends with .vcf, and a MIME type containing vcard also gives .vcf. A .wcxf
        // name or the type application/wcxf gives .wcxf. The .vcf test runs first, so it wins when
        // both match; anything else gets a failure toast.
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.ROOT);
        String type = intent.getType() == null ? "" : intent.getType().toLowerCase(Locale.ROOT);
        String suffix;
        if (name.endsWith(".vcf") || type.contains("vcard")) {
            suffix = ".vcf";
        } else if (name.endsWith(".wcxf") || type.equals("application/wcxf")) {
            suffix = ".wcxf";
        } else {
            Toast.makeText(this, R.string.Tip_ImportFailed, Toast.LENGTH_LONG).show();
            return;
        }

        // The name is fixed, so each viewed import overwrites the previous temporary copy.
        String path = FileManager.TEMP_PATH + "import_view" + suffix;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null path marks a failed copy for the check below; the finally block closes both
            // streams either way.
            path = null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (path == null) {
            Toast.makeText(this, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
            return;
        }
        // Passing true deletes the temporary copy once the reader has finished.
        importFile(path, true);
    }

    /**
     * Imports one .vcf or .wcxf file (by its extension) into the unfiled category, then closes
     * the screen with RESULT_OK. On failure a toast is shown and the screen stays open.
     */
    public void importFile(String path, boolean deleteAfterImport) {
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        new ImportFileTask(path, deleteAfterImport).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ImportFileTask extends AsyncTask<Void, Integer, Boolean> {
        private final String mPath;
        private final boolean mDeleteAfterImport;
        private ProgressDialog mProgressDialog;

        // The readers report progress as what 1000 with the percentage in arg1.
        private final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Readers post from the background thread, but this handler runs on the main
                // looper, so the dialog is touched on the UI thread. Other message codes, and
                // messages that arrive when no dialog exists, are ignored.
                if (msg.what == 1000 && mProgressDialog != null) {
                    mProgressDialog.setProgress(msg.arg1);
                }
            }
        };

        ImportFileTask(String path, boolean deleteAfterImport) {
            mPath = path;
            mDeleteAfterImport = deleteAfterImport;
        }

        @Override
        protected void onPreExecute() {
            // The screen stays on for the whole import; onPostExecute clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // No dialog is made while the activity is finishing. mProgressDialog then stays null,
            // and both the handler and onPostExecute skip it.
            if (!isFinishing()) {
                mProgressDialog = new ProgressDialog(ImportActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            // The vCard reader returns a boolean, while the WCXF reader returns an int in which
            // only 0 counts as success.
            if (mPath.toLowerCase(Locale.ROOT).endsWith(".vcf")) {
                result = VCard_IO.importVCard(ImportActivity.this, mHandler, mPath, 100, true);
            } else {
                result = WCXF_IO.importWCXF(ImportActivity.this, mHandler, mPath, 100, true, true) == 0;
            }
            // The file is deleted whether or not the import succeeded.
            if (mDeleteAfterImport) {
                FileUtil.deleteFile(mPath);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // If this instance was destroyed while the task ran, the toast and the result go to
            // the live instance in sActive. If there is none, they go to this one.
            ImportActivity target = isDestroyed() && sActive != null ? sActive : ImportActivity.this;
            // The dialog is dismissed only while it is showing and this activity is neither
            // destroyed nor finishing.
            if (mProgressDialog != null && mProgressDialog.isShowing() && !isDestroyed() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            if (result) {
                Toast.makeText(target, R.string.Tip_ImportFinished, Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the caller to reload its cards.
                target.setResult(RESULT_OK);
                target.finish();
            } else {
                Toast.makeText(target, R.string.Tip_ImportFailed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
