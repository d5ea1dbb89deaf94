/*
 * Hosts the advanced contact search screen by putting a new AdvancedSearchContactsFragment into
 * this activity's frame.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;

public class AdvancedSearchContactsActivity extends FragmentActivity {
    /**
     * Request code for starting this screen, so a caller can tell its result apart from other
     * activities' results.
     */
    public final static int REQUEST_CODE_ADVANCED_SEARCH = 9040;
    public static final String LOCAL_MODE = "LOCAL_MODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advancedsearchcontacts);
        // The fragment is replaced on every create, so after recreation a fresh fragment takes the
        // place of the one the system restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_AdvancedSearchContactsFragment, AdvancedSearchContactsFragment.newInstance()).commit();
    }
}
