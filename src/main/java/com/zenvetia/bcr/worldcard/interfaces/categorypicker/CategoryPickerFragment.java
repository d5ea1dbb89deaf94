/*
 * Shows a list of categories that the user can tick, lets the user add new categories, and
 * confirms the choice. The fragment is built with a mode and the IDs of the categories to show as
 * checked, and those IDs reach the CategoryPickerAdapter, which holds the current selection. On
 * Done, mode 0 hands the checked IDs back to the hosting activity as a result. Mode 1 starts
 * SetGroupsTask, which writes the checked categories onto the cards in
 * CategoryPickerActivity.mCardList and then finishes the activity. A new category is inserted into
 * the database at once, appended to the adapter, and recorded by setting
 * CategoryPickerActivity.mIsEdited.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;

public class CategoryPickerFragment extends Fragment {
    /**
     * Kept from onAttach and used to build the adapter and its layout manager in onCreateView.
     */
    private Activity mActivity;
    /**
     * 0 returns the selection to the caller and 1 writes it onto the cards; see the Done handler.
     */
    private int mMode;
    /**
     * IDs of the categories to show as checked when the adapter is built.
     */
    private ArrayList<Integer> mCategoryIDList;
    private CategoryPickerAdapter mCategoryPickerAdapter;

    /**
     * Builds the fragment with the mode and a clone of the ID list, so later changes to the
     * caller's list do not reach the picker. The same values go into the arguments bundle, which
     * onCreate reads back when the system recreates the fragment without this factory.
     */
    public static synchronized CategoryPickerFragment newInstance(int mode, ArrayList<Integer> categoryIDList) {
        CategoryPickerFragment fragment = new CategoryPickerFragment();
        fragment.mMode = mode;
        fragment.mCategoryIDList = (ArrayList<Integer>) categoryIDList.clone();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putIntegerArrayList("category_id_list", fragment.mCategoryIDList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system keeps only its arguments and saved state.
        if (mCategoryIDList == null && getArguments() != null) {
            mMode = getArguments().getInt("mode", 0);
            mCategoryIDList = getArguments().getIntegerArrayList("category_id_list");
        }
        // Saved state is read after the arguments, so the selection saved in onSaveInstanceState
        // wins over the initial IDs. For example, a picker opened with 4 checked, on which the
        // user also checked 7, comes back with both 4 and 7 checked.
        if (savedInstanceState != null && savedInstanceState.containsKey("category_id_list")) {
            mCategoryIDList = savedInstanceState.getIntegerArrayList("category_id_list");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checked categories, so a recreated picker shows the user's selection.
        if (mCategoryPickerAdapter != null) {
            ArrayList<Integer> checkedIDList = new ArrayList<>();
            for (GroupModel model : mCategoryPickerAdapter.getToInsertCategoryList()) {
                checkedIDList.add(model.mID);
            }
            outState.putIntegerArrayList("category_id_list", checkedIDList);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_categorypicker, container, false);

        FrameLayout backButton = (FrameLayout) layout.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without a result payload, so the caller sees RESULT_CANCELED.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        TextView textTitle = (TextView) layout.findViewById(R.id.textView_Title);
        textTitle.setText(R.string.Tip_selector_change_category_title);

        FrameLayout addButton = (FrameLayout) layout.findViewById(R.id.frameLayout_AddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = new EditText(getActivity());
                editText.setText("");
                editText.setSingleLine(true);
                InputFilter[] filters = new InputFilter[1];
                // The length filter stops typing past 40 characters; the text is trimmed and
                // checked again on OK.
                filters[0] = new InputFilter.LengthFilter(40);
                editText.setFilters(filters);

                // The dialog cannot be cancelled, so it closes only through Cancel or a valid
                // name. The empty OK listener is there only so the button exists; its real handler
                // is set after show().
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setMessage(R.string.Data_AddNewGroup)
                        .setView(editText)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //called when cancel button is clicked
                            }
                        })
                        .show();
                // Replace the positive button's handler so the dialog stays open on invalid input.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // getButton returns the button only once the dialog has been shown, so this must
                // follow show().
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is trimmed before any check, so "  Work " is validated and
                        // stored as "Work".
                        String name = editText.getText().toString().trim();
                        // Each failed check shows a toast and returns with the dialog still open,
                        // so the user can edit the name.
                        if (!StringUtil.isValid(name)) {
                            Toast.makeText(getActivity(), R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (name.length() > 40) {
                            Toast.makeText(getActivity(), String.format(getString(R.string.Tip_InvalidCategoryNameLength), 40), Toast.LENGTH_LONG).show();
                            return;
                        }

                        AppPreferenceManager.getInstance();
                        // The login-sync preference selects which set of groups is searched for a
                        // clashing name.
                        boolean loginSync = AppPreferenceManager.getLoginSyncValue(getActivity());
                        for (GroupModel model : DBManager.mGroup.queryGroups(loginSync)) {
                            // Names are compared after trimming and with case, so "Work" and
                            // "work" count as different categories.
                            if (model.mNameExt.trim().equals(name.trim())) {
                                Toast.makeText(getActivity(), R.string.Tip_DuplicatedCategoryName, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        GroupModel model = new GroupModel();
                        // The new ID is one past the largest in the table: if the maximum is 12,
                        // the new category gets 13.
                        model.mID = DBManager.mGroup.getMaxGroupID() + 1;
                        model.mNameExt = name;
                        GroupManager.updateGroupName(getActivity(), model);  // Update model name.
                        DBManager.mGroup.insertGroup(model);
                        // The adapter gets the new entry in the same step, so it appears without a
                        // reload; mIsEdited records the change on the activity.
                        mCategoryPickerAdapter.addNewItem(name, true);
                        CategoryPickerActivity.mIsEdited = true;
                        dialog.dismiss();
                    }
                });
            }
        });

        FrameLayout doneButton = (FrameLayout) layout.findViewById(R.id.frameLayout_DoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any mode other than 0 or 1 makes Done do nothing.
                switch (mMode) {
                    case 0: {
                        // Return the selected category IDs to the caller.
                        ArrayList<Integer> selectedCategoryIDList = new ArrayList<>();
                        // The IDs of the categories the adapter reports for insertion are returned
                        // in the adapter's order.
                        ArrayList<GroupModel> toSetCategoryList = mCategoryPickerAdapter.getToInsertCategoryList();
                        for (GroupModel model : toSetCategoryList) {
                            selectedCategoryIDList.add(model.mID);
                        }

                        Intent intent = new Intent();
                        intent.putIntegerArrayListExtra("category_id_list", selectedCategoryIDList);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                    break;
                    case 1: {
                        // Apply the selected categories to the cards.
                        ArrayList<GroupModel> toSetCategoryList = mCategoryPickerAdapter.getToInsertCategoryList();
                        // Runs on the shared thread pool; the task itself finishes the activity
                        // when done.
                        new SetGroupsTask(getActivity(), toSetCategoryList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                }
            }
        });

        // Built here, after onCreate has settled mCategoryIDList, so restored selections reach the
        // adapter.
        mCategoryPickerAdapter = new CategoryPickerAdapter(mActivity, mCategoryIDList);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        RecyclerView rv = (RecyclerView) layout.findViewById(R.id.recyclerView_CardList);
        rv.setLayoutManager(llm);
        rv.scrollToPosition(0);
        rv.setAdapter(mCategoryPickerAdapter);

        return layout;
    }

    /**
     * Writes the chosen categories onto each card of CategoryPickerActivity.mCardList off the UI
     * thread, behind a spinner that cannot be dismissed. It then broadcasts the changed card IDs
     * and closes the activity.
     */
    public class SetGroupsTask extends AsyncTask<Void, Integer, Boolean> {
        private Context mContext;
        private ProgressDialog mProgressDialog = null;
        private ArrayList<GroupModel> mToInsertCategoryList;

        /**
         * The context must be an Activity, because onPostExecute casts it to set the result and
         * finish.
         */
        SetGroupsTask(Context context, ArrayList<GroupModel> toInsertCategoryList) {
            mContext = context;
            mToInsertCategoryList = toInsertCategoryList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            String cardIDs[] = null;
            boolean hasChanged = false;
            // Favorites and archived cards are read once, before the loop, and then searched by ID
            // for each card.
            LinkedList<CardModel> favoriteCardList = DBManager.mCard.queryFavoritesInOrder(mContext);
            LinkedList<CardModel> archivedCardList = DBManager.mCard.querySimpleCardList(mContext, 3, false);
            if (CategoryPickerActivity.mCardList != null) {
                // One timestamp is shared by every card updated in this run.
                String modifiedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                // Sized to the whole list, so the trailing slots stay null when cards are skipped.
                // With three cards of which one was deleted, the array holds two IDs and one null.
                cardIDs = new String[CategoryPickerActivity.mCardList.size()];
                int cardIDCount = 0;
                int cardCount = 0;
                for (CardModel card : CategoryPickerActivity.mCardList) {
                    if (DBManager.mCard.queryCardExist(card.mID, 1)) { // Skip cards that no longer exist.
                        cardCount++;
                        // Each card gets its own clone, so the favorite and archive groups added
                        // below do not leak into the next card.
                        ArrayList<GroupModel> listGroupModel = (ArrayList<GroupModel>) mToInsertCategoryList.clone();
                        cardIDs[cardIDCount] = card.mID;
                        cardIDCount++;

                        // Backward compatible: Handle the favorites.
                        for (CardModel temp : favoriteCardList) {
                            if (temp.mID.equals(card.mID)) {
                                GroupModel groupModel = new GroupModel();
                                // Group ID 2 is added for a card found among the favorites, so
                                // replacing the groups below keeps it; ID 3 does the same for
                                // archived cards.
                                groupModel.mID = 2;
                                GroupManager.updateGroupName(mContext, groupModel);  // Update model name.
                                listGroupModel.add(groupModel);
                                break;
                            }
                        }

                        // Backward compatible: Handle the archive.
                        for (CardModel temp : archivedCardList) {
                            if (temp.mID.equals(card.mID)) {
                                GroupModel groupModel = new GroupModel();
                                groupModel.mID = 3;
                                GroupManager.updateGroupName(mContext, groupModel);  // Update model name.
                                listGroupModel.add(groupModel);
                                break;
                            }
                        }

                        // Insert into group.
                        card.mGroups.clear();
                        // The card's groups are replaced, not merged: the result is exactly the
                        // selection plus any favorite or archive group.
                        card.mGroups.addAll(listGroupModel);
                        card.mModifiedTime = modifiedTime;
                        // hasChanged turns true if at least one database update reports success.
                        if (DBManager.mCard.updateGroupsOfCard(card, card.mGroups)) {
                            hasChanged = true;
                        }

                    }
                }
                // The broadcast goes out only when at least one card still existed, and it carries
                // the array built above.
                if (cardCount > 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.zenvetia.update");
                    intent.putExtra("card_modified", cardIDs);

                    mContext.sendBroadcast(intent);
                }
            }
            return hasChanged;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        @Override
        protected void onPostExecute(Boolean result) {

            // Counts the cards that are gone from the database; the toast appears only if none is
            // left. With two cards, both deleted, the count is 2 and the toast shows.
            int notExistCardCount = 0;
            for (CardModel card : CategoryPickerActivity.mCardList) {
                if (!DBManager.mCard.queryCardExist(card.mID, 1)) {
                    notExistCardCount++;
                }
            }
            if (notExistCardCount == CategoryPickerActivity.mCardList.size()) {
                Toast.makeText(mContext, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            }

            // Any exception from dismissing is caught and ignored, and the reference is cleared in
            // every case, so the activity is still finished below.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (final Exception e) {
                // Ignored.
            } finally {
                mProgressDialog = null;
            }

            ((Activity) mContext).setResult(Activity.RESULT_OK);
            ((Activity) mContext).finish();

            super.onPostExecute(result);
        }
    }
}
