package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.exportPage.ExportFragment;

import java.util.ArrayList;

/**
 * Export screen for the cards whose IDs come in the extra "card_id_list". It hosts ExportFragment
 * (the destinations); ShareFragment is stacked above it for the file formats.
 */
public class ExportActivity extends FragmentActivity {
    public static final String INTENT_ID_CARD_ID_LIST = "card_id_list";

    /**
     * The destination tapped last: 0 phone contacts, 1 local storage, 2 Dropbox, 3 Google Drive.
     */
    public static int mClickedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        if (savedInstanceState == null) {
            mClickedPosition = -1;
            ArrayList<String> cardIDs = getIntent().getStringArrayListExtra(INTENT_ID_CARD_ID_LIST);
            if (cardIDs == null) {
                cardIDs = new ArrayList<>();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_ExportFragment, ExportFragment.newInstance(cardIDs))
                    .commit();
        }
    }
}
