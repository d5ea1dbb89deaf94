/*
 * Shows the local or cloud import files as a sectioned RecyclerView list, with a header for
 * exchange files and one for vCards, and lets the user delete a file in edit mode. The file lists
 * and the chosen source live in static fields of ImportActivity. putItems builds one row per file
 * from those lists, and onBindViewHolder finds each row's file again by turning its position into
 * an index with positionToTypePosition. Local deletes run on the UI thread, while cloud deletes
 * run in DeleteFileTask, which waits for the cloud callback. Both kinds of delete shorten mItems
 * and the static lists together so the two stay in step.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom Adapter which has two sections,
 * one is WCXF file list, and the other is VCF file list.
 */
public class ImportAdapter extends RecyclerView.Adapter<ImportAdapter.ViewHolder> {

    private static final String TAG = "ImportAdapter";
    /**
     * Rows in display order: a SectionItem header followed by one EntryItem per file of that
     * section. Entries store only their file type, never the file itself, so the order here must
     * match the order of the static lists in ImportActivity.
     */
    private List<Item> mItems = new ArrayList<Item>();
    /**
     * When true, entry rows show a remove button and row taps are ignored. It is read only while
     * binding, so callers must refresh the list for a change to show.
     */
    public boolean mIsEditMode;

    private Context mContext;

    // ===========================================
    // Constructor
    // ===========================================

    public ImportAdapter(Context aContext) {
        mContext = aContext;

        // Rows are built at once from whatever ImportActivity's static lists hold when the adapter
        // is created.
        putItems();
    }

    // ===========================================
    // Functions
    // ===========================================

