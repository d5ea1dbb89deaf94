/*
 * Hosts the advanced date search screen by putting a new AdvancedSearchDateFragment into its
 * frame, and defines the intent keys for the date criteria.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchDateFragment;

public class AdvancedSearchDateActivity extends FragmentActivity {
    public final static int REQUEST_CODE_ADVANCED_SEARCH = 9050;

    /**
     * Intent extra keys for the date kind, the value kind and the start and end of the range; this
     * class only defines them.
     */
    public static final String INTENT_DATE_TYPE = "INTENT_DATE_TYPE";
    public static final String INTENT_DATE_VALUE_TYPE = "INTENT_DATE_VALUE_TYPE";
    public static final String INTENT_DATE_START = "INTENT_DATE_START";
    public static final String INTENT_DATE_END = "INTENT_DATE_END";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advancedsearch_date);
        // The frame id is the same one the contacts search screen uses, but here it is looked up
        // in the date layout; a fresh fragment replaces any restored one on each create.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_AdvancedSearchContactsFragment, AdvancedSearchDateFragment.newInstance()).commit();
    }
}
