/*
 * Keeps private working copies of the three condition groups, seeded from the shared static lists
 * in onCreate and written back to them only when a search is accepted. Contact rows are edited in
 * place, date conditions arrive through onActivityResult from the date screen, and category
 * conditions come from a multi-choice dialog. Every change to a group rebuilds all rows through
 * showConditions, and each row's listeners write straight into its own FilterCondition object, so
 * the working lists always hold what is on screen.
 */
package com.zenvetia.bcr.worldcard.interfaces.advancedsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.AdvancedSearchDateActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;

/**
 * Builds the advanced search conditions: contact fields, categories and date ranges, each joined
 * to the ones before it in its group by AND or OR. The search button stores them in the three
 * shared lists and finishes the host with RESULT_OK; SearchContactsActivity then runs the search
 * over them. Back leaves the shared lists as they were.
 */
public class AdvancedSearchContactsFragment extends Fragment {

	/**
	 * Static, so they outlive this fragment: the next instance starts from the conditions of the
	 * last accepted search, and search replaces their contents with new FilterCondition objects
	 * built from the working ones.
	 */
	public static ArrayList<FilterCondition> mFilterContactCondition = new ArrayList<FilterCondition>();
	public static ArrayList<FilterCondition> mFilterCategoryCondition = new ArrayList<FilterCondition>();
	public static ArrayList<FilterCondition> mFilterDateCondition = new ArrayList<FilterCondition>();

