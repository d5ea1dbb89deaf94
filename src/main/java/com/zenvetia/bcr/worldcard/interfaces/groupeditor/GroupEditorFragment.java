/*
 * Shows the editable groups in a drag-and-sort list where the user can reorder them by dragging,
 * resort them by name or add a new group. On Back it saves any changed order and then finishes the
 * activity with RESULT_OK. Dragging and resorting only change the shared static mEditableGroupList
 * and set mIsEditOrder, and no order reaches the database until DragSortTask runs. That task puts
 * the fixed groups back at the front, writes the whole order, reloads the list without them and
 * records whether the order came from a name resort. Adding a group writes it to the database at
 * once and broadcasts its new ID, and on the first open a two-step tip tour starts once the list
 * has been laid out.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;

public class GroupEditorFragment extends Fragment {

    /**
     * Group IDs that are taken out of the list on load and put back at the head of the list before
     * the order is saved, so they do not show among the draggable rows.
     */
    private static final int[] mUnEditableGroupIDs = { 2, 3 };

    private Activity mActivity;
    private DragSortListView mListViewItemList;
    private GroupEditorAdapter mGroupEditorAdapter;

    /**
     * Set by a drag or a name resort. When true, Back and saveGroup run DragSortTask instead of
     * finishing at once.
     */
    private boolean mIsEditOrder = false;
    /**
     * True only when the latest change was a name resort, since a drag clears it. DragSortTask
     * uses it to choose the value stored through setHasSortCategory and then clears it.
     */
    private boolean mIsResetOrder = false;

    /**
     * Static, so it is shared across instances. The name resort and DragSortTask's reload replace
     * it, while drags and additions change it in place.
     */
    public static ArrayList<GroupModel> mEditableGroupList = new ArrayList<GroupModel>();

    @NonNull
    public static synchronized GroupEditorFragment newInstance() {
        return new GroupEditorFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unsaved order is kept in mEditableGroupList; these flags make Back still save it.
        if (savedInstanceState != null) {
            mIsEditOrder = savedInstanceState.getBoolean("is_edit_order", false);
            mIsResetOrder = savedInstanceState.getBoolean("is_reset_order", false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_edit_order", mIsEditOrder);
        outState.putBoolean("is_reset_order", mIsResetOrder);
    }

    /**
     * Takes the same branch as the Back button. With unsaved order changes, the activity is
     * finished later from DragSortTask.onPostExecute; otherwise it finishes now with RESULT_OK.
     */
    public void saveGroup() {
        if (mIsEditOrder) {
            new DragSortTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_groupeditor, container, false);

        FrameLayout buttonBack = (FrameLayout) fragmentView.findViewById(R.id.frameLayout_BackButton);
        buttonBack.setOnClickListener((View v) -> {

                    // Save "Edited Order"
                    if (mIsEditOrder) {
                        new DragSortTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
        );

        FrameLayout buttonSort = (FrameLayout) fragmentView.findViewById(R.id.frameLayout_SortButton);
        buttonSort.setOnClickListener((View v) -> {
            // The positive button gets an empty handler here, and its click listener is replaced
            // after show(). Tapping it then runs the resort code below and closes the dialog only
            // through the explicit dismiss().
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(R.string.Data_SortGroup)
                    .setPositiveButton(R.string.Com_Button_Resort, (DialogInterface dialog, int which) -> {
                        //Do Nothing. //Touch resort button will be handled later.
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, (DialogInterface dialog, int which) -> {
                        //Do Nothing
                    })
                    .show();

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener((View view) -> {
                // Any UI language value other than 0 passes true as isChinese. resortGroups
                // receives a shallow copy of the list, and its result becomes the new shared list.
                boolean isChinese = VersionManager.getUILanguage(mActivity) != 0;
                //Do GroupModel Name Sort.
                mEditableGroupList = Group.resortGroups((ArrayList<GroupModel>) mEditableGroupList.clone(), isChinese);
                mGroupEditorAdapter.notifyDataSetChanged();
                //close AlertDialog
                alertDialog.dismiss();
                //Do Order Save
                mIsEditOrder = true;
                // Marks the change as a resort, so DragSortTask stores false through
                // setHasSortCategory. A later drag sets this back to false.
                mIsResetOrder = true;

            });
        });

        FrameLayout buttonAdd = (FrameLayout) fragmentView.findViewById(R.id.frameLayout_AddButton);
        buttonAdd.setOnClickListener((View v) -> {
            final EditText editText = new EditText(getActivity());
            editText.setText("");
            editText.setSingleLine(true);
            // Caps typing at 40 characters, the same limit the OK handler checks after trimming.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(40),
            });

            // The dialog is not cancelable, and its OK listener is swapped after show() as in the
            // sort dialog. An invalid or duplicate name therefore shows a toast and leaves the
            // dialog open.
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(R.string.Data_AddNewGroup)
                    .setView(editText)
                    .setPositiveButton(R.string.Com_Button_OK, (DialogInterface dialog, int which) -> {
                        //Do Nothing. //Touch OK button will be handled later.
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, (DialogInterface dialog, int which) -> {
                        //Do Nothing
                    })
                    .show();

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener((View view) -> {
                //Get name from EditText
                String name = editText.getText().toString().trim();

                //Check name
                if (StringUtil.isValid(name)) {
                    if (name.length() <= 40) {
                        AppPreferenceManager.getInstance();

                        // Compares the trimmed name with the trimmed mNameExt of every group
                        // returned by queryGroups, fixed ones included, using exact case-sensitive
                        // equals. A match shows a toast and returns with the dialog still open.
                        boolean isLogin = AppPreferenceManager.getLoginSyncValue(getActivity());
                        ArrayList<GroupModel> groups = Group.queryGroups(isLogin);
                        for (int i = 0; i < groups.size(); i++) {
                            GroupModel model = groups.get(i);
                            if (model.mNameExt.trim().equals(name.trim())) {
                                Toast.makeText(getActivity(), R.string.Tip_DuplicatedCategoryName, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        //Set Group Name
                        GroupModel model = new GroupModel();
                        // The new ID is one above the current maximum, so a highest ID of 7 gives
                        // 8. updateGroupName is called with the model before it is inserted.
                        model.mID = Group.getMaxGroupID() + 1;
                        model.mNameExt = name;
                        GroupManager.updateGroupName(getActivity(), model);
                        //Insert group
                        Group.insertGroup(model);

                        //Add to list
                        mEditableGroupList.add(model);
                        mGroupEditorAdapter.notifyDataSetChanged();

                        // The broadcast carries the new ID as a one-element string array, for
                        // example {"8"}, under the card_category extra.
                        String[] uuidStringArray = new String[]{String.valueOf(model.mID)};

                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("card_category", uuidStringArray);
                        getActivity().sendBroadcast(intent);

                        //To dismiss
                        alertDialog.dismiss();
                    } else {
                        // Formats the limit 40 into the length message.
                        Toast.makeText(getActivity(), String.format(getString(R.string.Tip_InvalidCategoryNameLength), 40), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
                }
            });
        });

        //Create Adapter
        mGroupEditorAdapter = new GroupEditorAdapter(mActivity);

        // Create Main View
        mListViewItemList = (DragSortListView) fragmentView.findViewById(R.id.listView_ItemList);
        // Set Adapter
        mListViewItemList.setAdapter(mGroupEditorAdapter);
        // DragSortListView reports the drop as source and target positions. The list is edited so
        // that the dragged item ends at index to.
        mListViewItemList.setDropListener((int from, int to) -> {
                    GroupModel item;
                    int lowerIndex;
                    int upperIndex;
                    if (from < to) {
                        item = mEditableGroupList.get(from);
                        lowerIndex = from;
                        upperIndex = to;
                        // Moving down: insert the item after the target, then remove the original
                        // from its lower index, which shifts the rest left by one. For [A,B,C,D]
                        // with from 0 and to 2, this gives [A,B,C,A,D] and then [B,C,A,D], so A
                        // ends at index 2.
                        mEditableGroupList.add((upperIndex + 1), item);
                        mEditableGroupList.remove(lowerIndex);
                    } else {
                        item = mEditableGroupList.get(from);
                        lowerIndex = to;
                        upperIndex = from;

                        // Moving up, or with from equal to to: remove first, then insert at the
                        // target. For [A,B,C,D] with from 3 and to 1, this gives [A,B,C] and then
                        // [A,D,B,C].
                        mEditableGroupList.remove(upperIndex);
                        mEditableGroupList.add(lowerIndex, item);
                    }

                    mGroupEditorAdapter.notifyDataSetChanged();
                    // A drag clears mIsResetOrder, so the saved order is recorded as a manual sort
                    // even after an earlier name resort.
                    mIsEditOrder = true;
                    mIsResetOrder = false;
                }
        );
        mListViewItemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Create TipsWindow

        //Check if First Open Category Editor
        if (AppPreferenceManager.getInstance().getIsFirstOpenCategoryEditor(getActivity())) {
            //Setting First Open Category Editor = False
            AppPreferenceManager.getInstance().setIsFirstOpenCategoryEditor(getActivity(), false);

            // The preference is cleared before the tour is built, so the tour is offered on this
            // first open only. The listener runs on each layout pass until the list has rows and a
            // nonzero height, then removes itself so the tour starts once.
            mListViewItemList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Make sure the list is not empty
                    if (mListViewItemList.getCount() > 0 && mListViewItemList.getHeight() > 0) {
                        mListViewItemList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // isAdded guards the getString and getActivity calls below in case the
                        // fragment was detached before this layout pass.
                        if (isAdded()) {
                            //Lock Orientation
                            lockOrientation();

                            // Orientation stays locked while the tour is up. The handler unlocks
                            // it when it receives a message whose what is R.id.click_tips.
                            final TipsManager tipsManager = new TipsManager(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == R.id.click_tips) {
                                        unlockOrientation();
                                    }
                                    super.handleMessage(msg);
                                }
                            });

                            //Tip title string.
                            String[] titleString = new String[]{getString(R.string.Tip_title_categoryeditor_add_category), getString(R.string.Tip_title_categoryeditor_change_category_order)};
                            String[] desString = new String[]{getString(R.string.Tip_content_categoryeditor_add_category), getString(R.string.Tip_content_categoryeditor_change_category_order)};

                            //Tip target id.
                            RelativeLayout relativeLayout = (RelativeLayout) ((DragSortItemView) mListViewItemList.getChildAt(mListViewItemList.getFirstVisiblePosition())).getChildAt(0);
                            // The second tip targets a view inside the first visible row. The path
                            // is the row's first child RelativeLayout, then that layout's first
                            // child LinearLayout, then its second child FrameLayout, whose ID is
                            // handed to ViewTarget.
                            LinearLayout linearLayout = (LinearLayout) relativeLayout.getChildAt(0);
                            FrameLayout frameLayoutButtonArea = (FrameLayout) linearLayout.getChildAt(1);
                            int[] targetViewID = new int[]{R.id.frameLayout_AddButton, frameLayoutButtonArea.getId()};


                            TipsWindow tipsItem[] = new TipsWindow[titleString.length];

                            // The title, description and target arrays are parallel: index 0 is
                            // the add button and index 1 is the row's button area.
                            for (int i = 0; i < titleString.length; i++) {
                                tipsItem[i] = new TipsWindow(getActivity());
                                tipsItem[i].setTitle(titleString[i]);
                                tipsItem[i].setDescription(desString[i]);
                                tipsItem[i].setMainTarget(new ViewTarget(targetViewID[i], getActivity()));
                                tipsItem[i].setMainTargetVisible(true);
                                tipsItem[i].setButtonDismiss(true);

                                tipsManager.add(tipsItem[i]);
                            }

                            tipsManager.play();
                        }
                    }
                }
            });
        }
    }

    /**
     * Saves the edited order off the UI thread behind a spinner the user cannot cancel, then
     * finishes the activity with RESULT_OK.
     */
    public class DragSortTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog mProgressDialog = null;

        public DragSortTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is shown only while the fragment is attached and its activity is not
            // finishing. Otherwise mProgressDialog stays null and onPostExecute skips the dismiss.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setCancelable(false);

                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        /**
         * Prepends the fixed groups so they lead the list passed to updateGroupsOrder. It then
         * replaces the shared list with a fresh load that leaves them out again.
         */
        @Override
        protected Void doInBackground(Void... args) {
            // Handle fixed orders
            GroupEditorFragment.addGroupsToList(mEditableGroupList, mUnEditableGroupIDs);
            // Update
            Group.updateGroupsOrder(mEditableGroupList);
            // Reload
            mEditableGroupList = GroupEditorFragment.loadEditableGroupList(mActivity);

            // A drag stores true through setHasSortCategory. A name resort stores false and clears
            // mIsResetOrder.
            if (!mIsResetOrder) {
                AppPreferenceManager.getInstance().setHasSortCategory(mActivity, true);
            } else {
                /**Set Boolean End */
                mIsResetOrder = false;
                AppPreferenceManager.getInstance().setHasSortCategory(mActivity, false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Any exception from dismiss is ignored so the activity still finishes below, and the
            // field is cleared either way.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            /** Refresh the list after drag & sort */
            mGroupEditorAdapter.notifyDataSetChanged();

            // getActivity returns null if the fragment was detached during the background work,
            // and in that case nothing is finished.
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            super.onPostExecute(args);
        }
    }

    /**
     * Reads all groups for the current login-sync value and strips the fixed IDs. DragSortTask
     * calls it to refresh the shared list after saving.
     */
    public static ArrayList<GroupModel> loadEditableGroupList(@NonNull Context context) {
        AppPreferenceManager.getInstance();
        boolean isLogin = AppPreferenceManager.getLoginSyncValue(context);
        ArrayList<GroupModel> editableGroupList = Group.queryGroups(isLogin);
        removeGroupsFromList(editableGroupList, mUnEditableGroupIDs);
        return editableGroupList;
    }

    private static void removeGroupsFromList(@NonNull ArrayList<GroupModel> groupList, int[] groupIDs) {
        // Collect positions in descending order so removal keeps indices valid
        ArrayList<Integer> positionList = new ArrayList<Integer>();
        for (int i = 0; i < groupList.size(); i++) {
            for (int groupID : groupIDs) {
                if (groupList.get(i).mID == groupID) {
                    // Prepending each match builds the descending order, so matches at 1 and 4
                    // give [4, 1].
                    positionList.add(0, i);
                    break;
                }
            }
        }
        // position is an int, so remove(int) deletes by index rather than searching for an equal
        // Integer element.
        for (int position : positionList) {
            groupList.remove(position);
        }
    }

    private static void addGroupsToList(@NonNull ArrayList<GroupModel> groupList, int[] groupIDs) {
        // Each fixed ID is inserted at index 0, so later IDs land in front: {2, 3} yields [3, 2,
        // ...]. Only mID is set on these models.
        for (int groupID : groupIDs) {
            GroupModel specialGroupModel = new GroupModel();
            specialGroupModel.mID = groupID;
            groupList.add(0, specialGroupModel);
        }
    }

    private void lockOrientation() {
        // Locks to the sensor variant of the current orientation, so the screen can still flip 180
        // degrees but cannot switch between portrait and landscape. Any value other than landscape
        // locks to portrait.
        int mOrientation = getResources().getConfiguration().orientation;

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void unlockOrientation() {
        // Hands orientation back to the user's setting once the tips are clicked.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * True only while the host activity exists and is not finishing, and the fragment is added,
     * not being removed and not detached.
     */
    private boolean isFragmentAlive() {
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        if (!isAdded() || isRemoving() || isDetached()) {
            return false;
        }
        return true;
    }
}
