package com.zenvetia.bcr.worldcard.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the main screen. Subclasses commit their fragment transactions with
 * commitAllowingStateLoss, so a transaction that arrives after the state was saved (a task ending
 * while the activity is in the background) does not throw.
 */
public class FragmentStateLossActivity extends FragmentActivity {
}
