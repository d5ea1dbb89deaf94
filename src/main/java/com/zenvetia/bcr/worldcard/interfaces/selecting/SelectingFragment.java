/*
 * Shows a multi-select screen for a card list and turns the checked cards into bulk actions:
 * email, SMS, category assignment, sharing, export and deletion. The cards and their checked flags
 * live in the host SelectingActivity and are read by index in parallel, so both lists must have
 * the same length and order. The select-all icon and the title mirror the checked list through
 * setCheckAllButton and setTitle. Email, SMS and delete work runs in AsyncTasks on the thread
 * pool, each behind a spinner that onPostExecute dismisses only while isFragmentAlive holds. On
 * first open, tip windows point at the five toolbar buttons while orientation stays locked.
 */
package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;

/**
 * The host activity must be a SelectingActivity, because nearly every handler casts mActivity to
 * it to reach mCheckedList, mCardAdapter and mIsEdited; any other host throws ClassCastException
 * on first use.
 */
public class SelectingFragment extends Fragment {
    private RecyclerView mRecyclerViewCardList;
    private TextView mTextViewTitle;
    private ImageView mImageViewSelectAll;
    private TextView mButtonExport;
    private TextView mButtonDelete;
    private FrameLayout mButtonOther;
    /**
     * Dropdown that holds the Export and Delete entries. It is built once in onCreateView and
     * shown above the "other" button.
     */
    private PopupWindow mPopupWindow;

    /**
     * Host activity captured in onAttach and used as the Context for dialogs, toasts and intents,
     * including from the background tasks.
     */
    private Activity mActivity;
    /**
     * Popup size in pixels, read from dimension resources. It is also used to offset the popup so
     * it sits above and right-aligned to its anchor.
     */
    private int mPopupWindowWidth;
    private int mPopupWindowHeight;

    /**
     * Set when an email or SMS task starts and cleared in that task's onPostExecute, so repeated
     * taps cannot start a second parser task while one is running.
     */
    private boolean mIsRunning = false;

    /**
     * True when the select-all icon offers "check all". A tap then sets every flag to this value
     * before the icon flips.
     */
    private boolean mIsCheckAllState;

    /*------------------------------------------------
	-------------- Override Actions  -----------------
	------------------------------------------------*/

