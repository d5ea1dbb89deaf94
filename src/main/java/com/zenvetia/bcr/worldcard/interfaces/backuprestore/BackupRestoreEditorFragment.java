/*
 * Turns the adapter shared through BackupRestoreActivity into edit mode and lets the user delete
 * cloud backups one at a time. A row's remove button opens a confirmation dialog, and Delete calls
 * delete. delete starts the removal through CloudStorageManager and shows a spinner until the
 * listener answers. On success the entry is dropped from the activity's static cloud list and from
 * the adapter. BackupRestoreSelectorFragment sets the same adapter's mode and listener, so
 * whichever fragment built its view last decides how rows behave.
 */
package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

/**
 * Shown when a cloud backup did not fit: lists the cloud backups so that old ones can be deleted
 * to make room.
 */
public class BackupRestoreEditorFragment extends Fragment {

    private RecyclerView mRecyclerView;

    public static Fragment newInstance() {
        return new BackupRestoreEditorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backuprestore_list, container, false);

        ((TextView) view.findViewById(R.id.textView_Title)).setText(R.string.BackupRestore_DeleteOldBackups);
        view.findViewById(R.id.frameLayout_BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentFragmentManager().popBackStack();
            }
        });

        // Set before the adapter is attached, so the first bind already shows the remove buttons
        // and leaves row taps unhandled.
        BackupRestoreActivity.mBackupRestoreEditorAdapter.mIsEditMode = true;
        // Replaces any listener set earlier on the shared adapter, such as the selector's restore
        // handler.
        BackupRestoreActivity.mBackupRestoreEditorAdapter.setOnItemClickListener(new BackupRestoreEditorAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // The dialog cannot be dismissed by Back; Cancel closes it without deleting.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.Tip_AskDeleteFile)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                delete(position);
                            }
                        })
                        .setNegativeButton(R.string.Com_Button_Cancel, null)
                        .show();
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_BackupFiles);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(BackupRestoreActivity.mBackupRestoreEditorAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the shared adapter, which outlives this fragment, from the list being
        // destroyed.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    private void delete(final int position) {
        final FragmentActivity activity = getActivity();
        // The cast needs the adapter to hold CloudEntry rows, which is what this screen lists.
        final CloudEntry entry = (CloudEntry) BackupRestoreActivity.mBackupRestoreEditorAdapter.getItem(position);
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Tip_PleaseWait));
        progressDialog.setCancelable(false);

        // deleteFile returns whether the request began. The outcome comes later through onReturn,
        // where return code 0 means success.
        boolean started = CloudStorageManager.getInstance().deleteFile(activity, entry, 0, new CloudListener() {
            @Override
            public void onReturn(int id, int returnCode, String message, Object result) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (returnCode == 0) {
                    // Removed from both places because putItems refills the adapter from
                    // mCloudEntryList; dropping it only from the adapter would let the deleted
                    // backup reappear on the next putItems(false).
                    BackupRestoreActivity.mCloudEntryList.remove(entry);
                    BackupRestoreActivity.mBackupRestoreEditorAdapter.removeItem(position);
                    Toast.makeText(activity, R.string.Tip_DeleteFileFinished, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.Tip_DeleteFileFailed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int id, long current, long total) {
            }
        });
        // The spinner shows only for a started request; if none began, the failure toast appears
        // at once.
        if (started) {
            progressDialog.show();
        } else {
            Toast.makeText(activity, R.string.Tip_DeleteFileFailed, Toast.LENGTH_SHORT).show();
        }
    }
}
