/*
 * Lists the backups in the shared adapter with row taps enabled and restores the one tapped. A
 * local File goes straight to BackupRestoreActivity.Restore. A CloudEntry is first downloaded
 * through CloudStorageManager behind a percentage dialog, and Restore runs only when the listener
 * reports return code 0. The shared adapter's mode and listener are set here each time the view is
 * created, and the adapter is detached again in onDestroyView.
 */
package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;

/**
 * Lists the backups that ListFilesTask found and restores the one picked. A cloud backup is first
 * downloaded into TEMP_PATH as cloud_download.zip or cloud_download.wcbk.
 */
public class BackupRestoreSelectorFragment extends Fragment {

    private RecyclerView mRecyclerView;

    public static Fragment newInstance() {
        return new BackupRestoreSelectorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backuprestore_list, container, false);

        ((TextView) view.findViewById(R.id.textView_Title)).setText(R.string.BackupRestore_SelectBackup);
        view.findViewById(R.id.frameLayout_BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentFragmentManager().popBackStack();
            }
        });

        // Out of edit mode the adapter hides the remove buttons and reports taps on the whole row.
        BackupRestoreActivity.mBackupRestoreEditorAdapter.mIsEditMode = false;
        BackupRestoreActivity.mBackupRestoreEditorAdapter.setOnItemClickListener(new BackupRestoreEditorAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                restore(BackupRestoreActivity.mBackupRestoreEditorAdapter.getItem(position));
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_BackupFiles);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(BackupRestoreActivity.mBackupRestoreEditorAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Lets the shared adapter go, so later listings do not redraw a list that is gone.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    private void restore(Object item) {
        final FragmentActivity activity = getActivity();
        if (item instanceof File) {
            // A local backup needs no copy and is restored from where it lies.
            BackupRestoreActivity.Restore(activity, ((File) item).getAbsolutePath(), ((File) item).getName());
            return;
        }

        final CloudEntry entry = (CloudEntry) item;
        // The suffix follows the entry's name without regard to case: a name ending .ZIP gives
        // cloud_download.zip, and any other name gives cloud_download.wcbk. Each kind therefore
        // always lands at one fixed temp path.
        final String targetPath = FileManager.TEMP_PATH + "cloud_download"
                + (entry.mName.toLowerCase().endsWith(".zip") ? ".zip" : ".wcbk");
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // An empty number format hides the current/total figures, leaving only the percentage.
        progressDialog.setProgressNumberFormat("");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        boolean started = CloudStorageManager.getInstance().downloadFile(activity, targetPath, entry, 0, new CloudListener() {
            @Override
            public void onReturn(int id, int returnCode, String message, Object result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (returnCode == 0) {
                    // Restore gets the temp path but the cloud entry's own name, not
                    // cloud_download.
                    BackupRestoreActivity.Restore(activity, targetPath, entry.mName);
                } else if (returnCode == -4) {
                    Toast.makeText(activity, R.string.Tip_NotEnoughStorage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.Tip_RestoreFailed, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onProgress(int id, long current, long total) {
                // The guard skips updates while the total is unknown or zero, so there is no
                // division by zero. The product is taken in long before dividing, so 512 of 2048
                // bytes gives 25.
                if (total > 0) {
                    progressDialog.setProgress((int) (current * 100 / total));
                }
            }
        });
        // The dialog appears only if the download began; otherwise the failure toast shows at
        // once.
        if (started) {
            progressDialog.show();
        } else {
            Toast.makeText(activity, R.string.Tip_RestoreFailed, Toast.LENGTH_LONG).show();
        }
    }
}
