/*
 * Turns a list of NotifyModel records into a flat RecyclerView list of section headers and entry
 * rows, grouped as backup, birthday, anniversary and new-contact notifications in that fixed
 * order. putItems splits and formats the models into SectionItem and EntryItem objects held in
 * mItems. getItemViewType, onCreateViewHolder and onBindViewHolder then pick a layout and fill it
 * from those items. The close and delete buttons remove records through Notify, then either finish
 * the hosting NotifyActivity when none remain or re-query, rebuild mItems and call
 * notifyDataSetChanged. Profile thumbnails are loaded during binding and again by a LoadImageTask
 * tracked in mTaskMap, so recycling a row can cancel its task.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.NotifyActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class NotifyAdapter extends RecyclerView.Adapter <NotifyAdapter.ViewHolder> {
    /**
     * mViewType is set by each subclass constructor and returned by getItemViewType to choose
     * between the entry and section layouts.
     */
    public static class Item {
        public int mViewType;
    }

    /**
     * mType is the notification group assigned in putItems (0 backup, 1 birthday, 2 anniversary, 3
     * new contact). Binding uses it to hide the close button for backups and to choose which group
     * to delete.
     */
    public static class SectionItem extends Item {
        public String mText;
        public int    mType;

        public SectionItem (String text, int type) {
            mViewType = TYPE_SECTION;

            mText     = text;
            mType     = type;
        }
    }

    /**
     * The three text lines are fully formatted by putItems, so binding only copies them.
     * mCreateDate is the raw creation timestamp, which is parsed again at bind time to decide the
     * red styling.
     */
    public static class EntryItem extends Item {
        public String mNotifyID;
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        public int    mType;
        public String mCreateDate;

        public EntryItem (String notifyID, String cardID, String primaryText, String secondaryText,
                          String tertiaryText, int type, String createDate) {
            mViewType     = TYPE_ENTRY;

            mNotifyID      = notifyID;
            mCardID        = cardID;
            mPrimaryText   = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText  = tertiaryText;
            mType          = type;
            mCreateDate    = createDate;
        }
    }



    /**
     * One holder class serves both layouts. findViewById returns null for views missing from the
     * inflated layout, so a section holder has null entry fields and an entry holder has null
     * section fields; onBindViewHolder only touches the fields that match the view type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final TextView    mTextViewText;
        public final TextView    mTextViewClose;
        public final FrameLayout mFrameLayoutProfile;
        public final ImageView   mImageViewProfile;
        public final TextView    mTextViewPrimaryText;
        public final TextView    mTextViewSecondaryText;
        public final TextView    mTextViewTertiaryText;
        public final ImageView   mImageViewActionIcon;
        public final FrameLayout mImageViewActionButton;
        private final ColorStateList mDefaultPrimaryColors;
        private final ColorStateList mDefaultSecondaryColors;
        private final ColorStateList mDefaultTertiaryColors;

        public ViewHolder (View itemView) {
            super(itemView);

            mContainer             = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);

            // For section item.
            mTextViewText          = (TextView) itemView.findViewById(R.id.textView_Text);
            mTextViewClose         = (TextView) itemView.findViewById(R.id.textView_Close);

            // For entry item.
            mFrameLayoutProfile     = (FrameLayout) itemView.findViewById(R.id.FrameLayout_Profile);
            mImageViewProfile       = (ImageView) itemView.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText    = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText  = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText   = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
            mImageViewActionIcon    = (ImageView) itemView.findViewById(R.id.imageView_ActionIcon);
            mImageViewActionButton  = (FrameLayout) itemView.findViewById(R.id.frameLayout_ActionButton);

            // Default text colours are captured at creation so that a recycled holder painted red
            // can be reset in the non-red branch of binding. The null checks cover section
            // layouts, which lack these views.
            mDefaultPrimaryColors   = mTextViewPrimaryText != null ? mTextViewPrimaryText.getTextColors() : null;
            mDefaultSecondaryColors = mTextViewSecondaryText != null ? mTextViewSecondaryText.getTextColors() : null;
            mDefaultTertiaryColors  = mTextViewTertiaryText != null ? mTextViewTertiaryText.getTextColors() : null;
        }
    }



    //
    // View type.
    public static final int TYPE_ENTRY = 0;
    /**
     * These are the values stored in Item.mViewType, returned by getItemViewType and switched on
     * when creating and binding holders.
     */
    public static final int TYPE_SECTION = 1;


    //
    // Resource.
    private Context mContext;
    /**
     * Holds the thumbnail task started for each holder. An entry is added at bind time and removed
     * when the task finishes or the holder is recycled, which is where a still-running task gets
     * cancelled.
     */
    private HashMap <ViewHolder, AsyncTask> mTaskMap = new HashMap();
    /**
     * Indices into this list are the adapter positions used by every callback and by
     * positionToTypePosition.
     */
    private List <Item> mItems  = new ArrayList();


    // On item click listener.
    public interface OnItemClickListener{
        void onItemClick (View view, int type, String cardID, String notifyID);
        /**
         * typePosition is the index of the row among rows of the same view type, as computed by
         * positionToTypePosition.
         */
        boolean onItemLongClick (View view, int type, final int position, int typePosition);
    }
    private OnItemClickListener mOnItemClickListener;






    /**
     * The item list is built immediately. The context is later cast to NotifyActivity during
     * binding and clicks, so it has to be that activity.
     */
    public NotifyAdapter (Context activity, final ArrayList <NotifyModel> list) {
        mContext = activity;
        putItems(list);
    }


    /**
     * The list is cleared first, so a null list leaves the adapter empty. Models whose mNotifyType
     * is outside 0 to 3 are dropped. Callers must call notifyDataSetChanged afterwards for the
     * view to update.
     */
    public void putItems(final ArrayList <NotifyModel> list) {
        mItems.clear();

        if (list == null) {
            return;
        }



        //
        // First, split the list.
        //
        ArrayList <NotifyModel> notifyListBackup      = new ArrayList();
        ArrayList <NotifyModel> notifyListBirthday    = new ArrayList();
        ArrayList <NotifyModel> notifyListAnniversary = new ArrayList();
        ArrayList <NotifyModel> notifyListContact     = new ArrayList();

        // Splitting into per-type lists lets each group be emitted under its own header, in a
        // fixed group order that ignores the input order.
        for (NotifyModel model : list) {
            if (model.mNotifyType == 0) {
                notifyListBackup.add(model);
            } else if (model.mNotifyType == 1) {
                notifyListBirthday.add(model);
            } else if (model.mNotifyType == 2) {
                notifyListAnniversary.add(model);
            } else if (model.mNotifyType == 3) {
                notifyListContact.add(model);
            }
        }



        //
        // Second, combine the list by type.
        //
        List <Item> tempItems = new ArrayList();

        // Backup.
        if (notifyListBackup.size() > 0) {
            // Section.
            final String text = mContext.getResources().getString(R.string.Com_notify_backup_title);
            final int    type = 0;
            // Backup entries keep their input order without sorting, and each one shows the same
            // last-backup text from preferences.
            tempItems.add(new SectionItem(text, type));

            // Entries.
            for (NotifyModel model : notifyListBackup) {
                // Primary text.
                String primaryText   = "";


                primaryText = mContext.getResources().getString(R.string.Com_LastBackupTime) + " : ";

                // The stored time is parsed as a UTC ISO string and shown in the device time zone
                // as yyyy/MM/dd HH:mm:ss. A missing or unparsable value shows the no-backup tip
                // instead, so the line reads label, " : ", then either the time or the tip.
                String lastBackupTime = AppPreferenceManager.getInstance().getLastBackupTime(mContext);
                if (StringUtil.isValid(lastBackupTime)) {
                    try {
                        lastBackupTime = DateTimeUtil.changeDateFormat(lastBackupTime,
                                "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"),
                                "yyyy'/'MM'/'dd' 'HH':'mm':'ss", TimeZone.getDefault());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        lastBackupTime = mContext.getResources().getString(R.string.Tip_NoLastBackupTime);
                    }
                } else {
                    lastBackupTime = mContext.getResources().getString(R.string.Tip_NoLastBackupTime);
                }

                primaryText = primaryText + lastBackupTime;

                // Secondary text.
                String secondaryText = mContext.getResources().getString(R.string.Com_notify_backup_content);

                // Tertiary text.
                String tertiaryText  = "";



                tempItems.add(new EntryItem(model.mNotifyID, model.mNotifyCardID, primaryText,
                        secondaryText, tertiaryText, model.mNotifyType, model.mCreateDate));
            }
        }

        // Birthday.
        if (notifyListBirthday.size() > 0) {
            // Sort.
            Collections.sort(notifyListBirthday, new CreateDateComparator());

            // Section.
            final String text = mContext.getResources().getString(R.string.Com_notify_birthday);
            final int    type = 1;
            tempItems.add(new SectionItem(text, type));

            // Entries.
            for (NotifyModel model : notifyListBirthday) {
                // Birthday rows read mCardModel, so each birthday model must carry one. The third
                // line is the section label, " : ", then mNotifyValue converted for display.
                String primaryText   = model.mCardModel.mDisplayName;
                String secondaryText = model.mCardModel.mDisplayCompany;
                String tertiaryText  = mContext.getResources().getString(R.string.Com_notify_birthday) + " : ";
                tertiaryText         = tertiaryText + DateTimeUtil.convertViewerDateToString(model.mNotifyValue);

                tempItems.add(new EntryItem(model.mNotifyID, model.mNotifyCardID, primaryText,
                        secondaryText, tertiaryText, model.mNotifyType, model.mCreateDate));
            }
        }

        // Anniversary.
        if (notifyListAnniversary.size() > 0) {
            // Sort.
            Collections.sort(notifyListAnniversary, new CreateDateComparator());


            // Section.
            final String text = mContext.getResources().getString(R.string.Com_notify_anniversary);
            final int    type = 2;
            tempItems.add(new SectionItem(text, type));

            // Entries.
            for (NotifyModel model : notifyListAnniversary) {
                // Anniversary rows are built the same way as birthdays, with the anniversary label
                // in the third line.
                String primaryText   = model.mCardModel.mDisplayName;
                String secondaryText = model.mCardModel.mDisplayCompany;
                String tertiaryText  = mContext.getResources().getString(R.string.Com_notify_anniversary) + " : ";
                tertiaryText         = tertiaryText + DateTimeUtil.convertViewerDateToString(model.mNotifyValue);

                tempItems.add(new EntryItem(model.mNotifyID, model.mNotifyCardID, primaryText,
                        secondaryText, tertiaryText, model.mNotifyType, model.mCreateDate));
            }
        }

        // New contact.
        if (notifyListContact.size() > 0) {
            // Sort.
            Collections.sort(notifyListContact, new CreateDateComparator());


            // Section.
            final String text = mContext.getResources().getString(R.string.Com_notify_contact_title);
            final int    type = 3;
            tempItems.add(new SectionItem(text, type));

            // Entries.
            for (NotifyModel model : notifyListContact) {
                String primaryText   = model.mCardModel.mDisplayName;
                String secondaryText = model.mCardModel.mDisplayCompany;
                String tertiaryText  = "";

                // Get created date from card model.
                String createdTime = "";
                if (model.mCardModel.mCreatedTime != null) {
                    /* Pick the pattern whose length without its four quote characters matches the stored time. */
                    String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                    // The base pattern is 24 characters and 20 without its quote characters; the
                    // millisecond pattern is 28 and 24 without them. A 24-character stored time
                    // therefore selects the millisecond pattern, and any other length uses the
                    // base pattern.
                    if (model.mCardModel.mCreatedTime.length() != ("yyyy-MM-dd'T'HH:mm:ss'Z'").length() - 4) {
                        if (model.mCardModel.mCreatedTime.length() != ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").length() - 4) {
                            format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
                        } else {
                            format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                        }
                    }

                    // If parsing fails, createdTime stays empty, so the row shows only the
                    // created-time label and " : ".
                    try {
                        String viewerDateTime = DateTimeUtil.changeDateFormat(model.mCardModel.mCreatedTime,
                                format, TimeZone.getTimeZone("UTC"),
                                "yyyy'/'MM'/'dd", TimeZone.getDefault());
                        createdTime           = viewerDateTime;
                    } catch (ParseException parseException) {
                        parseException.printStackTrace();
                    }
                }
                tertiaryText = tertiaryText + mContext.getResources().getString(R.string.Com_CreatedTime) + " : ";
                tertiaryText = tertiaryText + createdTime;

                tempItems.add(new EntryItem(model.mNotifyID, model.mNotifyCardID, primaryText,
                        secondaryText, tertiaryText, model.mNotifyType, model.mCreateDate));
            }
        }



        //
        // Third, add the combined list to actual list.
        //
        mItems.clear();
        // Rows are built in tempItems and copied into mItems at the end, after mItems is cleared
        // again.
        for (Item item : tempItems) {
            mItems.add(item);
        }

    }


    @Override
    public int getItemViewType (int position) {
        int    viewType = mItems.get(position).mViewType;
        return viewType;
    }

    @Override
    public NotifyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //
        // Context.
        Context   mContext     = parent.getContext();
        LayoutInflater inflator = LayoutInflater.from(mContext);


        //
        // View.
        View view = null;
        // The view type decides the layout: entry rows use item_notify_entry and section headers
        // use item_notify_section.
        switch (viewType) {
            case TYPE_ENTRY:
                view = inflator.inflate(R.layout.item_notify_entry, parent, false);
                break;
            case TYPE_SECTION:
                view = inflator.inflate(R.layout.item_notify_section, parent, false);
                break;
        }



        //
        // View holder.
        ViewHolder viewHolder = new ViewHolder(view);



        //
        // Return.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder (final NotifyAdapter.ViewHolder holder, final int position) {
        // Computed once per bind by scanning from the start of the list, and captured by the
        // long-click handler below.
        final int typePosition = positionToTypePosition(position);

        //
        // Container.
        //
        holder.mContainer.setOnClickListener (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only entry rows report clicks, and they report the view type rather than the
                    // notification group; taps on section headers are ignored.
                    if (mOnItemClickListener != null) {
                        if (mItems.get(position) instanceof EntryItem) {
                            EntryItem entryItem = (EntryItem) mItems.get(position);
                            mOnItemClickListener.onItemClick(v, entryItem.mViewType, entryItem.mCardID, entryItem.mNotifyID);
                        }
                    }
                }
            }
        );


        holder.mContainer.setOnLongClickListener (
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Without a listener the long press returns false, so the system does not
                    // treat it as consumed.
                    boolean isBeenHandled = false;

                    if (mOnItemClickListener == null) {
                        return isBeenHandled;
                    }

                    isBeenHandled = mOnItemClickListener.onItemLongClick(view, mItems.get(position).mViewType,
                            position, typePosition);
                    return isBeenHandled;
                }
            }
        );



        //
        // Data.
        //
        int viewType = mItems.get(position).mViewType;
        switch (viewType) {
            case TYPE_SECTION:
                SectionItem sectionItem = (SectionItem) mItems.get(position);

                // Text.
                holder.mTextViewText.setText(sectionItem.mText);

                // Close.
                if (sectionItem.mType == 0) {
                    // Backup sections cannot be dismissed. The button is made INVISIBLE rather
                    // than GONE, so it still takes up its space in the header.
                    holder.mTextViewClose.setVisibility(View.INVISIBLE);
                } else {
                    holder.mTextViewClose.setVisibility(View.VISIBLE);
                }

                holder.mTextViewClose.setId(position);
                holder.mTextViewClose.setOnClickListener (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each handler uses the position captured at bind time. After the list
                            // changes, notifyDataSetChanged rebinds every row, which replaces
                            // these handlers with ones holding current positions.
                            SectionItem sectionItem = (SectionItem) mItems.get(position);

                            if (sectionItem.mType == 1) {
                                Notify.deleteNotifyByType(1);
                            } else if (sectionItem.mType == 2) {
                                Notify.deleteNotifyByType(2);
                            } else if (sectionItem.mType == 3) {
                                Notify.deleteNotifyByType(3);
                            }

                            // When no notifications remain, the activity finishes and the adapter
                            // is not refreshed. Otherwise the static NotifyActivity.mNotifyList is
                            // reloaded, so the activity and the adapter see the same list.
                            int count = Notify.queryNotifyCount();
                            if (count <= 0) {
                                ((NotifyActivity) mContext).finish();
                                return;
                            }

                            // Fresh notify activity.
                            NotifyActivity.mNotifyList = Notify.queryNotify(mContext);
                            putItems(NotifyActivity.mNotifyList);
                            notifyDataSetChanged();
                        }

                    }
                );
                break;
            case TYPE_ENTRY:
                EntryItem entryItem = (EntryItem) mItems.get(position);

                // Background.
                int background = 0;
                // The selected highlight applies only when the activity reports a card viewer
                // layout and this row's notification ID matches mSelectedNotifyID; in every other
                // case the background is white.
                if (((NotifyActivity) mContext).mIsCardViewerLayoutExist) {
                    if (((NotifyActivity) mContext).mSelectedNotifyID.equals(entryItem.mNotifyID)) {
                        background = mContext.getResources().getColor(R.color.background_ListView_Item_Selected);
                    } else {
                        background = mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white);
                    }
                } else {
                    background = mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white);
                }
                holder.mContainer.setBackgroundColor(background);


                // Primary text.
                String primaryText = entryItem.mPrimaryText;
                // An empty or invalid name falls back to the Com_NoName string.
                if (StringUtil.isValid(primaryText)) {
                    holder.mTextViewPrimaryText.setText(primaryText);
                } else {
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }

                // Secondary text.
                holder.mTextViewSecondaryText.setText(entryItem.mSecondaryText);

                // Tertiary text.
                holder.mTextViewTertiaryText.setText(entryItem.mTertiaryText);



                // Font and color style.
                String currentDate   = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));

                String notifyDate   = "";
                try {
                    // mCreateDate is reduced to yyyy-MM-dd. If parsing fails, notifyDate stays
                    // empty, and an empty string sorts before any date, so the row is styled red.
                    notifyDate = DateTimeUtil.changeDateFormat(entryItem.mCreateDate,
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                boolean isBefore = true;
                // Both strings are zero-padded yyyy-MM-dd, so comparing them as strings orders
                // them by date. For example, a notification from the previous day sorts before
                // today's date and is drawn red, while one from today is not.
                if (notifyDate.compareToIgnoreCase(currentDate) < 0) {
                    isBefore = true;
                } else {
                    isBefore = false;
                }


                if (isBefore) {
                    // Primary text.
                    holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                    holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                    holder.mTextViewPrimaryText.setTextColor(mContext.getResources().getColor(R.color.red));

                    // Secondary text.
                    holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                    holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                    holder.mTextViewSecondaryText.setTextColor(mContext.getResources().getColor(R.color.red));

                    // Tertiary text.
                    holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                    holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
                    holder.mTextViewTertiaryText.setTextColor(mContext.getResources().getColor(R.color.red));
                } else {
                    // The non-red branch restores the colours captured in the ViewHolder, so a
                    // recycled row that was drawn red shows normally.
                    holder.mTextViewPrimaryText.setTextColor(holder.mDefaultPrimaryColors);
                    holder.mTextViewSecondaryText.setTextColor(holder.mDefaultSecondaryColors);
                    holder.mTextViewTertiaryText.setTextColor(holder.mDefaultTertiaryColors);
                }




                // Backup entries (group 0) have no card, so their profile area is hidden.
                if (entryItem.mType == 0) {
                    // Profile.
                    holder.mImageViewProfile.setVisibility(View.GONE);
                    holder.mFrameLayoutProfile.setVisibility(View.GONE);
                } else {
                    holder.mImageViewProfile.setVisibility(View.VISIBLE);
                    holder.mFrameLayoutProfile.setVisibility(View.VISIBLE);

                    // The thumbnail is loaded synchronously here so the row has an image or the
                    // placeholder right away; a null result, including after an OutOfMemoryError,
                    // shows bg_no_card.
                    Bitmap bitmap = loadBitmap(position);
                    if (bitmap == null) {
                        holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                    } else {
                        holder.mImageViewProfile.setImageBitmap(bitmap);
                    }
                }


                // A task is started for every entry row, whatever its group, and registered under
                // this holder so that onViewRecycled can cancel it. SERIAL_EXECUTOR runs the
                // thumbnail loads one at a time.
                LoadImageTask task = new LoadImageTask(holder, position);
                mTaskMap.put(holder, task);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);



                // Delete.
                holder.mImageViewActionButton.setId(position);
                holder.mTextViewSecondaryText.setSingleLine();

                ImageView icon = (ImageView) holder.mImageViewActionButton.findViewById(R.id.imageView_ActionIcon);
                icon.setBackgroundResource(R.drawable.selector_list_entry_remove);
                holder.mImageViewActionButton.setOnClickListener (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting one notification then follows the same path as closing a
                            // section: finish the activity when the count reaches zero, otherwise
                            // re-query and rebuild.
                            Notify.deleteNotifyByNotifyID(((EntryItem) mItems.get(position)).mNotifyID);



                            int count = Notify.queryNotifyCount();
                            if (count <= 0) {
                                ((NotifyActivity) mContext).finish();
                                return;
                            }

                            NotifyActivity.mNotifyList = Notify.queryNotify(mContext);
                            putItems(NotifyActivity.mNotifyList);
                            notifyDataSetChanged();
                        }

                    }
                );
                break;
        }//end of switch.
    }


    @Override
    public int getItemCount() { 
        return (mItems.size());
    }






    public void setOnItemClickListener (OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }


    /**
     * The count starts at -1 and adds one for each row up to and including position that has the
     * same view type. For example, with section, entry, entry, section, entry, position 4 gives 2
     * and position 3 gives 1.
     */
    public int positionToTypePosition (final int position) {
        int viewType = mItems.get(position).mViewType;

        int typePosition = -1;
        for (int index = 0; index <= position; index ++) {
            if (viewType == mItems.get(index).mViewType) {
                typePosition += 1;
            }
        }

        return typePosition;
    }








    @Override
    public void onViewRecycled (ViewHolder holder) {
        super.onViewRecycled(holder);


        //
        // Clear image view's memory.
        //
        AsyncTask task = mTaskMap.get(holder);
        // Cancelling an unfinished task stops onPostExecute from running, so a recycled holder
        // does not receive an image meant for its previous row.
        if (task != null) {
            task.cancel(true);
        }
        mTaskMap.remove(holder);

        // The ImageView is emptied so the recycled holder drops its reference to the old bitmap.
        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);
        }
    }



    /**
     * Catching OutOfMemoryError turns a failed load into null, and the caller shows the
     * placeholder in that case.
     */
    private Bitmap loadBitmap (int position) {
        try {
            final String cardID = ((EntryItem) mItems.get(position)).mCardID;

            Bitmap bitmap = ImageManager.loadThumbnailForLayout(mContext, cardID);
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The card ID is read from mItems when the task is created, so a later rebuild of mItems does
     * not change which thumbnail this task loads.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private ViewHolder mViewHolder;
        private int        mPosition;
        private String     mCardID;

        public LoadImageTask (ViewHolder viewHolder, int position) {
            mViewHolder = viewHolder;
            mPosition   = position;
            mCardID     = ((EntryItem) mItems.get(position)).mCardID;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Bitmap bitmap = ImageManager.loadThumbnailForLayout(mContext, mCardID);
                return bitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves whatever image the synchronous bind step already set, and the
            // map entry is removed in either case.
            if (bitmap != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(bitmap);
            }

            mTaskMap.remove(mViewHolder);
        }
    }


}//end of class.
