package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.categorypicker.CategoryPickerFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;

/**
 * Hosts CategoryPickerFragment. Extra "mode": 0 hands the picked category IDs back, 1 applies them
 * to mCardList. Extra "category_id_list": the IDs shown checked. Back leaves with RESULT_CANCELED.
 */
public class CategoryPickerActivity extends FragmentActivity {

    // Cards of mode 1, set by the caller before starting this activity.
    public static ArrayList<CardModel> mCardList;
    // Set once a new category has been stored from this screen.
    public static boolean mIsEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorypicker);

        if (savedInstanceState == null) {
            mIsEdited = false;
            int mode = getIntent().getIntExtra("mode", 0);
            ArrayList<Integer> categoryIDList = getIntent().getIntegerArrayListExtra("category_id_list");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_CategoryPickerFragment, CategoryPickerFragment.newInstance(mode, categoryIDList))
                    .commit();
        }
    }
}
