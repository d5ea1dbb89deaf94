/*
 * Drives a cover-flow carousel of cards, with the centred card's name, a group name, one phone,
 * email or address value at a time, and a letter index bar for jumping through the list. Card
 * lists, adapters and the current selection live in static fields on MainActivity, and the
 * activity's mSlidingTabPosition picks the group list (0) or the favorites list (any other value).
 * onCreateView binds the views; onActivityCreated then wires every listener, builds the index bar
 * and calls refreshCoverFlow, which restores the previous selection by card ID. Scroll callbacks
 * update the name, the index-bar highlight and the data panel, and a refresh asked for mid-scroll
 * waits until the scroll settles.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;

/**
 * Must be hosted by MainActivity: nearly every method casts mActivity to it and reads its static
 * lists, adapters and selection fields.
 */
public class CoverFlowFragment extends Fragment
{
    private static final String TAG = "CoverFlowFragment";

    /**
     * Set in onAttach and never cleared; isFragmentAlive checks it before refreshCoverFlow does
     * any work.
     */
    private Activity mActivity;

    // TextView
    private TextView mTextViewNoData;
    private TextView mTextViewName;
    private TextView mTextViewGroupName;
    private TextView mTextViewData;
    private LinearLayout mFrameData;
    
    private FrameLayout mButtonLeft;
    private FrameLayout mButtonRight;
    private FrameLayout mButtonPhone;
    private FrameLayout mButtonEmail;
    private FrameLayout mButtonMap;
    private FrameLayout mButtonAction;

    /**
     * Public so other code can reach the carousel; set to null in onDestroyView, which
     * refreshCoverFlow checks before using it.
     */
    public FeatureCoverFlow mCoverFlow;

    /**
     * Field type of the open data panel: 3 address, 6 phone, 7 email, or -1 (set in
     * onActivityCreated) when none has been opened. It picks the intent in the action button and
     * the type to reload after a scroll.
     */
    private int mLastSelectedFieldType;
    /**
     * Card whose fields fill the data panel, or null when the last load found no card at the
     * carousel position; the action button does nothing while it is null.
     */
    private CardModel mSelectedCard;
    /**
     * Values shown by the data panel for mSelectedCard; loadSelectedFieldList replaces it with an
     * empty list before each lookup.
     */
    private ArrayList<CardFieldModel> mSelectedFieldList;
    /**
     * Position in mSelectedFieldList of the value shown in the panel; reset to 0 on each load.
     */
    private int mIndexOfSelectedField;

    // IndexBar
    private LinearLayout mIndexerBarLinearLayout;
    /**
     * Pop-up that shows the letter under the finger while the index bar is touched;
     * setSelectedIndex shows or hides it.
     */
    private TextView mShowIndexerText;
    /**
     * Letter the bar was last drawn for; drawIndexBar skips all work when asked for the same
     * letter again without forceUpdate.
     */
    private String mLastIndexLetter = "";
    /**
     * Every letter of the current sort language, in order;
     * MainActivity.mSelectedIndexLetterPosition indexes into it. Empty until drawIndexBar first
     * rebuilds the bar.
     */
    private String [] mIndexBarTable = new String[0];
    /**
     * Pixel width of one bar bucket, the bar width divided by the number of buckets; stays 0 until
     * the bar has been laid out, and touch handling ignores the x position while it is 0.
     */
    private int mSubWidth = 0;
    /**
     * Start position in mIndexBarTable of each visible bar cell, ascending; cell i covers table
     * positions from entry i up to, not including, entry i+1, and the last cell covers the rest.
     */
    private int [] mIndexBarTableInterval = new int [0];

    /**
     * True between onScrolling and onScrolledToPosition; refreshCoverFlow defers its work while it
     * is set.
     */
    private boolean mIsScrolling = false;

    /**
     * Set when refreshCoverFlow is called mid-scroll; onScrolledToPosition runs the deferred
     * refresh and clears it.
     */
    private boolean mRefreshAfterScrolled = false;

    /**
     * Returns a new fragment with no arguments; all its state is read later from MainActivity.
     */
    public static synchronized CoverFlowFragment newInstance()
    {
        return new CoverFlowFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        Log.d(TAG, "onAttach");

        super.onAttach(context);

        // Keeps the host as an Activity; later calls cast it to MainActivity, so attaching to any
        // other host fails at those casts.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate savedInstanceState = " + savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    /**
     * Writes nothing into outState and skips super, so no state is carried over; it is rebuilt
     * from MainActivity's static fields instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Do nothing.
    }