    public void clearItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Initialize the items in the list.
     */
    public void putItems() {
        // Cleared first so that a rebuild never keeps rows from an earlier source.
        clearItems();

        // 1 lists the local files, 2 to 4 list the cloud files
        if(ImportActivity.mClickedPosition == 1) {
            // The exchange section is always added before the vCard section, and the index
            // arithmetic elsewhere relies on this. For example, with two exchange files and one
            // vCard the rows are [S, E, E, S, E], and row 4 is entry index 2, which minus the
            // exchange list size 2 gives vCard index 0. A null or empty list adds no header.
            if(ImportActivity.mLocalWCXFList != null && ImportActivity.mLocalWCXFList.size() > 0) {
                mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_WorldCardExchangeFile)));
                for (int i = 0; i < ImportActivity.mLocalWCXFList.size(); i++) {
                    mItems.add(new EntryItem(FILE_TYPE_WCXF));
                }
            }

            if(ImportActivity.mLocalVCFList != null && ImportActivity.mLocalVCFList.size() > 0) {
                mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_VCard)));
                for (int i = 0; i < ImportActivity.mLocalVCFList.size(); i++) {
                    mItems.add(new EntryItem(FILE_TYPE_VCF));
                }
            }
        }
        else if(ImportActivity.mClickedPosition == 2 ||
                ImportActivity.mClickedPosition == 3 ||
                ImportActivity.mClickedPosition == 4) {
            // Same layout as the local branch, taken from the cloud lists.
            if(ImportActivity.mCloudWCXFList != null && ImportActivity.mCloudWCXFList.size() > 0) {
                mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_WorldCardExchangeFile)));
                for (int i = 0; i < ImportActivity.mCloudWCXFList.size(); i++) {
                    mItems.add(new EntryItem(FILE_TYPE_WCXF));
                }
            }

            if(ImportActivity.mCloudVCFList != null && ImportActivity.mCloudVCFList.size() > 0) {
                mItems.add(new SectionItem(mContext.getResources().getString(R.string.Com_VCard)));
                for (int i = 0; i < ImportActivity.mCloudVCFList.size(); i++) {
                    mItems.add(new EntryItem(FILE_TYPE_VCF));
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored view type picks the layout in onCreateViewHolder and the branch taken in
        // onBindViewHolder.
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = null;
        switch (viewType) {
            case VIEW_TYPE_ENTRY:
                item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importeditor_entry, parent, false);
                break;

            case VIEW_TYPE_SECTION:
                item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_importeditor_section, parent, false);
                break;
        }
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Listeners are set again on every bind and capture this bind's position, so a recycled
        // view reports its new row. In edit mode they are cleared, so only the remove button
        // reacts.
        if(!mIsEditMode) {
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The listener gets both the row position and the index among rows of the
                        // same type. For entries, that index counts across both sections.
                        mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType,
                                position, positionToTypePosition(position));
                    }
                }
            });
            holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The long click is consumed only when the listener reports that it
                        // handled it.
                        if(mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType,
                                position, positionToTypePosition(position))){
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        else {
            holder.mContainer.setOnClickListener(null);
            holder.mContainer.setOnLongClickListener(null);
        }

        switch (mItems.get(position).mViewType) {
            case VIEW_TYPE_ENTRY:
                if(ImportActivity.mClickedPosition == 1) {

                    File file = null;
                    // For a vCard row the entry index is offset by the number of exchange files,
                    // because exchange entries come first.
                    switch (((EntryItem)mItems.get(position)).mFileType) {
                        case FILE_TYPE_WCXF:
                            file = ImportActivity.mLocalWCXFList.get(positionToTypePosition(position));
                            break;
                        case FILE_TYPE_VCF:
                            file = ImportActivity.mLocalVCFList.get(positionToTypePosition(position) - ImportActivity.mLocalWCXFList.size());
                            break;
                        default:
                            break;
                    }

                    // The remove button and the file info are shown only when the file is non-null
                    // and readable.
                    if(file != null && FileUtil.isReadableFile(file)) {

                        if(mIsEditMode) {
                            holder.mFrameLayoutRemoveButton.setVisibility(View.VISIBLE);

                            holder.mFrameLayoutRemoveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setMessage(R.string.Tip_AskDeleteFile)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The index and file are worked out again when the
                                                    // delete is confirmed, from the position captured at
                                                    // bind time.
                                                    int deleteItemIndex = positionToTypePosition(position);
                                                    File targetFile = null;
                                                    switch (((EntryItem)mItems.get(position)).mFileType) {
                                                        case FILE_TYPE_WCXF:
                                                            targetFile = ImportActivity.mLocalWCXFList.get(deleteItemIndex);
                                                            break;
                                                        case FILE_TYPE_VCF:
                                                            targetFile = ImportActivity.mLocalVCFList.get(deleteItemIndex - ImportActivity.mLocalWCXFList.size());
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // The lists and rows change only when the file is
                                                    // deleted from storage. On failure they stay as they
                                                    // were and only a message is shown.
                                                    if(FileUtil.deleteFile(targetFile)) {
                                                        // An entry index below the exchange list size means
                                                        // an exchange file; otherwise it is a vCard at the
                                                        // offset index. For example, with 2 exchange files,
                                                        // entry index 3 removes vCard 1.
                                                        if(deleteItemIndex < ImportActivity.mLocalWCXFList.size()){
                                                            ImportActivity.mLocalWCXFList.remove(deleteItemIndex);
                                                        }
                                                        else{
                                                            ImportActivity.mLocalVCFList.remove(deleteItemIndex - ImportActivity.mLocalWCXFList.size());
                                                        }
                                                        // The entry row is removed, and its header too when
                                                        // the section is left empty. The full refresh
                                                        // rebinds every row so that later positions map to
                                                        // the shortened lists.
                                                        mItems.remove(position);
                                                        // position - 1 is never below the header, because
                                                        // every entry follows its section header. Example:
                                                        // removing row 1 from [S, E, S, E] leaves [S, S, E].
                                                        // Rows 0 and 1 are now both headers, so row 0 is
                                                        // dropped.
                                                        if (mItems.get(position - 1).mViewType == VIEW_TYPE_SECTION
                                                                && (position == mItems.size() || mItems.get(position).mViewType == VIEW_TYPE_SECTION)) {
                                                            mItems.remove(position - 1);
                                                        }
                                                        notifyDataSetChanged();
                                                        Toast.makeText(mContext, R.string.Tip_DeleteFileFinished, Toast.LENGTH_SHORT).show();
                                                    }
                                                    else {
                                                        Toast.makeText(mContext, R.string.Tip_DeleteFileFailed, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            });
                        }
                        else{
                            holder.mFrameLayoutRemoveButton.setVisibility(View.GONE);
                        }

                        // Only the file name is shown, without its folder.
                        holder.mTextViewFileName.setText(file.getName());

                        switch (((EntryItem)mItems.get(position)).mFileType) {
                            case FILE_TYPE_WCXF:
                                holder.mTextViewFileInfo.setVisibility(View.VISIBLE);
                                // Exchange files show a record count, read from the file on each
                                // bind. vCards show no extra info.
                                holder.mTextViewFileInfo.setText(String.format(mContext.getResources().getString(R.string.Tip_WCXFUnit), WCXF_IO.getWCXFRecordNumber(file.getAbsolutePath())));
                                break;
                            case FILE_TYPE_VCF:
                                holder.mTextViewFileInfo.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                    }
                    else {
                        // A missing or unreadable file gets a blank row with no remove button, so
                        // a recycled view doesn't keep another file's text.
                        holder.mFrameLayoutRemoveButton.setVisibility(View.GONE);
                        holder.mTextViewFileName.setText("");
                        holder.mTextViewFileInfo.setVisibility(View.GONE);
                    }
                }
                else if(ImportActivity.mClickedPosition == 2 ||
                        ImportActivity.mClickedPosition == 3 ||
                        ImportActivity.mClickedPosition == 4) {

                    CloudEntry cloudEntry = new CloudEntry();
                    switch (((EntryItem)mItems.get(position)).mFileType) {
                        case FILE_TYPE_WCXF:
                            cloudEntry = ImportActivity.mCloudWCXFList.get(positionToTypePosition(position));
                            break;
                        case FILE_TYPE_VCF:
                            cloudEntry = ImportActivity.mCloudVCFList.get(positionToTypePosition(position) - ImportActivity.mCloudWCXFList.size());
                            break;
                        default:
                            break;
                    }

                    if(mIsEditMode) {
                        holder.mFrameLayoutRemoveButton.setVisibility(View.VISIBLE);

                        holder.mFrameLayoutRemoveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(R.string.Tip_AskDeleteFile)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // The cloud delete is started only when a network
                                                // connection exists. The row position is handed to
                                                // the task, which finds the entry again itself.
                                                if (NetworkUtil.isConnected(mContext)) {
                                                    new DeleteFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                                                }
                                                else {
                                                    Toast.makeText(mContext, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                    }
                    else{
                        holder.mFrameLayoutRemoveButton.setVisibility(View.GONE);
                    }

                    // A null entry skips the text updates below.
                    if(cloudEntry != null) {
                        holder.mTextViewFileName.setText(cloudEntry.mName);

                        switch (((EntryItem)mItems.get(position)).mFileType) {
                            case FILE_TYPE_WCXF:

                                holder.mTextViewFileInfo.setVisibility(View.VISIBLE);
                                // Cloud exchange files show their size as formatted by FileManager
                                // rather than a record count.
                                holder.mTextViewFileInfo.setText(FileManager.getFileSizeString(cloudEntry.mFileSize));

                                break;
                            case FILE_TYPE_VCF:
                                holder.mTextViewFileInfo.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;

            case VIEW_TYPE_SECTION:
                holder.mTextViewTitle.setText(((SectionItem) mItems.get(position)).mText);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count includes header rows as well as file rows.
        return mItems.size();
    }


    // ===========================================
    // Inner and Anonymous Classes
    // ===========================================

    public static final int VIEW_TYPE_ENTRY = 0;
    /**
     * View types: an entry row for a file, or a section header.
     */
    public static final int VIEW_TYPE_SECTION = 1;

    public static final int FILE_TYPE_WCXF = 0;
    /**
     * File types of entry rows; they decide which static list an entry index points into.
     */
    public static final int FILE_TYPE_VCF = 1;

    /**
     * Base for all rows. Each subclass constructor sets mViewType, which drives the choice of
     * layout and binding.
     */
    static public class Item {
        public int mViewType;
    }
    static public class EntryItem extends Item {
        public int mFileType;

        public EntryItem(int aFileType) {
            mViewType= ImportAdapter.VIEW_TYPE_ENTRY;
            mFileType = aFileType;
        }
    }
    static public class SectionItem extends Item {
        public String mText;

        public SectionItem(String aText) {
            mViewType = ImportAdapter.VIEW_TYPE_SECTION;
            mText = aText;
        }
    }
    /**
     * One holder class serves both layouts. findViewById returns null for views that are absent
     * from the inflated layout, so entry binding uses only the entry fields and section binding
     * only the title.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final FrameLayout mFrameLayoutRemoveButton;
        public final TextView mTextViewFileName;
        public final TextView mTextViewFileInfo;
        public final TextView mTextViewTitle;

        public ViewHolder(View v) {
            super(v);
            mContainer = (FrameLayout) v.findViewById(R.id.frameLayout_Container);
            mFrameLayoutRemoveButton = (FrameLayout) v.findViewById(R.id.frameLayout_RemoveButton);
            mTextViewFileName = (TextView) v.findViewById(R.id.textView_FileName);
            mTextViewFileInfo = (TextView) v.findViewById(R.id.textView_FileSize);
            mTextViewTitle = (TextView) v.findViewById(R.id.textView_Title);
        }
    }

    /**
     * Deletes one cloud file off the UI thread. onPreExecute shows a spinner, doInBackground
     * starts the delete and polls until the callback answers, and onPostExecute hides the spinner
     * and refreshes the list on success.
     */
    public class DeleteFileTask extends AsyncTask<Integer, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;
        /**
         * Starts true and is set false by any failure: no login, a request that didn't start, or a
         * non-zero result code.
         */
        boolean mIsSuccessful = true;
        /**
         * Written by the cloud callback and read by the polling loop; volatile makes the change
         * visible across threads.
         */
        volatile boolean mIsDeletingFile = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            // With back and outside taps disabled, the dialog stays up until onPostExecute
            // dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... paramsInteger) {

            final int position = paramsInteger[0];
            // Computed once before the call and captured by the callback, which uses it to pick
            // and shorten the right static list.
            final int typePosition = positionToTypePosition(position);
            CloudEntry cloudEntry = new CloudEntry();
            switch (((EntryItem)mItems.get(position)).mFileType) {
                case FILE_TYPE_WCXF:
                    cloudEntry = ImportActivity.mCloudWCXFList.get(positionToTypePosition(position));
                    break;
                case FILE_TYPE_VCF:
                    cloudEntry = ImportActivity.mCloudVCFList.get(positionToTypePosition(position) - ImportActivity.mCloudWCXFList.size());
                    break;
                default:
                    break;
            }

            if (CloudStorageManager.getInstance().isLoggedIn(mContext)) {
                // mIsDeletingFile is set before the call. It is cleared when deleteFile fails or when
                // the listener receives the result, which ends the wait loop below.
                mIsDeletingFile = true;
                // deleteFile returns whether the request began; the outcome arrives later through
                // onReturn.
                boolean isStarted = CloudStorageManager.getInstance().deleteFile(mContext, cloudEntry,
                        0, new CloudListener() {
                            @Override
                            public void onReturn(int aIdentity, int aResultCode, String aReturnMessage, Object aObject) {
                                // Result code 0 counts as success. Only then are the static list
                                // and the rows shortened, using the same header rule as the local
                                // delete. The visible refresh waits for onPostExecute.
                                if(aResultCode == 0) {
                                    if(typePosition < ImportActivity.mCloudWCXFList.size()){
                                        ImportActivity.mCloudWCXFList.remove(typePosition);
                                    }
                                    else{
                                        ImportActivity.mCloudVCFList.remove(typePosition - ImportActivity.mCloudWCXFList.size());
                                    }
                                    mItems.remove(position);
                                    if (mItems.get(position - 1).mViewType == VIEW_TYPE_SECTION
                                            && (position == mItems.size() || mItems.get(position).mViewType == VIEW_TYPE_SECTION)) {
                                        mItems.remove(position - 1);
                                    }
                                }
                                else{
                                    mIsSuccessful = false;
                                }

                                // Cleared on either outcome so that the polling loop ends.
                                mIsDeletingFile = false;
                            }

                            @Override
                            public void onProgress(int aIdentity, long aCurrentSize, long aTotalSize) {
                            }
                        });
                // If the request never started, no callback is awaited, so the flag is cleared
                // here to skip the loop.
                if (!isStarted) {
                    mIsSuccessful = false;
                    mIsDeletingFile = false;
                }

                // Wait until the cloud callback reports the result
                while (mIsDeletingFile) {
                    try {
                        // Polls every 100 ms. An interrupt is printed and the loop keeps waiting.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Without a login nothing is attempted, and the task reports failure.
                mIsSuccessful = false;
            }

            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Any exception from dismissing is ignored, and the reference is dropped either way.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {

            } finally {
                mProgressDialog = null;
            }

            if(success) {
                // The rows were already removed in the callback, so the list is only redrawn here.
                notifyDataSetChanged();
                Toast.makeText(mContext, R.string.Tip_DeleteFileFinished, Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(mContext, R.string.Tip_DeleteFileFailed, Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(success);
        }
    }

    /**
     * When null, row taps do nothing.
     */
    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener aOnItemClickListener) {
        this.mOnItemClickListener = aOnItemClickListener;
    }
    public interface OnItemClickListener {
        void onItemClick(View view, int aViewType, int aPosition, int aTypePosition);
        boolean onItemLongClick(View view, int aViewType, int aPosition, int aTypePosition);
    }

    /**
     * Counts the rows of the same view type from the start up to and including aPosition, minus
     * one, giving the zero-based index among those rows. For example, with rows [S, E, E, S, E],
     * position 4 gives 2 (entries 1, 2 and 4) and position 3 gives 1 (headers 0 and 3). Entry
     * indexes run across both sections, so callers subtract the exchange list size for vCards. The
     * cost grows with the position.
     */
    public int positionToTypePosition(int aPosition) {
        int typePosition = -1;
        int viewType = mItems.get(aPosition).mViewType;
        for(int i = 0; i <= aPosition; i++) {
            if(viewType == mItems.get(i).mViewType) {
                typePosition++;
            }
        }

        return typePosition;
    }
}
