/*
 * Lists the files of the source chosen in ImportActivity and imports the one tapped, using the
 * activity's static adapter and file lists. onCreateView resets the shared adapter to import mode,
 * sends entry taps to importEntry and toggles edit mode from the edit button. importEntry maps the
 * tapped typePosition to a local File or a CloudEntry. Local files go straight to
 * ImportActivity.importFile. Cloud entries need a network connection and pass through
 * downloadAndImport, which downloads into a temporary path behind a progress dialog, then imports
 * that file or deletes it depending on the return code.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;

/**
 * The files of the chosen source (ImportActivity.mImportAdapter over ImportActivity's lists):
 * .wcxf files first, then .vcf files. A tap imports the file; a cloud file is downloaded into
 * TEMP_PATH first. The edit button switches the rows to delete mode.
 */
public class ImportSelectorFragment extends Fragment {

    /**
     * Set in onCreateView by casting getActivity(), so this fragment must be hosted by an
     * ImportActivity.
     */
    private ImportActivity mActivity;

    public static Fragment newInstance() {
        return new ImportSelectorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_selector, container, false);
        mActivity = (ImportActivity) getActivity();

        final ImportAdapter adapter = ImportActivity.mImportAdapter;
        // The adapter is static and outlives this view, so any edit mode left on from an earlier
        // visit is cleared before the rows are shown.
        adapter.mIsEditMode = false;
        adapter.setOnItemClickListener(new ImportAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int aViewType, int aPosition, int aTypePosition) {
                // Rows carry no click listener in edit mode, where taps only delete.
                if (aViewType == ImportAdapter.VIEW_TYPE_ENTRY && !adapter.mIsEditMode) {
                    importEntry(aTypePosition);
                }
            }

            @Override
            public boolean onItemLongClick(View v, int aViewType, int aPosition, int aTypePosition) {
                return false;
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_FileList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);

        FrameLayout backButton = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });

        final TextView editButtonText = (TextView) view.findViewById(R.id.textView_EditButton);
        FrameLayout editButton = (FrameLayout) view.findViewById(R.id.frameLayout_EditButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the flag alone does not change the rows. notifyDataSetChanged binds
                // them all again under the new mode, and the button text swaps between Edit and
                // Done.
                adapter.mIsEditMode = !adapter.mIsEditMode;
                editButtonText.setText(adapter.mIsEditMode ? R.string.Com_Button_Done : R.string.Com_Button_Edit);
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared again when the view goes, so the shared adapter is not left in delete mode for
        // whatever binds it next.
        ImportActivity.mImportAdapter.mIsEditMode = false;
    }

    /**
     * typePosition counts entries across both sections: the .wcxf files, then the .vcf files.
     */
    private void importEntry(int typePosition) {
        // mClickedPosition 1 selects the device's own lists, and any other value uses the cloud
        // lists. Example: with 3 local .wcxf files, typePosition 4 is the .vcf file at index 1.
        if (ImportActivity.mClickedPosition == 1) {
            File file = typePosition < ImportActivity.mLocalWCXFList.size()
                    ? ImportActivity.mLocalWCXFList.get(typePosition)
                    : ImportActivity.mLocalVCFList.get(typePosition - ImportActivity.mLocalWCXFList.size());
            mActivity.importFile(file.getAbsolutePath(), false);
            return;
        }

        // A null .wcxf cloud list counts as empty, so every typePosition then indexes the .vcf
        // list directly.
        int wcxfCount = ImportActivity.mCloudWCXFList == null ? 0 : ImportActivity.mCloudWCXFList.size();
        CloudEntry entry = typePosition < wcxfCount
                ? ImportActivity.mCloudWCXFList.get(typePosition)
                : ImportActivity.mCloudVCFList.get(typePosition - wcxfCount);
        // The connection is checked before any dialog appears. When offline, only a toast is shown
        // and nothing is downloaded.
        if (NetworkUtil.isConnected(mActivity)) {
            downloadAndImport(entry);
        } else {
            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private void downloadAndImport(CloudEntry entry) {
        // The provider of the listed source: 2 Dropbox, 3 Google Drive.
        CloudStorageManager.setServiceProvider(ImportActivity.mClickedPosition == 2 ? 6 : 3);

        // The file is saved under the entry's name in FileManager.TEMP_PATH. This same path is
        // imported on success and deleted on failure.
        final String targetPath = FileManager.TEMP_PATH + entry.mName;
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.Tip_PleaseWait));
        // Not cancelable, so the user cannot dismiss it while the download runs. Only the result
        // callback, or a download that never starts, closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        boolean started = CloudStorageManager.getInstance().downloadFile(mActivity, targetPath, entry, 0, new CloudListener() {
            @Override
            public void onReturn(int id, int returnCode, String message, Object result) {
                if (progressDialog.isShowing() && !mActivity.isFinishing()) {
                    progressDialog.dismiss();
                }
                // Return code 0 is success. The downloaded copy is imported with the second
                // argument true, unlike the local path in importEntry.
                if (returnCode == 0) {
                    mActivity.importFile(targetPath, true);
                } else {
                    // On any failure, whatever was written at the target path is removed. Code -4
                    // shows the not-enough-storage tip; any other code shows the general import
                    // failure.
                    new File(targetPath).delete();
                    Toast.makeText(mActivity, returnCode == -4 ? R.string.Tip_NotEnoughStorage : R.string.Tip_ImportFailed,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onProgress(int id, long current, long total) {
                if (total > 0) {
                    // The total > 0 check avoids dividing by zero. The product is computed as a
                    // long before the cast, so current 5,000,000 of total 20,000,000 gives 25
                    // without overflowing int.
                    progressDialog.setProgress((int) (current * 100 / total));
                }
            }
        });
        // When the download does not start, the dialog is closed here and the failure toast is
        // shown.
        if (!started) {
            progressDialog.dismiss();
            Toast.makeText(mActivity, R.string.Tip_ImportFailed, Toast.LENGTH_LONG).show();
        }
    }
}