    /**
     * Get newInstance of the fragment
     * @return The newInstance
     */
    public synchronized static SelectingFragment newInstance() {
        // Builds the fragment with no arguments; all its state comes from the host activity.
        SelectingFragment fragment = new SelectingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept so that click handlers and tasks can reach the host without calling getActivity().
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = layoutInflater.inflate(
                R.layout.fragment_selecting, container, false);

        // Final copy so the anonymous "other" button listener can capture the inflater when it has
        // to rebuild the popup.
        final LayoutInflater inflater = layoutInflater;

        FrameLayout backButton = (FrameLayout) view
                .findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // mIsEdited is set by the delete flow, so the caller gets RESULT_OK only when
                // cards may have changed and RESULT_CANCELED otherwise.
                if (((SelectingActivity) mActivity).mIsEdited)
                    mActivity.setResult(Activity.RESULT_OK);
                else
                    mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });

        mTextViewTitle = (TextView) view.findViewById(R.id.textView_Title);
        mImageViewSelectAll = (ImageView) view
                .findViewById(R.id.imageView_SelectAllButton);
        // Starts in the "check all" state; onActivityCreated later corrects it from the real
        // checked flags.
        setCheckAllButton(true);

        FrameLayout selectAllButton = (FrameLayout) view
                .findViewById(R.id.frameLayout_SelectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With no cards there is nothing to toggle, and the icon and title stay as they
                // are.
                if (((SelectingActivity) mActivity).mCheckedList == null
                        || ((SelectingActivity) mActivity).mCheckedList.size() <= 0)
                    return;

                for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList
                        .size(); i++) {
                    ((SelectingActivity) mActivity).mCheckedList.set(i,
                            mIsCheckAllState); // isSelectedAll
                }
                ((SelectingActivity) mActivity).mCardAdapter
                        .notifyDataSetChanged();
                // Flipping here makes the next tap do the opposite. Trace: state true, so all
                // flags are set true, the state becomes false, n = size and the title shows the
                // count. On the next tap all flags are set false, the state becomes true, n = 0
                // and the title hides.
                setCheckAllButton(!mIsCheckAllState);
                int n = 0;
                if (!mIsCheckAllState) {
                    n = ((SelectingActivity) mActivity).mCheckedList.size();
                }
                setTitle(n);
            }
        });

        FrameLayout sendEmail = (FrameLayout) view
                .findViewById(R.id.frameLayout_EmailButton);
        sendEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Does nothing when no card is checked (a toast is shown instead) or when a parser
                // task is already running.
                if (!checkIsSelectedOrShowToast() || mIsRunning) {
                    return;
                }
                mIsRunning = true;

                // Runs on the thread pool executor rather than the default serial executor, so it
                // does not wait behind other AsyncTasks.
                new EmailParserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        FrameLayout sendSMS = (FrameLayout) view
                .findViewById(R.id.frameLayout_SMSButton);
        sendSMS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same guard as the email button; mIsRunning is shared, so an email task also
                // blocks SMS and the reverse.
                if (!checkIsSelectedOrShowToast() || mIsRunning) {
                    return;
                }
                mIsRunning = true;

                new SMSParserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        FrameLayout category = (FrameLayout) view
                .findViewById(R.id.frameLayout_CategoryButton);
        category.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Collects the checked CardModel objects in list order by pairing each index of
                // mCheckedList with the same index of mSelectingCardList.
                if (checkIsSelectedOrShowToast()) {
                    ArrayList<CardModel> cardIntents = new ArrayList<CardModel>();
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList
                            .size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList
                                .get(i) == true)
                            cardIntents
                                    .add(SelectingActivity.mSelectingCardList
                                            .get(i));
                    }

                    if (cardIntents.size() > 0) {
                        // The picker reads its cards from a static field instead of the intent, so
                        // a shallow clone of the selection is stored there before launch. Mode 1
                        // and an empty category id list go as extras, and 9022 is the request code
                        // the host sees in its result.
                        CategoryPickerActivity.mCardList = (ArrayList<CardModel>) cardIntents
                                .clone();
                        Intent intent = new Intent(mActivity, CategoryPickerActivity.class);
                        intent.putExtra("mode", 1);
                        intent.putExtra("category_id_list", new ArrayList<Integer>());
                        mActivity.startActivityForResult(intent, 9022);
                    }
                }
            }
        });

        FrameLayout share = (FrameLayout) view
                .findViewById(R.id.frameLayout_ShareButton);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (checkIsSelectedOrShowToast()) {
                    ArrayList<CardModel> cardIdIntents = new ArrayList<CardModel>();
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList
                            .size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList
                                .get(i) == true)
                            cardIdIntents
                                    .add(SelectingActivity.mSelectingCardList
                                            .get(i));
                    }

                    if (cardIdIntents.size() > 0) {
                        // Sharing is capped at 50 cards. Only card ids go into the intent, and
                        // ShareActivity.REQUEST_CODE_SHARE routes the result back to the host.
                        if (cardIdIntents.size() <= 50) {
                            // If selections quantity <= 50, share selections.
                            Intent i = new Intent(mActivity, ShareActivity.class);
                            ArrayList<String> idList = new ArrayList<String>();
                            for (CardModel card : cardIdIntents) {
                                idList.add(card.mID);
                            }
                            i.putStringArrayListExtra("card_id_list", idList);
                            mActivity.startActivityForResult(i, ShareActivity.REQUEST_CODE_SHARE);
                        } else {
                            // Selections above the cap are refused with a toast that has 50
                            // formatted into it; for example, 51 checked cards share nothing.
                            String s = String.format(getResources()
                                            .getString(
                                                    R.string.Prot_sentence_OutOfSharingSelections),
                                    50);
                            Toast.makeText(mActivity, s,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // getDimension returns a float in pixels, which is truncated to int for the PopupWindow
        // size.
        mPopupWindowWidth = (int) getResources().getDimension(
                R.dimen.pop_add_width);
        mPopupWindowHeight = (int) getResources().getDimension(
                R.dimen.pop_add_height);

        /* 建立 PopupWindow 物件 */
        View popupView = inflater.inflate(
                R.layout.popupwindow_bottomlist_selector, null);
        mPopupWindow = new PopupWindow(popupView, mPopupWindowWidth,
                mPopupWindowHeight);
        // Focusable, with a transparent background and outside-touchable set, so a touch outside
        // the popup or the back key dismisses it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);

        mButtonExport = (TextView) popupView
                .findViewById(R.id.textView_Export);
        mButtonExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The selection check also shows the "nothing selected" toast; the log lines trace
                // each stage of the export.
                boolean isSelected = checkIsSelectedOrShowToast();
                Log.i("SelectingDebug", "checkIsSelectedOrShowToast()=" + isSelected);
                if (isSelected) {
                    ArrayList<String> cardIDsExport = new ArrayList<String>();
                    Log.i("SelectingDebug", "mCheckedList.size()=" + ((SelectingActivity) mActivity).mCheckedList.size());
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList.get(i) == true) {
                            cardIDsExport.add(SelectingActivity.mSelectingCardList.get(i).mID);
                        }
                    }
                    Log.i("SelectingDebug", "cardIDsExport.size()=" + cardIDsExport.size());
                    if (cardIDsExport.size() > 0) {
                        Intent i = new Intent(mActivity, ExportActivity.class);
                        i.putStringArrayListExtra("card_id_list", cardIDsExport);
                        // Export starts with startActivity, not for a result, so this screen gets
                        // no callback when it ends.
                        mActivity.startActivity(i);
                    }
                }

                // The popup is dismissed whether or not an export started. The liveness check and
                // the swallowed exception keep dismiss from failing once the activity is going
                // away.
                try {
                    if (mPopupWindow != null && mPopupWindow.isShowing() && isFragmentAlive())
                        mPopupWindow.dismiss();
                } catch (Exception e) {
                }
            }
        });
        mButtonDelete = (TextView) popupView
                .findViewById(R.id.textView_Delete);
        mButtonDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (checkIsSelectedOrShowToast()) {
                    // Indexes are added in ascending order; DeletingTask relies on that order when
                    // it removes from the end.
                    final ArrayList<Integer> indexOfDeleteCards = new ArrayList<Integer>();
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList
                            .size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList
                                .get(i) == true)
                            indexOfDeleteCards.add(i);
                    }

                    if (indexOfDeleteCards.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(R.string.Tip_AskDeleteCardOrNot);
                        builder.setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting the saved position makes the next onActivityCreated
                                // scroll to the top. mIsEdited makes the back button report
                                // RESULT_OK.
                                SelectingActivity.mPosition = -1;
                                ((SelectingActivity) mActivity).mIsEdited = true;

                                // The dialog only starts the task; the selected indexes are passed
                                // as task parameters, so the task works on the selection as it was
                                // when the user confirmed.
                                new DeletingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, indexOfDeleteCards.toArray(new Integer[indexOfDeleteCards.size()]));
                            }
                        });
                        builder.setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        // The delete confirmation needs an explicit confirm; Cancel does nothing,
                        // and the popup below is dismissed on either path.
                        builder.show();
                    }
                }

                try {
                    if (mPopupWindow != null && mPopupWindow.isShowing() && isFragmentAlive())
                        mPopupWindow.dismiss();
                } catch (Exception e) {
                }
            }
        });

        mButtonOther = (FrameLayout) view
                .findViewById(R.id.frameLayout_OtherButton);
        mButtonOther.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Rebuilds the popup only if it is null; normally the one created in onCreateView
                // is reused.
                if (mPopupWindow == null) {
                    /* 建立 PopupWindow 物件 */
                    View popupView = inflater.inflate(
                            R.layout.popupwindow_bottomlist_selector, null);
                    mPopupWindow = new PopupWindow(popupView,
                            mPopupWindowWidth, mPopupWindowHeight);
                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));
                    mPopupWindow.setOutsideTouchable(true);
                }

                /* 指定這個 PopupWindow 要根據哪個物件來顯示位置 */
                if (mPopupWindow != null) {
                    // showAsDropDown places the popup's top-left at the anchor's bottom-left, so
                    // these offsets move it up and left. For example, with a 200 px popup and a 60
                    // px button, xoff is -140 and the right edges line up. yoff moves it up by the
                    // button's height plus its own, so it ends just above the button.
                    mPopupWindow.showAsDropDown(mButtonOther, -mPopupWindowWidth + mButtonOther.getWidth(),
                            -(mButtonOther.getHeight() + mPopupWindowHeight));
                }
            }
        });


        // LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);

        // RecyclerView
        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);

        // The adapter is attached later in onActivityCreated, after the host's adapter and lists
        // are in place.
        mRecyclerViewCardList.setLayoutManager(layoutManager);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The preference is cleared before the tips show, so the walkthrough appears only on the
        // first open of this screen.
        if (AppPreferenceManager.getInstance().getIsFirstOpenSelecting(mActivity)) {
            AppPreferenceManager.getInstance().setIsFirstOpenSelecting(mActivity, false);

            // Posted with a 50 ms delay instead of run at once. isAdded is checked inside because
            // the fragment may have been removed before the runnable fires.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // Orientation stays locked while the tips play and is freed only when the
                        // manager's handler receives the click_tips message.
                        lockOrientation();

                        final TipsManager tipsManager = new TipsManager(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == R.id.click_tips) {
                                    unlockOrientation();
                                }
                                super.handleMessage(msg);
                            }
                        });
                        // titles, descs and ids are parallel arrays: entry i of each describes the
                        // same button, and the loop runs to ids.length, so all three need the same
                        // length.
                        final String titles[] = {
                                getString(R.string.Tip_title_selecting_send_email),
                                getString(R.string.Tip_title_selecting_send_sms),
                                getString(R.string.Tip_title_selecting_category),
                                getString(R.string.Tip_title_selecting_share),
                                getString(R.string.Tip_title_selecting_more),
                        };
                        final String descs[] = {
                                getString(R.string.Tip_content_selecting_send_email),
                                getString(R.string.Tip_content_selecting_send_sms),
                                getString(R.string.Tip_content_selecting_category),
                                getString(R.string.Tip_content_selecting_share),
                                getString(R.string.Tip_content_selecting_more),
                        };
                        final int ids[] = {
                                R.id.frameLayout_EmailButton,
                                R.id.frameLayout_SMSButton,
                                R.id.frameLayout_CategoryButton,
                                R.id.frameLayout_ShareButton,
                                R.id.frameLayout_OtherButton,
                        };
                        for (int i = 0, length = ids.length; i < length; i++) {
                            TipsWindow tw = new TipsWindow(mActivity);
                            tw.setTitle(titles[i]);
                            tw.setDescription(descs[i]);
                            tw.setMainTarget(new ViewTarget(ids[i], mActivity));
                            tw.setMainTargetVisible(true);
                            tw.setButtonDismiss(true);
                            // Each tip highlights its target button with a circular focus region
                            // and can be dismissed with a button; the manager plays the tips in
                            // the order they were added.
                            tw.setDrawType(FocusRegionType.CIRCLE);
                            tipsManager.add(tw);
                        }
                        tipsManager.play();
                    }
                }
            }, 50);
        }

        // A saved position of -1 means no position is kept (as after a delete), so the list starts
        // from the top.
        if (SelectingActivity.mPosition == -1)
            mRecyclerViewCardList.scrollToPosition(0);
        else
            mRecyclerViewCardList.scrollToPosition(SelectingActivity.mPosition);
        mRecyclerViewCardList.setAdapter(((SelectingActivity) mActivity).mCardAdapter);

        int selectedNumber = 0;
        for (boolean isChecked : ((SelectingActivity) mActivity).mCheckedList) {
            if (isChecked == true)
                selectedNumber++;
        }
        // The icon offers "check all" unless every flag is already checked. For example, 3 of 5
        // checked gives the "check all" state, 5 of 5 gives "uncheck all", and an empty list (0 ==
        // 0) also gives "uncheck all".
        setCheckAllButton(!(selectedNumber == ((SelectingActivity) mActivity).mCheckedList
                .size()));
        setTitle(selectedNumber);
    }

    public void setCheckAllButton(boolean isCheckAllState) {
        // Does nothing before onCreateView has found the icon, and then mIsCheckAllState also
        // stays unchanged.
        if (mImageViewSelectAll != null) {
            mIsCheckAllState = isCheckAllState;
            if (isCheckAllState)
                mImageViewSelectAll
                        .setBackgroundResource(R.drawable.selector_toolbar_button_checkall);
            else
                mImageViewSelectAll
                        .setBackgroundResource(R.drawable.selector_toolbar_button_uncheckall);
        }
    }

    /**
     * Shows the formatted selection count when it is above zero and hides the title at zero.
     * Before the view exists it does nothing.
     */
    public void setTitle(int selectedNumber) {
        if (mTextViewTitle != null) {
            if (selectedNumber > 0) {
                mTextViewTitle.setVisibility(View.VISIBLE);
                String s = String
                        .format(mActivity
                                        .getString(R.string.Tip_NumberOfSelection),
                                selectedNumber);
                mTextViewTitle.setText(s);
            } else
                mTextViewTitle.setVisibility(View.GONE);
        }
    }

    boolean checkIsSelectedOrShowToast() {
        // Stops at the first checked flag. A null list or a list with no checked flags counts as
        // nothing selected and shows a long toast.
        boolean isSelected = false;
        if (((SelectingActivity) mActivity).mCheckedList != null) {
            for (Boolean isChecked : ((SelectingActivity) mActivity).mCheckedList) {
                if (isChecked) {
                    isSelected = true;
                    break;
                }
            }
        }

        if (!isSelected)
            Toast.makeText(mActivity, R.string.Tip_NoSelectedItem,
                    Toast.LENGTH_LONG).show();

        return isSelected;
    }

    /**
     * Builds an SMS intent from the checked cards in the background and opens a chooser with it. A
     * card counts toward the limit whether or not it yields a value.
     */
    private class SMSParserTask extends AsyncTask<Void, Void, Intent> {
        private int mNumber = 0;
        private ArrayList<String> mSmsList = new ArrayList<String>();
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled by back or an outside touch, and it keeps the screen
            // on until onPostExecute removes it.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                String msg = mActivity.getResources().getString(
                        R.string.Tip_PleaseWait);
                mProgressDialog.setMessage(msg);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... params) {
            mNumber = 0;
            mSmsList.clear();
            // Iterates over the card list but reads mCheckedList at the same index, so the two
            // must match in length. The query passes these numeric arguments through as they
            // stand, and only values that StringUtil.isValid accepts are kept.
            for (int i = 0; i < SelectingActivity.mSelectingCardList.size(); i++) {
                if (((SelectingActivity) mActivity).mCheckedList
                        .get(i) == true) {
                    mNumber++;
                    String sms = Card.queryActionFieldValuesByPriority(getActivity(), SelectingActivity.mSelectingCardList.get(i).mID,
                            2, 603, 605, 601, 602, 604, 611);
                    if (StringUtil.isValid(sms))
                        mSmsList.add(sms);
                }
                // Stops once the count passes 100; for example, 150 checked cards stop at the
                // 101st, and no intent is built.
                if (mNumber > 100)
                    break;
            }

            // Returns null both when the limit was exceeded and when no card gave a value.
            // onPostExecute tells these apart by mNumber.
            if ((mNumber <= 100) && (mSmsList.size() > 0)) {
                Intent intent = ActionManager.getActionIntentSMS(mSmsList);
                return intent;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            try {
                // The dialog reference is cleared in finally even if dismiss throws, so a later
                // run would build a fresh dialog.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            // Up to 100 cards, a null intent means no card gave a value, so the "no phone" toast
            // shows. Above 100, the limit toast shows with 100 formatted in.
            if (mNumber <= 100) {
                if (intent != null)
                    mActivity.startActivity(Intent.createChooser(intent, null));
                else {
                    Toast.makeText(mActivity, R.string.Tip_NoPhone,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        String.format(
                                getResources().getString(
                                        R.string.Prot_sentence_OutOfSMSSelections),
                                100), Toast.LENGTH_SHORT).show();
            }
            // Cleared only here, so the email and SMS buttons stay blocked until this task's
            // result has been handled.
            mIsRunning = false;
            super.onPostExecute(intent);
        }
    }

    /**
     * Same flow as SMSParserTask, but builds an email intent from the field values returned for
     * each checked card.
     */
    private class EmailParserTask extends AsyncTask<Void, Void, Intent> {
        private int mNumber = 0;
        private ArrayList<String> mEmailList = new ArrayList<String>();
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                String msg = mActivity.getResources().getString(
                        R.string.Tip_PleaseWait);
                mProgressDialog.setMessage(msg);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... params) {
            mNumber = 0;
            mEmailList.clear();
            for (int i = 0; i < SelectingActivity.mSelectingCardList.size(); i++) {
                if (((SelectingActivity) mActivity).mCheckedList
                        .get(i) == true) {
                    mNumber++;
                    // The query receives these numeric arguments unchanged. Values that fail
                    // StringUtil.isValid are skipped but still count toward the 100-card limit.
                    String email = Card.queryFieldValuesByPriorityToString(getActivity(), SelectingActivity.mSelectingCardList.get(i).mID,
                            false, 7, 701, 702, 703);
                    if (StringUtil.isValid(email))
                        mEmailList.add(email);
                }
                if (mNumber > 100)
                    break;
            }

            // A null result covers both an exceeded limit and no email found. onPostExecute uses
            // mNumber to choose which toast to show.
            if ((mNumber <= 100) && (mEmailList.size() > 0)) {
                Intent intent = ActionManager.getActionIntentEmail(mEmailList);
                return intent;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            // Above 100 checked cards the limit toast shows. Otherwise a null intent means the "no
            // email" toast, and a non-null intent opens a chooser.
            if (mNumber <= 100) {
                if (intent != null)
                    mActivity.startActivity(Intent.createChooser(intent, null));
                else {
                    Toast.makeText(mActivity, R.string.Tip_NoEmail,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        String.format(
                                getResources().getString(
                                        R.string.Prot_sentence_OutOfEmailSelections),
                                100), Toast.LENGTH_SHORT).show();
            }
            mIsRunning = false;
            super.onPostExecute(intent);
        }
    }

    /**
     * Deletes the cards at the given ascending indexes from storage, their images and the shared
     * static card list, then broadcasts the deleted ids.
     */
    private class DeletingTask extends AsyncTask<Integer, Integer, Void> {
        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                String msg = mActivity.getResources().getString(
                        R.string.Tip_PleaseWait);
                mProgressDialog.setMessage(msg);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Integer... indexOfDeleteCards) {
            // updateIDs[i] is filled at the same slot as its index, so the broadcast array keeps
            // the ascending selection order even though removal runs backward.
            String[] updateIDs = new String[indexOfDeleteCards.length];
            // Remove from the end so earlier indexes stay valid
            for (int i = indexOfDeleteCards.length - 1; i >= 0; i--) {
                int index = indexOfDeleteCards[i].intValue();
                CardModel card = SelectingActivity.mSelectingCardList.get(index);
                updateIDs[i] = card.mID;
                // Each card's stored record is removed first, then its images, then its list
                // entry, all inside one iteration.
                Card.deleteCompletedCard(card.mID);

                ImageManager.deleteCardAllImage(card.mID);

                SelectingActivity.mSelectingCardList.remove(index);
            }

            Intent intent = new Intent();
            // The broadcast is sent from the background thread once every card is gone. It carries
            // the deleted ids under "card_deleted" with the "com.zenvetia.update" action.
            intent.setAction("com.zenvetia.update");
            intent.putExtra("card_deleted", updateIDs);
            mActivity.sendBroadcast(intent);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            // If cards remain, the adapter is given the updated list, the title is hidden through
            // setTitle(0) and the list redraws. If none remain, the activity finishes with
            // RESULT_OK.
            if (SelectingActivity.mSelectingCardList.size() > 0) {
                ((SelectingActivity) mActivity).mCardAdapter.putItems(SelectingActivity.mSelectingCardList);
                setTitle(0);
                ((SelectingActivity) mActivity).mCardAdapter.notifyDataSetChanged();
            } else {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The activity must exist and not be finishing, and the fragment must be added, not being
     * removed and not detached. Dialogs and the popup are dismissed only then.
     */
    private boolean isFragmentAlive() {
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    private void lockOrientation() {
        // The sensor-based constants keep the screen in its current landscape or portrait family
        // while still letting it turn 180 degrees.
        int current = getResources().getConfiguration().orientation;
        if (current == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void unlockOrientation() {
        // Returns orientation control to the user's preference once the tips are dismissed.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
