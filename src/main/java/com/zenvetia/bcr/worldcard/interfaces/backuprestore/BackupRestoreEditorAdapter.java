package com.zenvetia.bcr.worldcard.interfaces.backuprestore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.cloudstorage.CloudEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The backup files found by the last listing: local files (File) or cloud entries (CloudEntry).
 * Out of edit mode a row click picks the backup; in edit mode each row shows a remove button and
 * only that button reports the row.
 */
public class BackupRestoreEditorAdapter extends RecyclerView.Adapter<BackupRestoreEditorAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public boolean mIsEditMode;

    private OnItemClickListener mOnItemClickListener;
    private final List<Object> mItems = new ArrayList<Object>();

    /**
     * Made once per BackupRestoreActivity; the rows come later through putItems.
     */
    public BackupRestoreEditorAdapter(Context context) {
    }

    /**
     * Takes the rows from BackupRestoreActivity's local or cloud list. The listing task calls this
     * from its worker thread before any list shows this adapter, so nothing is redrawn here; the
     * fragment that opens next sets the adapter on its list.
     */
    public void putItems(boolean local) {
        mItems.clear();
        mItems.addAll(local ? BackupRestoreActivity.mLocalFileList : BackupRestoreActivity.mCloudEntryList);
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_backuprestore_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (item instanceof File) {
            holder.mTextViewFileName.setText(((File) item).getName());
            holder.mTextViewFileSize.setText(FileManager.getFileSizeString(((File) item).length()));
        } else {
            holder.mTextViewFileName.setText(((CloudEntry) item).mName);
            holder.mTextViewFileSize.setText(FileManager.getFileSizeString(((CloudEntry) item).mFileSize));
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        };
        holder.mFrameLayoutRemoveButton.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
        holder.mFrameLayoutRemoveButton.setOnClickListener(mIsEditMode ? listener : null);
        holder.mContainer.setOnClickListener(mIsEditMode ? null : listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final FrameLayout mFrameLayoutRemoveButton;
        public final TextView mTextViewFileName;
        public final TextView mTextViewFileSize;

        public ViewHolder(View v) {
            super(v);
            mContainer = (FrameLayout) v.findViewById(R.id.frameLayout_Container);
            mFrameLayoutRemoveButton = (FrameLayout) v.findViewById(R.id.frameLayout_RemoveButton);
            mTextViewFileName = (TextView) v.findViewById(R.id.textView_FileName);
            mTextViewFileSize = (TextView) v.findViewById(R.id.textView_FileSize);
        }
    }
}
