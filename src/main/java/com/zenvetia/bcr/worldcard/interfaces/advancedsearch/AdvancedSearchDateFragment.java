/*
 * Lets the user set an optional start and end date and a time kind, then hands them back to the
 * host activity. The two date strings are the fragment's only state. pickDate opens a dialog
 * seeded from one of them, its callbacks write through setDate, and setDate calls showDates, so
 * both labels always match the fields. done reads the fields and the modify-time radio button,
 * rejects an empty or reversed range with a toast, and otherwise finishes the activity. Back
 * finishes it with RESULT_CANCELED and no data.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.AdvancedSearchDateActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date range over the cards' create or modify time. OK finishes the host with RESULT_OK
 * and the range in AdvancedSearchDateActivity's extras: INTENT_DATE_TYPE (FilterCondition type 18
 * created or 19 modified), INTENT_DATE_START and INTENT_DATE_END (yyyy-MM-dd, or empty for an open
 * end).
 */
public class AdvancedSearchDateFragment extends Fragment {

	/**
	 * Only this button is read: unchecked means the range applies to the created time.
	 */
	private RadioButton mRadioButtonModifyTime;
	private TextView mTextViewStartDate;
	private TextView mTextViewEndDate;
	/**
	 * Empty means no bound on that side. Otherwise the text is zero-padded yyyy-MM-dd as built in
	 * pickDate's listener, which done compares and pickDate splits back into numbers.
	 */
	private String mStartDate = "";
	private String mEndDate = "";

	public static AdvancedSearchDateFragment newInstance() {
		return new AdvancedSearchDateFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_advancedsearch_date, container, false);
		mRadioButtonModifyTime = (RadioButton) rootView.findViewById(R.id.radioButton_ModifyTime);
		mTextViewStartDate = (TextView) rootView.findViewById(R.id.textView_StartDate);
		mTextViewEndDate = (TextView) rootView.findViewById(R.id.textView_EndDate);

		rootView.findViewById(R.id.frameLayout_BackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
		rootView.findViewById(R.id.frameLayout_DoneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				done();
			}
		});
		mTextViewStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickDate(true);
			}
		});
		mTextViewEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickDate(false);
			}
		});
		showDates();
		return rootView;
	}

	private void done() {
		// One open end is allowed, so a start alone or an end alone passes; only both empty is
		// refused.
		if (mStartDate.length() == 0 && mEndDate.length() == 0) {
			Toast.makeText(getActivity(), R.string.lists_search_no_date, Toast.LENGTH_SHORT).show();
			return;
		}
		// yyyy-MM-dd compares as text in date order.
		if (mStartDate.length() > 0 && mEndDate.length() > 0 && mStartDate.compareTo(mEndDate) > 0) {
			Toast.makeText(getActivity(), R.string.lists_search_start_after_end, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent data = new Intent();
		data.putExtra(AdvancedSearchDateActivity.INTENT_DATE_TYPE,
				mRadioButtonModifyTime.isChecked() ? FilterCondition.TYPE_MODIFIED_TIME : FilterCondition.TYPE_CREATE_TIME);
		data.putExtra(AdvancedSearchDateActivity.INTENT_DATE_START, mStartDate);
		data.putExtra(AdvancedSearchDateActivity.INTENT_DATE_END, mEndDate);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	/**
	 * The picker opens on the chosen date, or today; its neutral button clears the date.
	 */
	private void pickDate(final boolean isStart) {
		String date = isStart ? mStartDate : mEndDate;
		Calendar calendar = Calendar.getInstance();
		if (date.length() > 0) {
			String[] parts = date.split("-");
			// Calendar months start at 0, hence the minus one: a stored month 03 becomes 2. Only
			// the year, month and day fields are read later, so the time of day left by
			// getInstance does not matter.
			calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
		}

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker months also start at 0, so one is added back. The padding keeps every
				// date ten characters long, so month 0 and day 7 print as -01-07, and Locale.US
				// keeps the digits ASCII.
				setDate(isStart, String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// Clear sets this side to empty, which showDates then shows as not set.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.lists_search_clear_date), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				setDate(isStart, "");
			}
		});
		dialog.show();
	}

	private void setDate(boolean isStart, String date) {
		if (isStart) {
			mStartDate = date;
		} else {
			mEndDate = date;
		}
		showDates();
	}

	private void showDates() {
		mTextViewStartDate.setText(mStartDate.length() > 0 ? mStartDate : getString(R.string.lists_search_date_not_set));
		mTextViewEndDate.setText(mEndDate.length() > 0 ? mEndDate : getString(R.string.lists_search_date_not_set));
	}
}
