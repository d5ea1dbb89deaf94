/*
 * Shows and edits the note text for one card inside a NoteActivity, and copies the EditText
 * contents into the activity's mContentEditing field on every change. The card ID comes in through
 * newInstance and is also stored in the arguments bundle, so it can be read back when the field is
 * empty. In onActivityCreated, edit mode 0 loads the stored note, records it as mContentSaved and
 * shows the save button. Any other mode reuses the activity's current text and collapses the save
 * button. The back, date and save buttons either hand control to the activity or edit that shared
 * text.
 */
package com.zenvetia.bcr.worldcard.interfaces.note;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.TimeZone;

public class NoteFragment extends Fragment {
    /**
     * Set in onAttach and used in onActivityCreated, where it is cast to NoteActivity to read the
     * edit mode and the shared note strings.
     */
    private Activity mActivity;



    private String mCardID;

    private EditText mEditText;
    private FrameLayout mButtonSave;


    /**
     * The ID is kept both in the field and in the arguments bundle. A fragment the system
     * recreates comes back through the no-argument constructor with only its arguments, so
     * onActivityCreated falls back to the bundle when the field is null.
     */
    public static synchronized NoteFragment newInstance (String mCardID) {
        NoteFragment fragment = new NoteFragment();
        fragment.mCardID = mCardID;
        Bundle args = new Bundle();
        args.putString("cardID", mCardID);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    @Override
    public View onCreateView (LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflator.inflate(R.layout.fragment_note, container, false);



        mEditText = (EditText) layoutView.findViewById(R.id.editText_Note);
        // onTextChanged also fires for the programmatic setText calls below, so mContentEditing
        // always mirrors what the EditText holds.
        mEditText.addTextChangedListener (
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    ((NoteActivity) getActivity()).mContentEditing = s.toString();
                }
                @Override
                public void afterTextChanged(Editable editable) {}
            }
        );





        // Back button.
        FrameLayout buttonBack = (FrameLayout) layoutView.findViewById(R.id.frameLayout_BackButton);
        buttonBack.setOnClickListener (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NoteActivity) getActivity()).finishChecking();
                }
            }
        );

        // Date button.
        FrameLayout buttonDate = (FrameLayout) layoutView.findViewById(R.id.frameLayout_DateButton);
        buttonDate.setOnClickListener (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newLine   = "\n";
                    String string    = DateTimeUtil.getCurrentDate("yyyy'/'MM'/'dd", TimeZone.getDefault());
                    string           = (newLine + string);
                    // The date is inserted at the cursor. For example, with the cursor at 5 the
                    // text is "\n" plus a 10-character yyyy/MM/dd date, 11 characters in all, and
                    // the cursor is then moved to 16, just past the inserted text.
                    int start        = mEditText.getSelectionStart();

                    ((NoteActivity) getActivity()).mContentEditing = new StringBuilder(((NoteActivity) getActivity()).mContentEditing)
                            .insert(start, string).toString();

                    mEditText.setText(((NoteActivity) getActivity()).mContentEditing);
                    mEditText.setSelection(start + string.length());
                }
            }
        );

        // Save button.
        mButtonSave = (FrameLayout) layoutView.findViewById(R.id.frameLayout_SaveButton);
        mButtonSave.setOnClickListener (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NoteActivity) getActivity()).finishSaving();
                }
            }
        );




        return layoutView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Edit mode 0 is a fresh open that reads the note from the database; other modes keep the
        // text the activity already holds.
        if (((NoteActivity) mActivity).mEditMode == 0) {
            if (mCardID == null && getArguments() != null) {
                mCardID = getArguments().getString("cardID");
            }
            ((NoteActivity) mActivity).mContentEditing = Card.queryCardNote(mCardID);

            // A non-empty stored note gets the system line separator prepended. The prefixed text
            // is then recorded as mContentSaved, so it is what later edits are compared against.
            if (StringUtil.isValid(((NoteActivity) mActivity).mContentEditing)) {
                String lineSeparator = System.getProperty("line.separator");
                lineSeparator        = (lineSeparator + ((NoteActivity) mActivity).mContentEditing);

                ((NoteActivity) mActivity).mContentEditing = lineSeparator;
            }



            ((NoteActivity) mActivity).mContentSaved = ((NoteActivity) mActivity).mContentEditing;
        }
        mEditText.setText(((NoteActivity) mActivity).mContentEditing);



        // Hide or show the save button.
        if (((NoteActivity) mActivity).mEditMode == 0) {
            mButtonSave.setVisibility(FrameLayout.VISIBLE);
            // Mode 0 gives the save button its normal toolbar width; other modes shrink it to 1
            // pixel so it takes no toolbar space while invisible.
            mButtonSave.getLayoutParams().width = (int) getResources().getDimension(R.dimen.width_toolbar_button_area);
        } else {
            mButtonSave.setVisibility(FrameLayout.INVISIBLE);
            mButtonSave.getLayoutParams().width = 1;
        }


    }


}
