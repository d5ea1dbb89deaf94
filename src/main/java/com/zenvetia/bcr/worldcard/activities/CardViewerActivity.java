/*
 * Shows one card from the static mCustomSimpleCardList in a pager fragment, after checking that
 * the card still exists. The list type and start position come from the launching intent, or from
 * saved state when the activity is recreated, and the position is kept in the static
 * mPagerPosition. Results from the editor and other screens are checked against the card at
 * mPagerPosition, and the viewer then closes, refreshes its pages or rebuilds them. The back key
 * always finishes with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class CardViewerActivity extends FragmentActivity {
    private static final String TAG = "CardViewerActivity";

    /* constant */
    public static final int REQUEST_CODE_CARD_VIEWER = 9001;
    public static final String INTENT_ID_QUERY_LIST_TYPE = "query_list_type";
    public static final String INTENT_ID_GROUP_ID = "group_id";
    public static final String INTENT_ID_CLICK_POSITION = "click_position";

    /**
     * Mode passed to CardViewerPagerFragment.newInstance when the pager is created.
     */
    public static final class QUERY_LIST_TYPE {
        public static final int NORMAL = 0;
        public static final int TRANSLATE = 1;
        public static final int READ_ONLY = 2;
        public static final int ACTION_ONLY = 3;
    }

    /* local variable */
    private int mQueryListType = QUERY_LIST_TYPE.NORMAL;

    /* local fragment */
    private CardViewerPagerFragment mCardViewerPagerFragment = null;

    /* public variable */
    public static LinkedList<CardModel> mCustomSimpleCardList = new LinkedList<CardModel>();
    /**
     * Static, so its value outlives this activity; onCreate overwrites it on every create.
     */
    public static int mPagerPosition = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	Log.d(TAG, "CardViewerActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Saved so that a recreated viewer reopens at the same page and mode instead of the
        // intent's values.
        outState.putInt("mQueryListType", mQueryListType);
        outState.putInt("mPagerPosition", mPagerPosition);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "CardViewerActivity onCreate");
        setContentView(R.layout.activity_cardviewer);

        // Defaults for a launch whose intent lacks these extras: NORMAL mode, first page.
        mQueryListType = QUERY_LIST_TYPE.NORMAL;
        mPagerPosition = 0;
        if (savedInstanceState == null) {
	        if (getIntent() != null) {
	            mQueryListType = getIntent().getIntExtra(INTENT_ID_QUERY_LIST_TYPE, mQueryListType);
	            mPagerPosition = getIntent().getIntExtra(INTENT_ID_CLICK_POSITION, mPagerPosition);
	        }
        }
        else
        {
        	mQueryListType = savedInstanceState.getInt("mQueryListType");
        	mPagerPosition = savedInstanceState.getInt("mPagerPosition");
        }

        // The list must already hold cards when this runs. With an empty list, 0 < 0 fails and the
        // activity just finishes; with five cards and position 3, the id of the fourth card is
        // checked in the database.
        if (mPagerPosition < mCustomSimpleCardList.size()) {
        	if (Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1)) {
        		mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(mQueryListType);
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commit();
        	} else {
        		// The toast appears only on a fresh launch, so a recreated viewer whose card is
        		// gone closes without a message.
        		if (savedInstanceState == null)
        			Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show(); 
                finish();                        
        	}
        } else {
            finish();
        }
    }

	// Lifecycle
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);       
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always reports RESULT_OK to the caller, even when nothing changed.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
        	setResult(RESULT_OK);
            finish();
            return true;
        }	
        else
        {
        	return super.onKeyDown( keyCode, event );
        }
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (resultCode == RESULT_OK) {
            // Results from request codes 2001 and 9022 and from the editor are handled together.
            if (requestCode == 2001
            		|| requestCode == 9022 
            		|| requestCode == CardEditorActivity.REQUEST_CODE_EDITOR) {

                // When the result asks to return to the main screen, this viewer passes RESULT_OK
                // on and closes.
                if (data != null && data.hasExtra("return_to_main") && data.getBooleanExtra("return_to_main", false)) {                	
                    setResult(RESULT_OK);
                    finish();
                } else {                	
                    // check if card exists to prevent exception if card is deleted in card editor
                    if (!Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1)) {
                        finish();
                        return;
                    }

                    // Code 2001 reruns the fragment's onResume, while the editor and 9022 only
                    // tell the pager adapter to redraw its pages.
                    if (requestCode == 2001) {
                        if (mCardViewerPagerFragment != null)
                            mCardViewerPagerFragment.onResume();
                    }
                    else
                    {
                        if (mCardViewerPagerFragment != null && mCardViewerPagerFragment.mCardViewerPagerAdapter != null) {
                            mCardViewerPagerFragment.mCardViewerPagerAdapter.notifyDataSetChanged();
                        }                    	
                    }
                }
            } else if (requestCode == NoteActivity.REQUEST_CODE_NOTE) {
                // After the note screen, the viewer closes only if its card no longer exists.
                if (!Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1)) {
                    finish();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // check if card exists to prevent exception if card is deleted in card editor
            if (!Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, 1))
                return;

            // On a cancelled result, a missing card just ends the handling and the viewer stays
            // open; a cancelled editor still makes the adapter redraw.
            if (requestCode == CardEditorActivity.REQUEST_CODE_EDITOR) {
                if (mCardViewerPagerFragment != null && mCardViewerPagerFragment.mCardViewerPagerAdapter != null) {
                    mCardViewerPagerFragment.mCardViewerPagerAdapter.notifyDataSetChanged();
                }                    
            }         	
        }
    }
}