	/**
	 * Contact field types in the order of the field spinner's entries (lists_search_field_array).
	 */
	private static final int[] FIELD_TYPES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13 };

	// The conditions being edited; copied to the shared lists only by the search button.
	private final ArrayList<FilterCondition> mContactConditions = new ArrayList<FilterCondition>();
	private final ArrayList<FilterCondition> mCategoryConditions = new ArrayList<FilterCondition>();
	private final ArrayList<FilterCondition> mDateConditions = new ArrayList<FilterCondition>();

	private LinearLayout mContactLayout;
	private LinearLayout mCategoryLayout;
	private LinearLayout mDateLayout;
	/**
	 * Filled on first use by getCategories and reused for the life of this instance, so categories
	 * added or renamed meanwhile are not seen until a new fragment is made.
	 */
	private ArrayList<GroupModel> mCategories;

	public static AdvancedSearchContactsFragment newInstance() {
		return new AdvancedSearchContactsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the working lists are filled before the first
		// showConditions builds their rows.
		copyConditions(mFilterContactCondition, mContactConditions);
		copyConditions(mFilterCategoryCondition, mCategoryConditions);
		copyConditions(mFilterDateCondition, mDateConditions);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_advancedsearchcontacts, container, false);
		mContactLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_ContactConditions);
		mCategoryLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_CategoryConditions);
		mDateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_DateConditions);

		rootView.findViewById(R.id.frameLayout_BackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
		rootView.findViewById(R.id.frameLayout_SearchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search();
			}
		});
		rootView.findViewById(R.id.button_AddContactCondition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new contact row starts on the first spinner entry (type 0); if its value is
				// still blank at search time it is dropped.
				mContactConditions.add(new FilterCondition(FIELD_TYPES[0]));
				showConditions();
			}
		});
		rootView.findViewById(R.id.button_AddCategoryCondition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCategoryDialog();
			}
		});
		rootView.findViewById(R.id.button_AddDateCondition).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(getActivity(), AdvancedSearchDateActivity.class),
						AdvancedSearchDateActivity.REQUEST_CODE_ADVANCED_SEARCH);
			}
		});

		showConditions();
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled date screen, or one returning no Intent, adds nothing.
		if (requestCode == AdvancedSearchDateActivity.REQUEST_CODE_ADVANCED_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
			// The date type falls back to TYPE_CREATE_TIME when the extra is missing.
			FilterCondition condition = new FilterCondition(data.getIntExtra(AdvancedSearchDateActivity.INTENT_DATE_TYPE, FilterCondition.TYPE_CREATE_TIME));
			condition.mValue1 = data.getStringExtra(AdvancedSearchDateActivity.INTENT_DATE_START);
			condition.mValue2 = data.getStringExtra(AdvancedSearchDateActivity.INTENT_DATE_END);
			mDateConditions.add(condition);
			showConditions();
		}
	}

	/**
	 * Contact conditions left without a value are dropped. With no condition left, nothing is
	 * stored and a tip is shown.
	 */
	private void search() {
		ArrayList<FilterCondition> contactConditions = new ArrayList<FilterCondition>();
		for (FilterCondition condition : mContactConditions) {
			// Whitespace-only values such as "  " count as empty; they are left out of the stored
			// search but stay in mContactConditions, so their rows remain on screen.
			if (condition.mValue1.trim().length() > 0) {
				contactConditions.add(condition);
			}
		}
		// Example: two blank contact rows and no other conditions give 0 + 0 + 0, so the tip is
		// shown and the shared lists keep the previous search.
		if (contactConditions.size() + mCategoryConditions.size() + mDateConditions.size() == 0) {
			Toast.makeText(getActivity(), R.string.lists_search_no_condition, Toast.LENGTH_SHORT).show();
			return;
		}

		// The shared lists get new objects, so later edits through this screen's row listeners
		// can't change the stored search.
		copyConditions(contactConditions, mFilterContactCondition);
		copyConditions(mCategoryConditions, mFilterCategoryCondition);
		copyConditions(mDateConditions, mFilterDateCondition);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	private static void copyConditions(ArrayList<FilterCondition> from, ArrayList<FilterCondition> to) {
		// Clearing first makes this a replace, not an append; every call passes two different
		// lists, which this needs, or the clear would empty the source too.
		to.clear();
		for (FilterCondition condition : from) {
			to.add(new FilterCondition(condition));
		}
	}

	private void showConditions() {
		showConditions(mContactLayout, mContactConditions);
		showConditions(mCategoryLayout, mCategoryConditions);
		showConditions(mDateLayout, mDateConditions);
	}

	/**
	 * One row per condition. The first row of a group has no operator: it starts the group's
	 * result.
	 */
	private void showConditions(LinearLayout layout, final ArrayList<FilterCondition> conditions) {
		// The group is rebuilt from scratch each time, dropping the old rows together with their
		// listeners.
		layout.removeAllViews();
		for (int i = 0; i < conditions.size(); i++) {
			final FilterCondition condition = conditions.get(i);
			View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_advancedsearch_condition, layout, false);

			Spinner operator = (Spinner) row.findViewById(R.id.spinner_Operator);
			// INVISIBLE rather than GONE keeps the operator's space, so the first row lines up
			// with the rows below it.
			operator.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
			// Entry 0 is AND and entry 1 is OR; any value other than CONDITION_AND shows as OR.
			operator.setSelection(condition.mCondition == FilterCondition.CONDITION_AND ? 0 : 1);
			operator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					condition.mCondition = position == 0 ? FilterCondition.CONDITION_AND : FilterCondition.CONDITION_OR;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			Spinner field = (Spinner) row.findViewById(R.id.spinner_Field);
			EditText value = (EditText) row.findViewById(R.id.editText_Value);
			TextView text = (TextView) row.findViewById(R.id.textView_Value);
			// Compared by identity: only the contact list gets an editable field spinner and text
			// box; category and date rows show a read-only description.
			if (conditions == mContactConditions) {
				text.setVisibility(View.GONE);
				// Finds the spinner entry of the stored type, e.g. type 13 is entry 11; a type not
				// in FIELD_TYPES selects nothing here.
				for (int position = 0; position < FIELD_TYPES.length; position++) {
					if (FIELD_TYPES[position] == condition.mFiledType) {
						field.setSelection(position);
					}
				}
				field.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						condition.mFiledType = FIELD_TYPES[position];
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// The text is set before the watcher is added, so filling the box does not count
				// as an edit.
				value.setText(condition.mValue1);
				value.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Each keystroke updates the working condition directly; no rebuild is
						// needed.
						condition.mValue1 = s.toString();
					}
				});
			} else {
				field.setVisibility(View.GONE);
				value.setVisibility(View.GONE);
				text.setText(describe(condition));
			}

			row.findViewById(R.id.textView_Remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Rebuilding every group after removal lets the next row become first and hide
					// its operator.
					conditions.remove(condition);
					showConditions();
				}
			});
			layout.addView(row);
		}
	}

	private String describe(FilterCondition condition) {
		// Names are joined in getCategories order, e.g. picked ids "5" and "101" give "Work,
		// Clients"; ids of categories no longer listed are skipped, so the text can be empty.
		if (condition.mFiledType == FilterCondition.TYPE_CATEGORY) {
			String names = "";
			for (GroupModel category : getCategories()) {
				if (condition.mValues.contains(String.valueOf(category.mID))) {
					names += (names.length() > 0 ? ", " : "") + category.mNameExt;
				}
			}
			return names;
		}
		// The format string gets the start and end dates, with null shown as an empty string.
		int format = condition.mFiledType == FilterCondition.TYPE_CREATE_TIME ? R.string.lists_search_date_created : R.string.lists_search_date_modified;
		return getString(format, condition.mValue1 != null ? condition.mValue1 : "", condition.mValue2 != null ? condition.mValue2 : "");
	}

	/**
	 * Every category a card can be filed in; "all contacts" (1) is left out.
	 */
	private ArrayList<GroupModel> getCategories() {
		if (mCategories == null) {
			mCategories = new ArrayList<GroupModel>();
			for (GroupModel category : Group.queryGroups(false)) {
				// Leaving out ID 1 keeps "all contacts" out of both the dialog and the
				// descriptions.
				if (category.mID != 1) {
					GroupManager.updateGroupName(getActivity(), category);
					mCategories.add(category);
				}
			}
		}
		return mCategories;
	}

	private void showCategoryDialog() {
		final ArrayList<GroupModel> categories = getCategories();
		String[] names = new String[categories.size()];
		// All entries start unchecked, so each dialog builds a new condition rather than editing
		// an earlier one; indexes match categories and names.
		final boolean[] checked = new boolean[categories.size()];
		for (int i = 0; i < categories.size(); i++) {
			names[i] = categories.get(i).mNameExt;
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.lists_search_categories)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Picks are only recorded here; they become a condition only when OK is
						// pressed.
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FilterCondition condition = new FilterCondition(FilterCondition.TYPE_CATEGORY);
						for (int i = 0; i < categories.size(); i++) {
							if (checked[i]) {
								// IDs are stored as strings, the same form describe looks for with
								// String.valueOf.
								condition.mValues.add(String.valueOf(categories.get(i).mID));
							}
						}
						// No category picked adds nothing: an empty id list is no condition.
						if (condition.mValues.size() > 0) {
							mCategoryConditions.add(condition);
							showConditions();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
