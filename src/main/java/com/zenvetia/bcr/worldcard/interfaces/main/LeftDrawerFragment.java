/*
 * Builds the left drawer: a category header whose settings button opens the group editor, a list
 * that shows MainActivity's shared left-drawer adapter, and login, sync and auto-sync views whose
 * state follows whether MySetting.queryData(100) returns a non-empty string. onCreateView inflates
 * these views and sets their initial state, and onActivityCreated then attaches the adapter. The
 * views that depend on the account are kept in static fields, so the static refreshUI can redo the
 * same account check later without a fragment instance. The auto-sync spinner writes its choice
 * through AppPreferenceManager, but it ignores the first selection callback, which comes from
 * setting the stored value.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.GroupEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;

public class LeftDrawerFragment extends Fragment {

    /**
     * Passed to the activity's startActivityForResult, so the group editor's result arrives in the
     * activity's onActivityResult, not in this fragment's.
     */
    public static final int REQUEST_CODE_GROUP_EDITOR = 9004;

    /**
     * Lets the spinner listener skip the callback caused by the setSelection in onCreateView, so
     * that restoring the stored value is not written back as a user choice.
     */
    private boolean mIsFirst = true;

    private Activity mActivity;
    private RecyclerView mRecyclerViewItemList;

    public static FrameLayout mButtonGroupSectionSettings;

    private Spinner mSpinnerAutoSyncSettingRight;
    private ArrayAdapter<String> mListAdapter;

    /**
     * These are static and shared by every instance, so refreshUI can reach them; each stays null
     * until onCreateView first runs, which is why refreshUI checks each one for null.
     */
    private static LinearLayout mLoginSummary;
    private static FrameLayout mEntryLoginLogout;
    public static TextView mTextLoginLogoutLeft;
    private static TextView mTextLoginLogoutRight;
    private static TextView mTextLoginSummary;
    private static FrameLayout mSyncFrameLayout;
    private static FrameLayout mEntryAutoSyncSetting;
    public static ImageView mSyncImageView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for inflating and for intents; the sync button later casts it to
        // MainActivity, so the host must be that class.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cardholder_leftdrawer, container, false);

        LinearLayout linearLayoutSyncSection = (LinearLayout) view.findViewById(R.id.linearLayout_SyncSection);

        // The throwaway FrameLayout parent with attachToRoot false lets the inflater apply the
        // root's layout parameters without attaching the view to anything.
        FrameLayout framelayoutSyncSectionStart =
                (FrameLayout) inflater.inflate(R.layout.item_cardholder_drawer_section_start, new FrameLayout(mActivity), false);
        ((TextView) framelayoutSyncSectionStart.findViewById(R.id.textView_Text)).setText(R.string.Sync_GoogleContactsSync);

        // Login/Logout
        String account = MySetting.queryData(100);
        mEntryLoginLogout = (FrameLayout) inflater.inflate(R.layout.sync_cardholder_drawer_entry, new FrameLayout(mActivity), false);
        mTextLoginLogoutLeft = (TextView) mEntryLoginLogout.findViewById(R.id.textView_LeftText);
        // The id is replaced, so after this line a lookup by R.id.textView_LeftText no longer
        // finds this view, and a lookup by R.id.tips_leftdrawer_login does.
        mTextLoginLogoutLeft.setId(R.id.tips_leftdrawer_login);
        mTextLoginLogoutRight = (TextView) mEntryLoginLogout.findViewById(R.id.textView_RightText);
        mLoginSummary = (LinearLayout) mEntryLoginLogout.findViewById(R.id.frameLayout_summary);
        mTextLoginSummary = (TextView) mEntryLoginLogout.findViewById(R.id.textView_summary);

        // Non-empty account: the row reads as logout and the account string is shown as the
        // summary. Null or empty: the row reads as login, and the summary and right text are
        // hidden.
        if (account != null && account.length() > 0) {
            mTextLoginLogoutLeft.setText(R.string.Sync_Logout);
            mTextLoginLogoutRight.setVisibility(View.GONE);
            mLoginSummary.setVisibility(View.VISIBLE);
            mTextLoginSummary.setVisibility(View.VISIBLE);
            mTextLoginSummary.setText(account);
        } else {
            // Runs only when no account string is stored, before the views are set to their
            // logged-out state.
            MySetting.init();
            mTextLoginLogoutLeft.setText(R.string.Sync_Login);
            mTextLoginLogoutRight.setVisibility(View.GONE);
            mTextLoginLogoutRight.setText("");
            mLoginSummary.setVisibility(View.GONE);
            mTextLoginSummary.setVisibility(View.GONE);
        }

        // Sync button
        mSyncFrameLayout = (FrameLayout) framelayoutSyncSectionStart.findViewById(R.id.frameLayout_SettingsButton);
        // Checked for null because the section layout may not contain this id; the sync button is
        // INVISIBLE rather than GONE when logged out, so it still takes up its space.
        if (mSyncFrameLayout != null) {
            if (account != null && account.length() > 0) {
                mSyncFrameLayout.setVisibility(View.VISIBLE);
            } else {
                mSyncFrameLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Sync button
        mSyncImageView = (ImageView) framelayoutSyncSectionStart.findViewById(R.id.imageView_SettingsButton);
        if (mSyncImageView != null) {
            mSyncImageView.setBackgroundResource(R.drawable.selector_toolbar_button_sync);
            if (account != null && account.length() > 0) {
                mSyncImageView.setVisibility(View.VISIBLE);
            } else {
                mSyncImageView.setVisibility(View.INVISIBLE);
            }
            // Closes the left drawer through MainActivity's public mDrawer and mLeftFrame fields,
            // which throws ClassCastException if the host is another activity.
            mSyncImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) (mActivity)).mDrawer.closeDrawer(((MainActivity) (mActivity)).mLeftFrame);
                }
            });
        }


        // Auto Sync Setting
        mEntryAutoSyncSetting = (FrameLayout) inflater.inflate(R.layout.item_cardholder_drawer_entry_spinner, new FrameLayout(mActivity), false);
        ((TextView) mEntryAutoSyncSetting.findViewById(R.id.textView_LeftText)).setText(R.string.Sync_AutoSyncSetting);

        // Auto Sync Setting Spinner
        String[] list = mActivity.getResources().getStringArray(R.array.SYNC_METHOD_ARRAY);

        // Each spinner position is an index into R.array.SYNC_METHOD_ARRAY, and
        // AppPreferenceManager stores that same index as the sync method.
        mListAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_layout, list);
        mListAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        mSpinnerAutoSyncSettingRight = (Spinner) mEntryAutoSyncSetting.findViewById(R.id.spinner_RightSpinner);
        mSpinnerAutoSyncSettingRight.setAdapter(mListAdapter);
        mSpinnerAutoSyncSettingRight.setOnItemSelectedListener(mSpinnerListener);

        // This setSelection causes the first onItemSelected callback, which mIsFirst swallows.
        mSpinnerAutoSyncSettingRight.setSelection(AppPreferenceManager.getInstance().getSyncMethod(mActivity));

        // The auto-sync entry is GONE, not INVISIBLE, when there is no account, so it takes up no
        // space.
        if (account != null && account.length() > 0) {
            mEntryAutoSyncSetting.setVisibility(View.VISIBLE);
        } else {
            mEntryAutoSyncSetting.setVisibility(View.GONE);
        }

        FrameLayout framelayoutGroupSectionStart = (FrameLayout) inflater.inflate(R.layout.item_cardholder_drawer_section_start, new FrameLayout(mActivity), false);
        ((TextView) framelayoutGroupSectionStart.findViewById(R.id.textView_Text)).setText(R.string.Com_Category);

        mButtonGroupSectionSettings = (FrameLayout) framelayoutGroupSectionStart.findViewById(R.id.frameLayout_SettingsButton);
        // The new id replaces R.id.frameLayout_SettingsButton on this button, so it must be looked
        // up by R.id.tips_leftdrawer_categoryeditor_button from here on.
        mButtonGroupSectionSettings.setId(R.id.tips_leftdrawer_categoryeditor_button);
        mButtonGroupSectionSettings.setVisibility(View.VISIBLE);
        mButtonGroupSectionSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, GroupEditorActivity.class);
                // Started from the activity, not the fragment, so the activity must handle
                // REQUEST_CODE_GROUP_EDITOR.
                mActivity.startActivityForResult(intent, REQUEST_CODE_GROUP_EDITOR);
            }
        });


        // Only the category header is added to the sync section container; the sync section
        // header, login entry and auto-sync entry built above are kept in fields but not added
        // here.
        linearLayoutSyncSection.addView(framelayoutGroupSectionStart);

        mRecyclerViewItemList = (RecyclerView) view.findViewById(R.id.recyclerView_FieldList);
        mRecyclerViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is read from MainActivity's static field, so it must be set before this
        // fragment's activity is created, or the list stays empty.
        mRecyclerViewItemList.scrollToPosition(0);
        mRecyclerViewItemList.setAdapter(MainActivity.mLeftDrawerAdapter);
    }

    //****************************************************************************
    // Auto Sync Setting Spinner
    //****************************************************************************
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Example: on creation the stored value 1 is selected, and that callback only clears
            // mIsFirst; if the user then picks 2, the value 2 is stored and read back.
            if (!mIsFirst) {

                AppPreferenceManager.getInstance().setSyncMethod(mActivity, position);
                // The spinner is reselected from the stored value, so it shows what
                // AppPreferenceManager actually kept after the write.
                mSpinnerAutoSyncSettingRight.setSelection(AppPreferenceManager.getInstance().getSyncMethod(mActivity));

            } else {

                mIsFirst = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Applies the same account check as onCreateView to the static views, so it can run after a
     * login or logout; before any onCreateView every field is null and the call changes nothing.
     */
    public static void refreshUI() {
        String account = MySetting.queryData(100);

        if (account != null && account.length() > 0) {
            if (mSyncFrameLayout != null) {
                mSyncFrameLayout.setVisibility(View.VISIBLE);
            }
            if (mSyncImageView != null) {
                mSyncImageView.setVisibility(View.VISIBLE);
            }
            if (mEntryAutoSyncSetting != null) {
                mEntryAutoSyncSetting.setVisibility(View.VISIBLE);
            }
            if (mTextLoginLogoutLeft != null) {
                mTextLoginLogoutLeft.setText(R.string.Sync_Logout);
            }
            if (mTextLoginLogoutRight != null) {
                mTextLoginLogoutRight.setVisibility(View.GONE);
            }
            if (mLoginSummary != null) {
                mLoginSummary.setVisibility(View.VISIBLE);
            }
            if (mTextLoginSummary != null) {
                mTextLoginSummary.setVisibility(View.VISIBLE);
                mTextLoginSummary.setText(account);
            }
        } else {
            if (mSyncFrameLayout != null) {
                mSyncFrameLayout.setVisibility(View.INVISIBLE);
            }
            if (mSyncImageView != null) {
                mSyncImageView.setVisibility(View.INVISIBLE);
            }
            if (mEntryAutoSyncSetting != null) {
                mEntryAutoSyncSetting.setVisibility(View.GONE);
            }
            if (mTextLoginLogoutLeft != null) {
                mTextLoginLogoutLeft.setText(R.string.Sync_Login);
            }
            if (mTextLoginLogoutRight != null) {
                mTextLoginLogoutRight.setVisibility(View.GONE);
            }
            if (mLoginSummary != null) {
                mLoginSummary.setVisibility(View.GONE);
            }
            if (mTextLoginSummary != null) {
                mTextLoginSummary.setVisibility(View.GONE);
                // The summary text is also cleared, so an earlier account string is not left in
                // the hidden view.
                mTextLoginSummary.setText("");
            }
        }
    }
}