    /**
     * Loads the card at the carousel's current position and the field values for type 3 (address,
     * normalized group 4), 6 (phone, group 1) or 7 (email, group 2), then shows the first value.
     * Any other type leaves an empty list and no card. Calling it twice with the same type toggles
     * the panel; with an empty result the panel text, visibility and mLastSelectedFieldType are
     * left as they were, and the caller shows the "none" toast. The arrow buttons always end up
     * matching the new list.
     */
    private void loadSelectedFieldList(int type)
    {
        int position;

        // Initialize.
        mSelectedCard = null;
        mSelectedFieldList = new ArrayList<CardFieldModel>();

        // The scroll position indexes MainActivity.mGroupCardList or mFavoritesList directly, so
        // those lists must be in the same order as the carousel adapters; an out-of-range position
        // leaves the card null and the list empty.
        position = mCoverFlow.getScrollPosition();
        switch (type)
        {
            // Address
            case 3:
                if (((MainActivity) mActivity).mSlidingTabPosition == 0)
                {
                    if ( (position >= 0) && (position < MainActivity.mGroupCardList.size()) )
                    {
                        // Retrieve the selected card and field list.
                        mSelectedCard = Card.queryCompletedCard(mActivity, MainActivity.mGroupCardList.get(position).mID);
                        // Addresses come from normalized group 4, which the action button later
                        // passes through getMapSearchableAddress using the field's mData.
                        mSelectedFieldList = mSelectedCard.mNormalizedFields.get(4);
                    }
                }
                else
                {
                    if ( (position >= 0) && (position < MainActivity.mFavoritesList.size()) )
                    {
                        // Retrieve the selected card and field list.
                        mSelectedCard = Card.queryCompletedCard(mActivity, MainActivity.mFavoritesList.get(position).mID);
                        mSelectedFieldList = mSelectedCard.mNormalizedFields.get(4);
                    }
                }
                break;
                
            // Phone
            case 6:
                if (((MainActivity) mActivity).mSlidingTabPosition == 0)
                {
                    if ( (position >= 0) && (position < MainActivity.mGroupCardList.size()) )
                    {
                        // Retrieve the selected card and field list.
                        mSelectedCard = Card.queryCompletedCard(mActivity, MainActivity.mGroupCardList.get(position).mID);
                        mSelectedFieldList = mSelectedCard.mNormalizedFields.get(1);
                    }
                }
                else
                {
                    if ( (position >= 0) && (position < MainActivity.mFavoritesList.size()) )
                    {
                        // Retrieve the selected card and field list.
                        mSelectedCard = Card.queryCompletedCard(mActivity, MainActivity.mFavoritesList.get(position).mID);
                        mSelectedFieldList = mSelectedCard.mNormalizedFields.get(1);
                    }
                }
                break;
                
            // Email
            case 7:
                if (((MainActivity) mActivity).mSlidingTabPosition == 0)
                {
                    if ( (position >= 0) && (position < MainActivity.mGroupCardList.size()) )
                    {
                        // Retrieve the selected card and field list.
                        mSelectedCard = Card.queryCompletedCard(mActivity, MainActivity.mGroupCardList.get(position).mID);
                        mSelectedFieldList = mSelectedCard.mNormalizedFields.get(2);
                    }
                }
                else
                {
                    if ( (position >= 0) && (position < MainActivity.mFavoritesList.size()) )
                    {
                        // Retrieve the selected card and field list.
                        mSelectedCard = Card.queryCompletedCard(mActivity, MainActivity.mFavoritesList.get(position).mID);
                        mSelectedFieldList = mSelectedCard.mNormalizedFields.get(2);
                    }
                }
                break;
        }
        // Every load starts the panel at the first value, e.g. a card with three phone numbers
        // shows number 0 with only the right arrow visible.
        mIndexOfSelectedField = 0;
        if (mSelectedFieldList.size() > 0){
            mTextViewData.setText(mSelectedFieldList.get(0).mValue);
            // Same button again: a visible panel becomes INVISIBLE, and an INVISIBLE or GONE one
            // becomes VISIBLE. After a scroll hides it (GONE), reloading the same type shows it
            // again for the new card.
            if (mLastSelectedFieldType == type){
                mFrameData.setVisibility(mFrameData.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
            else {
                mFrameData.setVisibility(View.VISIBLE);
            }

            mLastSelectedFieldType = type;
        }
        // With an index of 0 the left arrow is always hidden; the right arrow shows only when at
        // least two values exist.
        mButtonLeft.setVisibility(hasPreviousField() ? View.VISIBLE : View.INVISIBLE);
        mButtonRight.setVisibility(hasNextField() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_coverflow, container, false);

        // TextView.
        mTextViewNoData = (TextView) view.findViewById(R.id.textView_NoData);
        mTextViewName   = (TextView) view.findViewById(R.id.textView_Name);
        mTextViewGroupName = (TextView) view.findViewById(R.id.textView_GroupName);
        mTextViewData = (TextView) view.findViewById(R.id.textView_Data);
        mFrameData = (LinearLayout) view.findViewById(R.id.linearLayout_DataFrame);

        // Buttons.
        mButtonLeft = (FrameLayout) view.findViewById(R.id.frameLayout_LeftButton);
        mButtonRight = (FrameLayout) view.findViewById(R.id.frameLayout_RightButton);
        mButtonPhone = (FrameLayout) view.findViewById(R.id.frameLayout_PhoneButton);
        mButtonEmail = (FrameLayout) view.findViewById(R.id.frameLayout_EmailButton);
        mButtonMap = (FrameLayout) view.findViewById(R.id.frameLayout_MapButton);
        mButtonAction = (FrameLayout) view.findViewById(R.id.frameLayout_ActionButton);
        // FeatureCoverFlow
        mCoverFlow = (FeatureCoverFlow) view.findViewById(R.id.coverFlow);

        // IndexBar
        mIndexerBarLinearLayout = (LinearLayout) view.findViewById(R.id.linearLayout_IndexBar_coverflow);
        mShowIndexerText = (TextView) view.findViewById(R.id.textView_SelectedIndexLetter_coverflow);

        return (view);
    }

    /**
     * Runs once the views exist: sizes the name label, fills the group name, resets the data
     * panel, wires the arrow, field and action buttons, attaches the tab's adapter and scroll
     * listener, sets up index-bar touch handling, then builds the bar with forceUpdate and
     * refreshes the selection.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        mTextViewNoData.setVisibility(View.GONE);

        final Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The name label gets the screen width minus twice the value convertDpToPixel gives for
        // 192; for example a 1080-pixel screen at 2 pixels per dp gives 1080 - 384 * 2 = 312
        // pixels.
        mTextViewName.getLayoutParams().width = size.x - (int) (ImageManager.convertDpToPixel(192.0F, mActivity) * 2.0F);
        mTextViewName.setText("");
        if (mTextViewGroupName != null){
            // Shows the name of the group in MainActivity.mGroupID, or of group 2 on the favorites
            // tab.
            GroupModel selectedGroup = Group.queryGroup(MainActivity.mGroupID);
            if (((MainActivity) mActivity).mSlidingTabPosition == 1){
                selectedGroup = Group.queryGroup(2);
            }
            if (selectedGroup != null){
                GroupManager.updateGroupName(mActivity, selectedGroup);
                mTextViewGroupName.setText(selectedGroup.mNameExt);
            } else {
                // When that group cannot be found, MainActivity.mGroupID is reset to 100 and that
                // group's name is shown; the result is not checked for null again.
                MainActivity.mGroupID = 100;
                selectedGroup = Group.queryGroup(MainActivity.mGroupID);
                GroupManager.updateGroupName(mActivity, selectedGroup);
                mTextViewGroupName.setText(selectedGroup.mNameExt);
            }
        }
        mTextViewData.setText("");
        // -1 matches none of 3, 6 or 7, so the first field-button press always opens the panel
        // instead of toggling it.
        mLastSelectedFieldType = -1;
        mFrameData.setVisibility(View.GONE);

        // Steps back one value when possible, then recomputes both arrows so the left one hides on
        // the first value and the right one reappears.
        mButtonLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (hasPreviousField())
                {
                    mIndexOfSelectedField--;
                    mTextViewData.setText(mSelectedFieldList.get(mIndexOfSelectedField).mValue);
                }
                v.setVisibility(hasPreviousField() ? View.VISIBLE : View.INVISIBLE);
                mButtonRight.setVisibility(hasNextField() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Mirror of the left button: steps forward while a next value exists and hides itself on
        // the last value.
        mButtonRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (hasNextField())
                {
                    mIndexOfSelectedField++;
                    mTextViewData.setText(mSelectedFieldList.get(mIndexOfSelectedField).mValue);
                }
                v.setVisibility(hasNextField() ? View.VISIBLE : View.INVISIBLE);
                mButtonLeft.setVisibility(hasPreviousField() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Phone, email and map buttons each load their field type; after the load the list is
        // empty or null only when the card has no such field or no card sits at the position.
        mButtonPhone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadSelectedFieldList(6);

                if ( (mSelectedFieldList == null) || (mSelectedFieldList.size() <= 0) )
                {
                    Toast.makeText(mActivity, R.string.Tip_NoPhone, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mButtonEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadSelectedFieldList(7);

                if ( (mSelectedFieldList == null) || (mSelectedFieldList.size() <= 0) )
                {
                    Toast.makeText(mActivity, R.string.Tip_NoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mButtonMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadSelectedFieldList(3);

                if ( (mSelectedFieldList == null) || (mSelectedFieldList.size() <= 0) )
                {
                    Toast.makeText(mActivity, R.string.Tip_NoAddress, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Runs the intent for the value on show, chosen by the type last loaded, after storing the
        // field's action in the database.
        mButtonAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The index check keeps a stale index from reading past a shorter list loaded
                // later, e.g. index 2 after switching to a card with one email.
                if (mSelectedCard != null && mIndexOfSelectedField < mSelectedFieldList.size()){
                    CardFieldModel field = mSelectedFieldList.get(mIndexOfSelectedField);

                    // An action of 0 from getActionByFieldType means the field has no action, and
                    // then nothing is stored or launched.
                    int lastAction = CardModelManager.getActionByFieldType(field.mType, field.mSubtype);

                    switch (mLastSelectedFieldType) {
                        // Address
                        case 3:
                            if (lastAction != 0) {
                                // Update LastAction in DB.
                                Card.updateLastAction(mSelectedCard.mID, lastAction);

                                // Parse searchable address.
                                String searchableAddress = CardModelManager.getMapSearchableAddress(field.mData);
                                // Open Map app
                                ActionManager.doActionIntentAddress(mActivity, searchableAddress);
                            }
                            break;
                        // Phone
                        case 6:
                            if(lastAction != 0){
                                // Update LastAction in DB.
                                Card.updateLastAction(mSelectedCard.mID, lastAction);

                                // Dial
                                ActionManager.doActionIntentPhone(mActivity, field.mValue);
                            }
                            break;
                        // Email
                        case 7:
                            if(lastAction != 0){
                                // Update LastAction in DB.
                                Card.updateLastAction(mSelectedCard.mID, lastAction);

                                // Send Email
                                ActionManager.doActionIntentEmail(mActivity, field.mValue);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // The adapter is picked once here from the tab; the scroll listener and refreshCoverFlow
        // read the tab again on each call.
        int sliding_position = ((MainActivity)mActivity).mSlidingTabPosition;
        // Set GroupCard as the cover flow adapter.
        if(sliding_position == 0) {
            mCoverFlow.setAdapter(MainActivity.mCoverFlowGroupCardAdapter);
        }
        else{
            mCoverFlow.setAdapter(MainActivity.mCoverFlowFavoritesAdapter);
        }
        mCoverFlow.setSelectedItemPosition(0);
        // onScrolling clears the name and hides the panel while the carousel moves;
        // onScrolledToPosition fills them in again for the card that settles in the centre.
        mCoverFlow.setOnScrollPositionListener(new FeatureCoverFlow.OnScrollPositionListener()
        {
            @Override
            public void onScrolledToPosition(int position)
            {
                String currentIndexLetter = "";
                CoverFlowAdapter.Item currentCard = null;


                // GroupCard
                if(((MainActivity)mActivity).mSlidingTabPosition == 0) {
                    // Positions outside the adapter are ignored, but mIsScrolling is still cleared
                    // and a pending refresh still runs below.
                    if ((position >= 0) && (position < MainActivity.mCoverFlowGroupCardAdapter.getCount())) {
                        currentCard = MainActivity.mCoverFlowGroupCardAdapter.getItemCard(position);
                        // Only entry items carry a card: their letter drives the index bar and
                        // their ID becomes MainActivity.mSelectedGroupCardID; a missing or blank
                        // name shows the no-name text.
                        if (currentCard instanceof CoverFlowAdapter.EntryItem) {
                            currentIndexLetter = ((CoverFlowAdapter.EntryItem) (MainActivity.mCoverFlowGroupCardAdapter.getItemCard(position))).mLetter;
                            MainActivity.mSelectedGroupCardID = ((CoverFlowAdapter.EntryItem) (MainActivity.mCoverFlowGroupCardAdapter.getItemCard(position))).mCardID;
                            // Fill the name for this card.
                            String mCurrenCardName = ((CoverFlowAdapter.EntryItem) currentCard).mPrimaryText;

                            if (StringUtil.isValid(mCurrenCardName)) {
                                mTextViewName.setText(mCurrenCardName);
                            } else {
                                // Set NoName note.
                                mTextViewName.setText(R.string.Com_NoName);
                            }
                        } else {
                            // Not an entry item: fall back to the first index letter.
                            MainActivity.mSelectedIndexLetterPosition = 0;
                            // Any other item maps to letter 0 of the index table and resets the
                            // stored letter position to 0.
                            currentIndexLetter = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                        }

                        // Redraw the current index bar.
                        if (!currentIndexLetter.equals(mLastIndexLetter)) {
                            // The redraw is posted to the bar's message queue so it runs after the
                            // current callback, once per change of letter.
                            final String finalCurrentIndexLetter = currentIndexLetter;
                            mIndexerBarLinearLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    drawIndexBar(mActivity, finalCurrentIndexLetter, false);
                                }
                            });
                        }
                        // Remove the card data field.
                        if (mFrameData.getVisibility() == View.VISIBLE &&
                                StringUtil.isValid(MainActivity.mSelectedGroupCardID) &&
                                mSelectedCard != null &&
                                StringUtil.isValid(mSelectedCard.mID) &&
                                !MainActivity.mSelectedGroupCardID.equals(mSelectedCard.mID)) {
                            // The panel is reloaded only when it is open and now belongs to a
                            // different card than the centred one; hiding it first lets the
                            // same-type toggle in loadSelectedFieldList show it again for the new
                            // card.
                            mFrameData.setVisibility(View.GONE);
                            loadSelectedFieldList(mLastSelectedFieldType);
                        }
                    }
                }
                else{
                    // Favorites Card
                    if ((position >= 0) && (position < MainActivity.mCoverFlowFavoritesAdapter.getCount())) {
                        currentCard = MainActivity.mCoverFlowFavoritesAdapter.getItemCard(position);
                        if (currentCard instanceof CoverFlowAdapter.EntryItem) {
                            MainActivity.mSelectedFavoriteCardID = ((CoverFlowAdapter.EntryItem) (MainActivity.mCoverFlowFavoritesAdapter.getItemCard(position))).mCardID;
                            // Fill the name for this card.
                            String mCurrenCardName = ((CoverFlowAdapter.EntryItem) currentCard).mPrimaryText;
                            if (StringUtil.isValid(mCurrenCardName)) {
                                mTextViewName.setText(mCurrenCardName);
                            } else {
                                // Set NoName note.
                                mTextViewName.setText(R.string.Com_NoName);
                            }
                        }
                        // Remove the card data field.
                        if (mFrameData.getVisibility() == View.VISIBLE &&
                                StringUtil.isValid(MainActivity.mSelectedFavoriteCardID) &&
                                mSelectedCard != null &&
                                StringUtil.isValid(mSelectedCard.mID) &&
                                !MainActivity.mSelectedFavoriteCardID.equals(mSelectedCard.mID)) {
                            mFrameData.setVisibility(View.GONE);
                            loadSelectedFieldList(mLastSelectedFieldType);
                        }
                    }
                }

                // The scroll ends here, so a refresh that came in mid-scroll is run now and the
                // flag is cleared after it.
                mIsScrolling = false;

                if (mRefreshAfterScrolled) {
                    refreshCoverFlow();
                    mRefreshAfterScrolled = false;
                }
            }

            @Override
            public void onScrolling() 
            {
                // Marks the scroll as active so refreshCoverFlow defers, and hides the panel and
                // name so stale data is not shown over a moving carousel.
                mIsScrolling = true;

                mFrameData.setVisibility(View.GONE);
                mTextViewName.setText("");
            }
        });

        // The letter pop-up starts hidden; the bar gets 16 dp of top and bottom padding as
        // converted by convertDpToPixel.
        setSelectedIndex("");
        mIndexerBarLinearLayout.setPadding(0, (int)ImageManager.convertDpToPixel(16.0F, mActivity), 0,
                (int)ImageManager.convertDpToPixel(16.0F, mActivity));
        // Only the group tab shows an index bar; the touch handler checks the tab again and does
        // nothing on other tabs.
        mIndexerBarLinearLayout.setVisibility(((MainActivity) mActivity).mSlidingTabPosition == 0 ? View.VISIBLE : View.GONE);
        // Touches are always consumed (true is returned). Down and move jump straight to a letter
        // under the finger; release settles on a letter that has cards, trying one neighbour when
        // it has none.
        mIndexerBarLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (((MainActivity) mActivity).mSlidingTabPosition == 0) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // Needs at least one bar cell and more than one card; otherwise the
                            // stored position is reset to 0 and the bar redrawn for the first
                            // letter.
                            if (mIndexBarTableInterval.length > 0 && MainActivity.mCoverFlowGroupCardAdapter.getItemCount() > 1) {
                                int xCoordinate = (int) event.getX();
                                if (mSubWidth > 0) {
                                    // The touched bucket is x / mSubWidth clamped to the cell
                                    // range, e.g. with mSubWidth 20 and 26 cells, x = 95 gives
                                    // bucket 4 and x = 900 gives bucket 25.
                                    int selectedFromIndex = Math.min(mIndexBarTableInterval.length - 1,
                                            Math.max(0, xCoordinate / mSubWidth));

                                    // Start table position of the touched bucket, used only when
                                    // the stored position has dropped to 0 and a letter after the
                                    // bucket start is tried.
                                    int selectedFromIndexInt = mIndexBarTableInterval[selectedFromIndex];

                                    // Use Previous Selected IndexLetter as standard.
                                    String targetIndexLetter = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                                    // The letter aimed at is the one stored by the last down or
                                    // move, which may sit inside the bucket rather than at its
                                    // start.
                                    setSelectedIndex(targetIndexLetter);

                                    // Direction of the neighbour search: true steps to a lower
                                    // table position, false to a higher one.
                                    boolean fromSmallToBig = true;
                                    boolean isIndexNotFound;
                                    // Each pass first looks for a card with the target letter and
                                    // scrolls to the first match. When none exists, the inner loop
                                    // steps once to a neighbour letter; the outer loop then either
                                    // scrolls to it or stops. For example, stored position 5 with
                                    // no cards moves to position 4, and if cards start with that
                                    // letter the next pass scrolls there.
                                    do {
                                        boolean isIndexFound = false;

                                        // Jump directly to IndexLetter if it's exist.
                                        for (int i = 0; i < MainActivity.mCoverFlowGroupCardAdapter.getItemCount(); i++) {
                                            // Each adapter item is cast to EntryItem here, so this
                                            // search needs every item in the group adapter to be
                                            // an entry.
                                            if (((CoverFlowAdapter.EntryItem) (MainActivity.mCoverFlowGroupCardAdapter.getItemCard(i))).mLetter.equals(targetIndexLetter)) {
                                                mCoverFlow.scrollToPosition(i);
                                                isIndexFound = true;
                                                break;
                                            }
                                        }

                                        if (isIndexFound) {
                                            // Jump to the target Index Letter.
                                            setSelectedIndex(targetIndexLetter);
                                            break;
                                        }

                                        if (MainActivity.mCoverFlowGroupCardAdapter.getItemCount() == 1) {
                                            // Only one card in group, jump to the first index.
                                            MainActivity.mSelectedIndexLetterPosition = 0;
                                            setSelectedIndex(targetIndexLetter);
                                            break;
                                        }

                                        // Jump to the most close IndexLetter if directly jump to IndexLetter failed.
                                        isIndexNotFound = false;
                                        // The neighbour is the next lower position while the
                                        // stored position is above 0; at 0 it jumps to the
                                        // position after the touched bucket's start (wrapping to 0
                                        // at the table end) and turns the direction upward.
                                        while (!isIndexFound && !isIndexNotFound) {
                                            if (MainActivity.mSelectedIndexLetterPosition > 0) {
                                                if (fromSmallToBig) {
                                                    MainActivity.mSelectedIndexLetterPosition--;
                                                } else {
                                                    MainActivity.mSelectedIndexLetterPosition++;
                                                }
                                                targetIndexLetter = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                                                setSelectedIndex(targetIndexLetter);
                                                // Reaching the last table position resets the stored
                                                // position to 0 and leaves this inner loop without
                                                // marking the letter as missing.
                                                if (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTable.length - 1) {
                                                    MainActivity.mSelectedIndexLetterPosition = 0;
                                                    break;
                                                }
                                            } else {
                                                MainActivity.mSelectedIndexLetterPosition = selectedFromIndexInt + 1;
                                                if (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTable.length - 1) {
                                                    MainActivity.mSelectedIndexLetterPosition = 0;
                                                }
                                                targetIndexLetter = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                                                setSelectedIndex(targetIndexLetter);
                                                fromSmallToBig = false;
                                            }

                                            for (int i = 0; i < MainActivity.mCoverFlowGroupCardAdapter.getItemCount(); i++) {
                                                if (((CoverFlowAdapter.EntryItem) (MainActivity.mCoverFlowGroupCardAdapter.getItemCard(i))).mLetter.equals(targetIndexLetter)) {
                                                    mCoverFlow.scrollToPosition(i);
                                                    isIndexFound = true;
                                                    break;
                                                }
                                            }
                                            // A neighbour with no cards ends both loops, so the
                                            // carousel stays where the last successful jump left
                                            // it.
                                            if (!isIndexFound) {
                                                isIndexNotFound = true;
                                            }
                                        }
                                    } while (!isIndexNotFound);
                                }
                            } else {
                                MainActivity.mSelectedIndexLetterPosition = 0;
                                drawIndexBar(mActivity, mIndexBarTable[MainActivity.mSelectedIndexLetterPosition], false);
                            }
                            // The pop-up hides on release whatever the search found; the final
                            // redraw below still highlights the stored position.
                            setSelectedIndex("");
                            break;
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            if (mSubWidth > 0)
                            {
                                // With a measured bar, touching clears the reload flag so
                                // drawIndexBar only recolours the existing cells instead of
                                // rebuilding them.
                                MainActivity.mIsIndexBarReload = false;
                            }
                            if (mIndexBarTableInterval.length > 0) {
                                int xCoordinate = (int) event.getX();
                                if (mSubWidth > 0) {
                                    int selectedFromIndex = Math.min(mIndexBarTableInterval.length - 1,
                                            Math.max(0, xCoordinate / mSubWidth));
                                    int selectedFromIndexInt = mIndexBarTableInterval[selectedFromIndex];
                                    // Down uses only the bucket start. Move adds the fraction of
                                    // the bucket crossed times the gap to the next bucket, e.g.
                                    // intervals 0, 3, 6 with mSubWidth 20 and x = 30 give bucket
                                    // 1, half of the gap of 3, so position 3 + 1 = 4.
                                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        if (selectedFromIndex < mIndexBarTableInterval.length - 1) {
                                            float additionalX = Math.max(0.0f, (float) (xCoordinate % mSubWidth) / mSubWidth);
                                            int additionalIndex = (int) ((mIndexBarTableInterval[selectedFromIndex + 1] - mIndexBarTableInterval[selectedFromIndex]) * additionalX);
                                            selectedFromIndexInt += additionalIndex;
                                        }
                                    }
                                    // Clamped to the last table position so the stored position
                                    // never passes the end of the letter table.
                                    MainActivity.mSelectedIndexLetterPosition = Math.min(mIndexBarTable.length - 1, selectedFromIndexInt);

                                    String targetIndexLetter = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                                    setSelectedIndex(targetIndexLetter);

                                    // Jump directly to IndexLetter if it's exist.
                                    for (int i = 0; i < MainActivity.mCoverFlowGroupCardAdapter.getItemCount(); i++) {
                                        if (((CoverFlowAdapter.EntryItem) (MainActivity.mCoverFlowGroupCardAdapter.getItemCard(i))).mLetter.equals(targetIndexLetter)) {
                                            // Jump to the target Index Letter.
                                            mCoverFlow.scrollToPosition(i);
                                            break;
                                        }
                                    }
                                }
                            }
                            // The data panel is hidden on every down and move, and also on any
                            // touch while the cell list is empty.
                            mFrameData.setVisibility(View.GONE);
                        }

                        // Redraw the current index bar.
                        if (mIndexBarTable != null && mIndexBarTable.length > 0) {
                            // Runs after every touch event on the group tab; drawIndexBar does
                            // nothing unless the letter at the stored position differs from the
                            // last one drawn.
                            drawIndexBar(mActivity, mIndexBarTable[MainActivity.mSelectedIndexLetterPosition], false);
                        }
                }
                return true;
            }
        });
        MainActivity.mIsIndexBarReload = true;
        drawIndexBar(mActivity, "", true);
        refreshCoverFlow();
    }

    /**
     * A valid letter is shown in the pop-up; an empty or otherwise invalid string clears and hides
     * it.
     */
    public void setSelectedIndex(String selectedIndexLetter)
    {
        if (mShowIndexerText != null)
        {
            if (StringUtil.isValid(selectedIndexLetter))
            {
                mShowIndexerText.setText(selectedIndexLetter);
                mShowIndexerText.setVisibility(View.VISIBLE);
            }
            else
            {
                mShowIndexerText.setText("");
                mShowIndexerText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the carousel back on the card selected before a data change, chosen by card ID rather
     * than position, and hides the data panel unless it still shows that same, unmodified card. It
     * does nothing when the fragment is going away or after onDestroyView, and only defers itself
     * during a scroll.
     */
    public void refreshCoverFlow()
    {
        Log.d(TAG, "refreshCoverFlow START [" + isFragmentAlive() + "]");

        if (!isFragmentAlive()) 
        {
            return;
        }

        // Defer the refresh until scrolling has finished.
        if (mIsScrolling)
        {
            // onScrolledToPosition calls this method again once the scroll settles.
            mRefreshAfterScrolled = true;

            return;
        }

        if (mCoverFlow == null)
        {
            return;
        }

        if (((MainActivity)mActivity).mSlidingTabPosition == 0)
        {
            // Both the adapter and the backing list must be non-empty; otherwise the carousel is
            // reset, the no-data text shown and the selection cleared.
            if ( (mCoverFlow.getAdapter() != null) &&
                 (mCoverFlow.getAdapter().getCount() > 0) &&
                 (MainActivity.mGroupCardList != null) &&
                 (MainActivity.mGroupCardList.size() > 0) )
            {
                int index = 0;
                // The old ID is kept in mLastSelectedGroupCardID while the list is searched, and
                // the selection is set again only if the card is still present.
                MainActivity.mLastSelectedGroupCardID = MainActivity.mSelectedGroupCardID;

                MainActivity.mSelectedGroupCardID = null;
                if (StringUtil.isValid(MainActivity.mLastSelectedGroupCardID))
                {
                    // Find the current index for the last selected card.
                    for (index = 0; index < MainActivity.mGroupCardList.size(); index++)
                    {
                        // Find the card by cardID.
                        CardModel card = MainActivity.mGroupCardList.get(index);
                        if (MainActivity.mLastSelectedGroupCardID.equals(card.mID))
                        {
                            MainActivity.mSelectedGroupCardID = MainActivity.mLastSelectedGroupCardID;
                            break;
                        }
                    }
                }

                // When the old card has gone, the search has run index up to the list size, so
                // index is put back to 0 and the first card becomes the selection; e.g. a deleted
                // third card moves the carousel to card 0.
                if (MainActivity.mSelectedGroupCardID == null)
                {
                    // Set first card as the selected card by default.
                    index = 0;
                    MainActivity.mSelectedGroupCardID = MainActivity.mGroupCardList.get(index).mID;
                }
                mCoverFlow.scrollToPosition(index);

                // Set card name.
                mTextViewNoData.setVisibility(View.GONE);
                // The name comes from the card list's display name, not from the adapter item as
                // in the scroll callback.
                mTextViewName.setText(MainActivity.mGroupCardList.get(index).mDisplayName);
            }
            else
            {
                // No card.
                MainActivity.mSelectedGroupCardID = null;

                // Reset and invalidate
                mCoverFlow.reset();
                mCoverFlow.invalidate();

                // No Data
                mTextViewNoData.setVisibility(View.VISIBLE);
                mTextViewName.setText("");
            }

            // Remove the card data field.
            if (MainActivity.mSelectedGroupCardID != null &&
                mSelectedCard != null &&
                mSelectedCard.mID != null &&
                MainActivity.mSelectedGroupCardID.equals(mSelectedCard.mID))
            {
                // Same card still selected: it is read again and the panel is kept only when its
                // modified time is unchanged, so edited values are never left on show.
                CardModel card = Card.querySimpleCard(mActivity, MainActivity.mSelectedGroupCardID);
                if (card.mModifiedTime.equals(mSelectedCard.mModifiedTime))
                {
                    return;
                }
            }
            // Reached for a different card, an edited card or no card, and hides the panel for all
            // of them.
            mFrameData.setVisibility(View.GONE);
        }
        else
        {
            // Favorites.
            if ( (mCoverFlow.getAdapter() != null) &&
                 (mCoverFlow.getAdapter().getCount() > 0) &&
                 (MainActivity.mFavoritesList != null) &&
                 (MainActivity.mFavoritesList.size() > 0) )
            {
                int index = 0;
                // Same restore as the group branch, working on the favorites list and
                // MainActivity's favorite-card IDs.
                MainActivity.mLastSelectedFavoriteCardID = MainActivity.mSelectedFavoriteCardID;
                MainActivity.mSelectedFavoriteCardID = null;
                if (StringUtil.isValid(MainActivity.mLastSelectedFavoriteCardID))
                {
                    // Find the current index for the last selected card.
                    for (index = 0; index < MainActivity.mFavoritesList.size(); index++)
                    {
                        // Find the card by cardID.
                        CardModel card = MainActivity.mFavoritesList.get(index);
                        if (MainActivity.mLastSelectedFavoriteCardID.equals(card.mID))
                        {
                            MainActivity.mSelectedFavoriteCardID = MainActivity.mLastSelectedFavoriteCardID;
                            break;
                        }
                    }
                }

                if (MainActivity.mSelectedFavoriteCardID == null)
                {
                    // Set first favorite card as the selected card by default.
                    index = 0;
                    MainActivity.mSelectedFavoriteCardID = MainActivity.mFavoritesList.get(index).mID;
                }
                mCoverFlow.scrollToPosition(index);

                // Set card name.
                mTextViewNoData.setVisibility(View.GONE);
                mTextViewName.setText(MainActivity.mFavoritesList.get(index).mDisplayName);
            }
            else
            {

                // No card.
                MainActivity.mSelectedFavoriteCardID = null;

                // Reset and invalidate
                mCoverFlow.reset();
                mCoverFlow.invalidate();

                // No Data
                mTextViewNoData.setVisibility(View.VISIBLE);
                mTextViewName.setText("");
            }

            // Remove the card data field.
            if (MainActivity.mSelectedFavoriteCardID != null &&
                    mSelectedCard != null &&
                    mSelectedCard.mID != null &&
                    MainActivity.mSelectedFavoriteCardID.equals(mSelectedCard.mID))
            {
                // As in the group branch, the panel survives only for the same favorite with an
                // unchanged modified time.
                CardModel card = Card.querySimpleCard(mActivity, MainActivity.mSelectedFavoriteCardID);
                if (card.mModifiedTime.equals(mSelectedCard.mModifiedTime))
                {
                    return;
                }
            }
            mFrameData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView()
    {
        Log.d(TAG, "onDestroyView");

        mCoverFlow.clearCache();
        mCoverFlow.releaseAllMemoryResources();
        // Nulling the carousel makes later refreshCoverFlow calls return early until a new view is
        // created.
        mCoverFlow = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }
    
    /**
     * Recolours or rebuilds the index bar so the cell holding the given letter is highlighted, but
     * only when forced or when the letter changed since the last call. Sort fields 0 and 1 use the
     * bar, 2 to 5 hide it, and any other value leaves it untouched. A rebuild happens whenever
     * MainActivity.mIsIndexBarReload is true, which is also forced while the bar is GONE;
     * otherwise the existing cells are only recoloured.
     */
    private void drawIndexBar(Context mContext, String indexLetter, boolean forceUpdate)
    {
        if ( forceUpdate ||
             (!indexLetter.equals(mLastIndexLetter)) )
        {
            // Stored before any branch, so a later call with the same letter is skipped even when
            // this call only hid the bar.
            mLastIndexLetter = indexLetter;

            if (mIndexerBarLinearLayout.getVisibility() == View.GONE)
            {
                MainActivity.mIsIndexBarReload = true;
            }

            final int sortField = AppPreferenceManager.getSortField(mContext);
            switch (sortField)
            {
                case 0: case 1:
                    // Recolour path: no views are created and mSubWidth is not recomputed, so it
                    // needs cells from an earlier rebuild.
                    if (!MainActivity.mIsIndexBarReload)
                    {
                        // Update mSelectedIndexLetterPosition.
                        for (int i = 0; i < mIndexBarTable.length; i++)
                        {
                            // A letter not in the table leaves the stored position as it was, e.g.
                            // an empty string keeps the previous highlight.
                            if (mIndexBarTable[i].equals(indexLetter))
                            {
                                MainActivity.mSelectedIndexLetterPosition = i;
                                break;
                            }
                        }

                        // Redraw the current index bar.
                        int currentPos = 0;
                        // Walks the bar's children and skips separator cells, so currentPos counts
                        // only letter cells and lines up with mIndexBarTableInterval.
                        for (int j = 0; j < mIndexerBarLinearLayout.getChildCount(); j++)
                        {
                            LinearLayout linearLayout = (LinearLayout) mIndexerBarLinearLayout.getChildAt(j);
                            TextView tv = (TextView) linearLayout.getChildAt(0);
                            if ( (!tv.getText().equals(" ")) && (!tv.getText().equals("\u2027")) )
                            {
                                if (currentPos < mIndexBarTableInterval.length)
                                {
                                    // A cell is highlighted when the stored position falls in its
                                    // range, e.g. intervals 0, 3, 6 with position 4 highlight cell
                                    // 1 since 3 <= 4 < 6.
                                    if ( (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTableInterval[currentPos]) &&
                                         ( (currentPos == mIndexBarTableInterval.length - 1) ||
                                               (MainActivity.mSelectedIndexLetterPosition < mIndexBarTableInterval[currentPos + 1] ) ) )
                                    {
                                        tv.setTextColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                                        tv.setBackgroundResource(R.drawable.indexbar_selected_background);
                                    }
                                    else
                                    {
                                        tv.setTextColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                                        tv.setBackgroundResource(R.color.index_bar_background_color);
                                    }
                                }
                                else
                                {
                                    tv.setTextColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                                    tv.setBackgroundResource(R.color.index_bar_background_color);
                                }
                                currentPos++;
                            }
                        }

                        break;
                    }
                    mIndexerBarLinearLayout.setVisibility(View.VISIBLE);
                    mIndexerBarLinearLayout.setClickable(true);
                    // Rebuild path: all cells are removed and created again from the tables for
                    // the current sort language.
                    mIndexerBarLinearLayout.removeAllViews();
                    // When true each bucket is split into a letter cell and a separator cell of
                    // half the bucket width; the English and Swedish tables, and the default, use
                    // full-width cells with no separators.
                    boolean isCardLine2 = true;
                    int lang = CardModelManager.getSortLangFromIndexMode(mContext);
                    switch (lang)
                    {
                        // English
                        case 4:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                            mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ENGLISH;
                            isCardLine2 = false;
                            break;
                        // Stroke
                        case 5:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_STROKE;
                            mIndexBarTableInterval= UIDefs.INDEX_BAR_TABLE_INTERVALS_STROKE;

                            break;
                        // Zhuyin
                        case 3:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ZHUYIN;
                            mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ZHUYIN;
                            break;
                        // Korean
                        case 1:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_KOREAN;
                            mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_KOREAN;
                            break;
                        // Japanese
                        case 2:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_JAPANESE;
                            mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_JAPANESE;
                            break;
                        // Thai
                        case 6:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_THAI;
                            mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_THAI;
                            break;
                        // Swedish
                        case 7:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_SWEDEN;
                            mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_SWEDEN;
                            isCardLine2 = false;
                            break;
                        default:
                            mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                            mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ENGLISH;
                            isCardLine2 = false;
                            break;
                    }

                    if ( (mIndexBarTable != null) &&
                         (mIndexBarTable.length > 0) &&
                         (mIndexBarTableInterval != null) &&
                         (mIndexBarTableInterval.length > 0) )
                    {
                        for (int i = 0; i < mIndexBarTable.length; i++)
                        {
                            if (mIndexBarTable[i].equals(indexLetter))
                            {
                                MainActivity.mSelectedIndexLetterPosition = i;
                                break;
                            }
                        }

                        // The bucket width is the bar's current width divided by the cell count,
                        // so before layout the width is 0 and touch positions are ignored until a
                        // later rebuild.
                        mSubWidth = mIndexerBarLinearLayout.getWidth() / mIndexBarTableInterval.length;
                        for (int i = 0; i < mIndexBarTableInterval.length; i++)
                        {
                            final int index = i;
                            final TextView tv = new TextView(mContext);
                            // Each cell shows the first letter of its range, the table entry at
                            // its interval start.
                            tv.setText(mIndexBarTable[mIndexBarTableInterval[i]]);
                            if ( (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTableInterval[i]) &&
                                 (
                                         (i == mIndexBarTableInterval.length - 1) ||
                                         (MainActivity.mSelectedIndexLetterPosition < mIndexBarTableInterval[i + 1])
                                 )
                                    )
                            {
                                tv.setTextColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                                tv.setBackgroundResource(R.drawable.indexbar_selected_background);
                            }
                            else
                            {
                                tv.setTextColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                                tv.setBackgroundResource(R.color.index_bar_background_color);
                            }
                            tv.setGravity(Gravity.CENTER);
                            // Cells are square: a full bucket wide and high, or half a bucket each
                            // way when split.
                            final int mCardWidth = (isCardLine2? mSubWidth / 2 : mSubWidth);
                            final int mCardHeight = (isCardLine2? mSubWidth / 2 : mSubWidth);

                            ViewGroup.LayoutParams textViewLayoutParams = new ViewGroup.LayoutParams(mCardWidth,
                                    mCardHeight);

                            tv.setLayoutParams(textViewLayoutParams);
                            // The default text size shrinks when a bucket cannot hold two
                            // characters (three for sort language 5): it becomes half the bucket
                            // width, or 0.4 of it when split. For example a bucket of 40 with size
                            // 42 gives 20, or 16 when split.
                            float textSize = tv.getTextSize();
                            if (CardModelManager.getSortLangFromIndexMode(mContext) == 5)
                            {
                                // Check whether can display three words.
                                if ( (mSubWidth / 3) < textSize )
                                {
                                    textSize = mSubWidth * 0.5F;
                                    if(isCardLine2)
                                    {
                                        textSize = mSubWidth * 0.4F;
                                    }
                                }
                            }
                            else
                            {
                                // Check whether can display two words.
                                if ((mSubWidth/2) < textSize )
                                {
                                    textSize = mSubWidth * 0.5F;
                                    if(isCardLine2)
                                    {
                                        textSize = mSubWidth * 0.4F;
                                    }
                                }
                            }
                            // The size is given in pixels, since it was computed from pixel
                            // widths.
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                    (isCardLine2? mSubWidth / 2 : mSubWidth),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Create a LinearLayout dynamically.
                            LinearLayout linearLayout = new LinearLayout(mContext);
                            // Apply the layout parameters to added layout.
                            linearLayout.setLayoutParams(linearLayoutParams);
                            // Display the text view in center.
                            linearLayout.setGravity(Gravity.CENTER);
                            linearLayout.addView(tv);
                            mIndexerBarLinearLayout.addView(linearLayout);
                            if (isCardLine2)
                            {
                                final TextView mCardTextView = new TextView(mContext);
                                // Every letter cell but the last is followed by a separator; the
                                // last gets a blank cell so the bar's width still splits evenly.
                                mCardTextView.setText((index == mIndexBarTableInterval.length - 1? " " : "\u2027"));
                                // Set text color.
                                mCardTextView.setTextColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

                                ViewGroup.LayoutParams cardTextViewLayoutParams = new ViewGroup.LayoutParams(
                                        mSubWidth / 2,
                                        mSubWidth / 2);
                                mCardTextView.setLayoutParams(cardTextViewLayoutParams);
                                mCardTextView.setGravity(Gravity.CENTER);
                                mCardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                LinearLayout.LayoutParams cardlinearLayoutParams = new LinearLayout.LayoutParams(
                                        mSubWidth / 2,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Create a LinearLayout dynamically.
                                LinearLayout cardlinearLayout = new LinearLayout(mContext);
                                // Apply the layout parameters to added layout.
                                cardlinearLayout.setLayoutParams(cardlinearLayoutParams);
                                // Display the text view in center.
                                cardlinearLayout.setGravity(Gravity.CENTER);
                                cardlinearLayout.addView(mCardTextView);
                                mIndexerBarLinearLayout.addView(cardlinearLayout);
                            }
                        }
                    }
                    break;
                // These sort fields get no bar; it is hidden and made non-clickable.
                case 2:
                case 3:
                case 4:
                case 5:
                    // No index bar for these sort fields.
                    mIndexerBarLinearLayout.setVisibility(View.GONE);
                    mIndexerBarLinearLayout.setClickable(false);
                    break;

            }
        }
    }

    /**
     * True whenever the shown value is not the first, without checking the list itself.
     */
    private boolean hasPreviousField()
    {
        return (((mIndexOfSelectedField - 1) >= 0) ? true : false);
    }

    /**
     * True when the list exists and has a value after the current index, e.g. size 3 with index 1
     * gives true and index 2 gives false.
     */
    private boolean hasNextField()
    {

        return ((mSelectedFieldList != null) && (mSelectedFieldList.size() > (mIndexOfSelectedField + 1)) ? true : false);
    }
    /**
     * False once the host is finishing or the fragment is not added, is being removed or is
     * detached; refreshCoverFlow does nothing in those cases.
     */
    private boolean isFragmentAlive() 
    {
        return (
            (mActivity != null) &&
            (!mActivity.isFinishing()) &&
            (isAdded()) &&
            (!isRemoving()) &&
            (!isDetached())
        );
    }
}
