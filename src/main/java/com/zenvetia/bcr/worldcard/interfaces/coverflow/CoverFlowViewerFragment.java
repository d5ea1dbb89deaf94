/*
 * Shows one stored business card: it loads the card by ID, draws its front or back image in
 * whatever space the toolbar and an optional field list leave, and offers actions on the card's
 * phones, messages, emails, web addresses and addresses. onCreate must load mCard before
 * onActivityCreated runs, because the button setup, the menu and the image loading all read it
 * without a null check. The five action buttons share one RecyclerView and adapter;
 * mIndexOfSelectedActionButton records which button last filled it, and the item click handler
 * uses that index to map a clicked row back to a card field. Each time the list is shown or
 * hidden, or the screen rotates, refreshCardImage recomputes the image size and reloads the bitmap
 * on a background thread. Favorites changes run in SetFavoritesTask off the main thread, and both
 * deletes and favorites changes are announced by broadcast.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.CardFieldImage;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.cardviewer.CardViewerFragment;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cardviewer.CardCount;
import com.zenvetia.cardviewer.CardViewerMain;
import com.zenvetia.cardviewer.CardViewerPref;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 名片展示界面采用CoverFlow
 *
 */
public class CoverFlowViewerFragment extends Fragment {
    /**
     * Tag used for every Log call in this class.
     */
    private final static String TAG = "CoverFlowViewerFragment";

    /**
     * Host activity, set in onAttach. All intents, dialogs, toasts, resources and activity results
     * go through it, so results of started activities arrive at the activity rather than at this
     * fragment.
     */
    private Activity mActivity;
    private View          mRootView;
    /**
     * ID of the card shown. It is set by newInstance, or read back from the arguments in onCreate
     * when the system has rebuilt the fragment with the no-argument constructor.
     */
    private String        mCardID;
    /**
     * Full card loaded in onCreate. Its mNormalizedFields list is indexed by group: entry 0 feeds
     * the name, 1 the phone and SMS lists, 2 the email list, 4 the address list and 5 the web
     * list, while 3 is read only as a last name fallback for the first search site.
     */
    private CardModel     mCard;
    /**
     * Button whose fields the list shows: -1 for none, then 0 phone, 1 SMS, 2 email, 3 web, 4 map.
     * These numbers differ from the field group numbers, so the web button (3) reads group 5 and
     * the map button (4) reads group 4.
     */
    private int mIndexOfSelectedActionButton = -1;

    /**
     * Side of the card on screen. The turn-over button flips it only when the other side's image
     * file exists. The image loader, the sample size calculation and the recognize action all read
     * it.
     */
    private boolean mIsFrontImage = true;
    private CardFieldImage mImageViewCardImage;
    /**
     * Target pixel size of the card image, set by calcCardImageSize. LoadCardImageTask reads it on
     * a background thread, so it is recomputed before every load.
     */
    private float              mCardImageWidth;
    private float              mCardImageHeight;
    /**
     * Bitmap last handed to the image view. It is cleared at the start of each background load and
     * recycled in onDestroy.
     */
    private Bitmap             mImageBitmap = null;

    /**
     * Pop-up menu with six actions. It is rebuilt with a new column count when the orientation
     * changes.
     */
    private TopSheet mTopSheet;
    private RelativeLayout mToolBar;
    private ImageView      mImageViewFavorites;

    /**
     * Root container and the card image view. setLayoutContainer detaches the image view, the
     * field list and the action bar and adds them back for each orientation.
     */
    private LinearLayout mLayoutContainer;
    private ImageView mLayoutImageView;

    /**
     * Single adapter shared by all five action buttons. Each button replaces its items before the
     * list is shown.
     */
    public ActionAdapter mFieldAdapter;
        private RecyclerView mRecyclerViewFieldList;

    private LinearLayout mLayoutAction;
    /**
     * The first five children of the action bar, cached so they can be added back after
     * removeAllViews clears the bar when the layout is rebuilt.
     */
    private View[]       mButtonList;

    /**
     * Inflater saved in onCreateView because createTopSheet needs it again when the sheet is
     * rebuilt on rotation.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Stores the card ID on the instance and in an arguments Bundle, so a recreated fragment can
     * restore it. onCreate loads the card from it, so it must be set before the fragment is attached.
     */
    public static synchronized CoverFlowViewerFragment newInstance(String cardID) {
        CoverFlowViewerFragment fragment = new CoverFlowViewerFragment();
        fragment.mCardID = cardID;
        Bundle args = new Bundle();
        args.putString("card_id", cardID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        // The host must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the system rebuilds the fragment, only the arguments Bundle survives, so the ID is
        // taken from the "card_id" argument when the field is still null.
        if (mCardID == null && getArguments() != null)
            mCardID = getArguments().getString("card_id");
        // mActivity is already set here because onAttach runs before onCreate. Every later setup
        // step dereferences mCard, so this load is needed for the view to work.
        mCard = DBManager.mCard.queryCompletedCard(mActivity, mCardID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mLayoutInflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_coverflowviewer, container, false);

        return mRootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The activity handles this configuration change itself, so the existing views are
        // rearranged in place for the new orientation, and the image is resized and reloaded to
        // fit the new space.
        setLayoutContainer(newConfig.orientation);
        refreshCardImage();

        // The sheet is rebuilt only if one exists: 6 columns in landscape and 3 in portrait. The
        // old sheet is dismissed first, and the new one is not shown until the menu button is
        // pressed again.
        if(mTopSheet != null)
        {
            switch(newConfig.orientation){
                case Configuration.ORIENTATION_UNDEFINED:
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mTopSheet.dismiss();
                    createTopSheet(6);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    mTopSheet.dismiss();
                    createTopSheet(3);
                    break;
            }
        }

        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the bitmap from the image view when the view hierarchy is torn down. The bitmap
        // itself stays in mImageBitmap until onDestroy.
        if(mImageViewCardImage != null){
            mImageViewCardImage.setImageBitmap(null);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the pixel memory of the last loaded bitmap. A recycled bitmap can no longer be
        // drawn, so this comes after the view has released it.
        if(mImageBitmap != null) {
            mImageBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Builds the menu sheet with the given number of columns. The position passed to the click
     * listener indexes both arrays, and the switch below relies on the order edit, recognize,
     * share, save to contacts, social search, delete.
     */
    private void createTopSheet(int column){

        // create TopSheet
        int[] itemImageList = { R.drawable.selector_sheet_item_edit
                , R.drawable.selector_sheet_item_recognize
                , R.drawable.selector_sheet_item_share
                , R.drawable.selector_sheet_item_save_sys_contacts
                , R.drawable.selector_sheet_item_search_social
                , R.drawable.selector_sheet_item_delete};

        // This array must stay the same length and in the same order as the icon list, since the
        // same position picks from both.
        int[] itemNameList  = { R.string.Data_Edit
            ,R.string.Data_Recognize
            ,R.string.Data_Share
            ,R.string.Data_SaveToContacts
            ,R.string.Data_SocialSearch
            , R.string.Data_Delete };

        mTopSheet = new TopSheet(mActivity, mLayoutInflater, itemImageList, itemNameList, column, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Most branches first recheck that the card still exists in the database and show
                // the deleted notice instead of acting when it does not.
                switch (position) {
                    case 0:  //Edit
                        if (!DBManager.mCard.queryCardExist(mCardID, 1)){
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                            break;
                        }
                        Intent intentCardEditor = new Intent(mActivity, CardEditorActivity.class);
                        intentCardEditor.putExtra("card_id", mCardID);
                        intentCardEditor.putExtra("new_mode", 0);
                        mActivity.startActivityForResult(intentCardEditor, CardEditorActivity.REQUEST_CODE_EDITOR);
                        break;
                    // Recognize renders an image of the card built from its field data, writes it
                    // as a full-quality JPEG to the card's virtual image path, and then opens the
                    // card viewer with that path and both side image paths.
                    case 1: // Recognize
                        try {
                            File destVirtualImagePath = new File(ImageManager.getVirtualImagePath(mCardID));
                            if(destVirtualImagePath.exists())
                                destVirtualImagePath.delete();
                            // The old file is deleted first so the stream writes a fresh file. The
                            // finally block closes the stream even when rendering throws, and any
                            // failure is only logged, so the viewer is still launched.
                            FileOutputStream out = new FileOutputStream(destVirtualImagePath);
                            try {
                                Bitmap bmp = ImageManager.createFakeCardImage(mActivity, mActivity.getLayoutInflater(), mCard, true);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } finally {
                                out.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Log.d(TAG,"FileNotFoundException: "+e.getMessage());
                        }catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG,"Exception: "+e.getMessage());
                        }

                        ArrayList<CardCount> listCardCount = new ArrayList<>();
                        // The last CardCount argument is 1 when the front side is on screen and 2
                        // when the back side is; the three paths are the same either way.
                        if(mIsFrontImage) {
                            listCardCount.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true),
                                    ImageManager.getCardImagePath(mCardID, false), 1));
                        }
                        else {
                            listCardCount.add(new CardCount(ImageManager.getVirtualImagePath(mCardID), ImageManager.getCardImagePath(mCardID, true),
                                    ImageManager.getCardImagePath(mCardID, false), 2));
                        }
                        CardViewerPref cardViewerPref = new CardViewerPref(listCardCount);

                        Intent intentPenCRViewer = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CARDVIEWER",cardViewerPref);
                        intentPenCRViewer.putExtras(bundle);
                        intentPenCRViewer.putExtra("card_id", mCardID);
                        intentPenCRViewer.setClass(mActivity, CardViewerMain.class);

                        if(DBManager.mCard.queryCardExist(mCardID, 1)){
                            // Request code 2001 comes back to the host activity's
                            // onActivityResult, because the activity, not this fragment, starts
                            // the viewer.
                            mActivity.startActivityForResult(intentPenCRViewer, 2001);
                        }else{
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        if(DBManager.mCard.queryCardExist(mCardID, 1)){
                            ArrayList<String> listCardID = new ArrayList<>();
                            listCardID.add(mCardID);
                            Intent intent = new Intent(mActivity, ShareActivity.class);
                            intent.putStringArrayListExtra("card_id_list", listCardID);
                            mActivity.startActivityForResult(intent, ShareActivity.REQUEST_CODE_SHARE);
                        }else{
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                        break;

                    case 3:
                        if (DBManager.mCard.queryCardExist(mCardID, 1)){
                            // The export dialog gets mExportHandler, so the raw contact ID it
                            // reports after saving to the system contacts is stored on this card.
                            CardViewerFragment.ExportAccountFragment dialog = CardViewerFragment.ExportAccountFragment.newInstance(mActivity, mCardID, mExportHandler);
                            dialog.show(mActivity.getFragmentManager(), "export_account");
                        }else{
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                        break;

                    case 4: // Social Search
                        // Social search offers three sites. Each one first builds a name from the
                        // first entry of field group 0, combining mData[1], mData[2] and mData[3].
                        new AlertDialog.Builder(mActivity).setCancelable(true)
                                .setTitle(R.string.Data_SocialSearch)
                                .setItems(new String[]{mActivity.getResources().getString(R.string.Com_Facebook), mActivity.getResources().getString(R.string.Com_Twitter), mActivity.getResources().getString(R.string.Com_LinkedIn)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String fullName="";
                                                if(mCard.mNormalizedFields.get(0).size()>0)
                                                    fullName= CardModelManager.getCombinedFullName(mActivity,mCard.mNormalizedFields.get(0).get(0).mData[1],
                                                            mCard.mNormalizedFields.get(0).get(0).mData[2],
                                                            mCard.mNormalizedFields.get(0).get(0).mData[3]);
                                                Uri uri = null;
                                                Intent intent;
                                                String firstName = null,lastName = null;
                                                switch (which) {
                                                    case 0: // Search Facebook
                                                        // When no name is found, the first email-group field
                                                        // with subtype 702 is used, then one with subtype
                                                        // 701, then mData[1] of group 3's first entry.
                                                        // Example: with an empty name and group 2 holding
                                                        // fields of subtype 701 and then 702, the 702 value
                                                        // is picked because that loop runs first.
                                                        if(!StringUtil.isValid(fullName)) {
                                                            for (CardFieldModel eachField : mCard.mNormalizedFields.get(2) ) {
                                                                if (eachField.mSubtype == 702) {
                                                                    fullName = eachField.mValue;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if(!StringUtil.isValid(fullName)) {
                                                            for (CardFieldModel eachField : mCard.mNormalizedFields.get(2)) {
                                                                if (eachField.mSubtype == 701) {
                                                                    fullName = eachField.mValue;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if(!StringUtil.isValid(fullName) && mCard.mNormalizedFields.get(3).size()>0)
                                                            fullName= mCard.mNormalizedFields.get(3).get(0).mData[1];
                                                        if (StringUtil.isValid(fullName)) {
                                                            Log.d(TAG, fullName);
                                                            // The term is URL-encoded, so spaces and symbols in
                                                            // the name stay inside the single query parameter.
                                                            uri = Uri.parse("https://m.facebook.com/search/top/?q=" + URLEncoder.encode(fullName));
                                                            intent = new Intent(Intent.ACTION_VIEW, uri);
                                                            mActivity.startActivity(intent);
                                                        }
                                                        else
                                                            Toast.makeText(mActivity, R.string.Tip_NoEmailOrNameOrCompany, Toast.LENGTH_LONG).show();
                                                        break;
                                                    case 1: // Search Twitter
                                                        // The second site uses the same 702-then-701
                                                        // fallback but skips the group 3 step.
                                                        if(!StringUtil.isValid(fullName)) {
                                                            for (CardFieldModel eachField : mCard.mNormalizedFields.get(2) ) {
                                                                if (eachField.mSubtype == 702) {
                                                                    fullName = eachField.mValue;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if(!StringUtil.isValid(fullName)) {
                                                            for (CardFieldModel eachField : mCard.mNormalizedFields.get(2) ) {
                                                                if (eachField.mSubtype == 701) {
                                                                    fullName = eachField.mValue;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if(StringUtil.isValid(fullName)) {
                                                            Log.d(TAG, fullName);
                                                            uri = Uri.parse("https://mobile.twitter.com/search?q=" + fullName);
                                                            intent = new Intent(Intent.ACTION_VIEW, uri);
                                                            mActivity.startActivity(intent);
                                                        } else
                                                            Toast.makeText(mActivity, R.string.Tip_NoNameOrEmail, Toast.LENGTH_LONG).show();
                                                        break;
                                                    case 2: // Search LinkedIn
                                                        // The third site is opened only when the first or
                                                        // last name field of group 0 has text; the search
                                                        // term is the combined name built above.
                                                        if(mCard.mNormalizedFields.get(0).size()>0) {
                                                            firstName = StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[1]);
                                                            lastName = StringUtil.filterNull(mCard.mNormalizedFields.get(0).get(0).mData[3]);
                                                        }
                                                        if(StringUtil.isValid(firstName) || StringUtil.isValid(lastName)) {
                                                            uri = Uri.parse("https://www.linkedin.com/search/results/all/?keywords=" + fullName);
                                                            intent = new Intent(Intent.ACTION_VIEW, uri);
                                                            mActivity.startActivity(intent);
                                                        } else
                                                            Toast.makeText(mActivity, R.string.Tip_NoName, Toast.LENGTH_LONG).show();
                                                        break;
                                                }
                                            }
                                        }).show();
                        break;
                    // Delete asks for confirmation and then broadcasts the card ID under
                    // "card_deleted" before removing the database record and all of the card's
                    // images. The host finishes with RESULT_OK only when it is a
                    // CardViewerActivity.
                    case 5:
                        new AlertDialog.Builder(mActivity).setMessage(R.string.Tip_AskDeleteCardOrNot).setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String[] cardIDList = { mCardID };
                                Intent intent = new Intent();
                                intent.setAction("com.zenvetia.update");
                                intent.putExtra("card_deleted", cardIDList);
                                mActivity.sendBroadcast(intent);

                                DBManager.mCard.deleteCompletedCard(mCardID);
                                ImageManager.deleteCardAllImage(mCardID);

                                if(mActivity instanceof CardViewerActivity){
                                    mActivity.setResult(Activity.RESULT_OK);
                                    mActivity.finish();
                                }

                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
                        break;
                }

                // Runs after every menu position, so the sheet closes even when the chosen action
                // opened a dialog of its own.
                if(mTopSheet != null) {
                    if(mTopSheet.isShowing()) {
                        mTopSheet.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The root view exists here because onCreateView has already returned it, and mCard was
        // loaded in onCreate.
        super.onActivityCreated(savedInstanceState);

        mToolBar = mRootView.findViewById(R.id.relativeLayout_ToolBar);

        FrameLayout buttonClose = mRootView.findViewById(R.id.frameLayout_BackButton);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button finishes the host with RESULT_OK.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        });

        // 顯示收藏按鈕
        mImageViewFavorites = (ImageView)mRootView.findViewById(R.id.imageView_FavoritesButton);

        FrameLayout frameLayout_FavoritesButton = mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        frameLayout_FavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DBManager.mCard.queryCardExist(mCardID, 1)){
                    // Passes the current favorite state; the task flips it in the database and
                    // updates the icon when it finishes.
                    new SetFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CardModelManager.isFavorite(mCard.mGroups));
                }else{
                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Sets the initial favorites icon from the groups loaded with the card.
        refreshFavoritesTag();

        FrameLayout button_NoteButton = mRootView.findViewById(R.id.frameLayout_NoteButton);
        button_NoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DBManager.mCard.queryCardExist(mCardID, 1)){
                    Intent noteActivity = new Intent(mActivity, NoteActivity.class);
                    noteActivity.putExtra("edit_mode", 0);
                    noteActivity.putExtra("card_id", mCardID);
                    mActivity.startActivityForResult(noteActivity, NoteActivity.REQUEST_CODE_NOTE);
                }else{
                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }

            }
        });

        // The first sheet always has 6 columns. A later rotation to portrait rebuilds it with 3.
        createTopSheet(6);

        FrameLayout buttonTurnOver = mRootView.findViewById(R.id.frameLayout_TurnOverButton);
        buttonTurnOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping needs both the card and the other side's image file. Otherwise the tap
                // does nothing and the current side stays on screen.
                if (DBManager.mCard.queryCardExist(mCardID, 1) && FileUtil.isFileExists(ImageManager.getCardImagePath(mCardID, !mIsFrontImage))) {
                    mIsFrontImage = !mIsFrontImage;
                    refreshCardImage();
                }
            }
        });

        FrameLayout buttonOther = mRootView.findViewById(R.id.frameLayout_OtherButton);
        buttonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet opens anchored to the toolbar.
                mTopSheet.show(mToolBar, 0);
            }
        });

        final FrameLayout button_Phone = mRootView.findViewById(R.id.frameLayout_PhoneButton);
        final ImageView imageView_Phone = mRootView.findViewById(R.id.imageView_PhoneButton);
        // With no phone fields, the button is disabled and given its dimmed drawable, and no
        // listener is attached.
        if (mCard.mNormalizedFields.get(1).size() <= 0) {
            button_Phone.setEnabled(false);
            imageView_Phone.setBackgroundResource(R.drawable.ic_category_selector_d);
        } else {
            button_Phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null) {
                        // A second tap on the button whose list is already showing hides the list.
                        // Otherwise the list is refilled with this button's fields and shown.
                        // Either way the image is resized, because an open list shrinks the image
                        // to three fifths.
                        if ((mRecyclerViewFieldList.getVisibility() != View.GONE) && (0 == mIndexOfSelectedActionButton)) {
                            // 如果點的是自己, 就remove
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(1));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 0;
                        }
                        refreshCardImage();
                    }
                }
            });
        }

        final FrameLayout button_SMS = mRootView.findViewById(R.id.frameLayout_SMSButton);
        final ImageView imageView_SMS = mRootView.findViewById(R.id.imageView_SMSButton);
        // SMS targets are the phone fields that have a valid value, a subtype other than 606, 607
        // or 608, and no phone extension. The same filter appears in the click handler and the
        // item click handler, and all three must stay identical or the row positions will map to
        // the wrong field.
        ArrayList<CardFieldModel> tmpList = mCard.mNormalizedFields.get(1);
        ArrayList<CardFieldModel> tmpListSMS = new ArrayList<>();
        for (CardFieldModel cardFieldModel : tmpList) {
            if( StringUtil.isValid(cardFieldModel.mValue)
                    && (cardFieldModel.mSubtype != 608) && (cardFieldModel.mSubtype != 607) && (cardFieldModel.mSubtype != 606)
                    && (false == ActionManager.hasPhoneExtension(cardFieldModel.mValue)) )
                tmpListSMS.add(cardFieldModel);
        }
        if (tmpListSMS.size() <= 0) {
            button_SMS.setEnabled(false);
            imageView_SMS.setBackgroundResource(R.drawable.ic_sms_selector_d);
        } else {
            button_SMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null) {
                        if ((mRecyclerViewFieldList.getVisibility() != View.GONE) && (1 == mIndexOfSelectedActionButton)) {
                            // 如果點的是自己, 就remove
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            // The filtered list is rebuilt on every tap, so it reflects mCard as
                            // it is now.
                            ArrayList<CardFieldModel> tmpList = mCard.mNormalizedFields.get(1);
                            ArrayList<CardFieldModel> tmpListSMS = new ArrayList<>();
                            for (CardFieldModel cardFieldModel : tmpList)
                                if(StringUtil.isValid(cardFieldModel.mValue)
                                        && (cardFieldModel.mSubtype != 608) && (cardFieldModel.mSubtype != 607) && (cardFieldModel.mSubtype != 606)
                                        && (false == ActionManager.hasPhoneExtension(cardFieldModel.mValue)) )
                                    tmpListSMS.add(cardFieldModel);
                            mFieldAdapter.putItems(tmpListSMS);
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 1;
                        }
                        refreshCardImage();
                    }
                }
            });
        }
        final FrameLayout button_Email = mRootView.findViewById(R.id.frameLayout_EmailButton);
        final ImageView imageView_Email = mRootView.findViewById(R.id.imageView_EmailButton);
        // The email button shows field group 2 and records button index 2.
        if (mCard.mNormalizedFields.get(2).size() <= 0) {
            button_Email.setEnabled(false);
            imageView_Email.setBackgroundResource(R.drawable.ic_email_selector_d);
        } else {
            button_Email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null){
                        if ((mRecyclerViewFieldList.getVisibility() != View.GONE) && (2 == mIndexOfSelectedActionButton)) {
                            // 如果點的是自己, 就remove
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(2));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 2;
                        }
                        refreshCardImage();
                    }
                }
            });
        }
        final FrameLayout button_Web = mRootView.findViewById(R.id.frameLayout_WebButton);
        final ImageView imageView_Web = mRootView.findViewById(R.id.imageView_WebButton);
        // The web button reads field group 5 but records button index 3, which the item click
        // handler maps back to group 5.
        if (mCard.mNormalizedFields.get(5).size() <= 0) {
            button_Web.setEnabled(false);
            imageView_Web.setBackgroundResource(R.drawable.ic_share_selector_d);
        } else {
            button_Web.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null){
                        if ((mRecyclerViewFieldList.getVisibility() != View.GONE) && (3 == mIndexOfSelectedActionButton)) {
                            // 如果點的是自己, 就remove
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(5));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 3;
                        }
                        refreshCardImage();
                    }
                }
            });
        }
        final FrameLayout button_Map = mRootView.findViewById(R.id.frameLayout_MapButton);
        final ImageView imageView_Map = mRootView.findViewById(R.id.imageView_MapButton);
        // The map button shows field group 4 and records button index 4.
        if (mCard.mNormalizedFields.get(4).size() <= 0) {
            button_Map.setEnabled(false);
            imageView_Map.setBackgroundResource(R.drawable.ic_more_selector_d);
        } else {
            button_Map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRecyclerViewFieldList != null){
                        if ((mRecyclerViewFieldList.getVisibility() != View.GONE) && (4 == mIndexOfSelectedActionButton)) {
                            // 如果點的是自己, 就remove
                            mRecyclerViewFieldList.setVisibility(View.GONE);
                        } else {
                            mFieldAdapter.putItems(mCard.mNormalizedFields.get(4));
                            mFieldAdapter.notifyDataSetChanged();
                            mRecyclerViewFieldList.setVisibility(View.VISIBLE);
                            mIndexOfSelectedActionButton = 4;
                        }
                        refreshCardImage();
                    }
                }
            });
        }

        // This must run before the adapter is attached below, because the first call is what looks
        // up mRecyclerViewFieldList; the button listeners check that field for null.
        setLayoutContainer(mActivity.getResources().getConfiguration().orientation);

        // The image view must be assigned before refreshCardImage, which does nothing while the
        // view is still null.
        mImageViewCardImage = (CardFieldImage)mRootView.findViewById(R.id.imageView_CardImage);
        mImageViewCardImage.setCenterImage(true, true);
        refreshCardImage();

        // Field Adapter
        mFieldAdapter = new ActionAdapter(mActivity, null);
        mFieldAdapter.setOnItemClickListener(new ActionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int groupPosition, int childPosition) {
                CardFieldModel selectedField;
                int actionType;
                // childPosition indexes the list the selected button put in the adapter. Phone,
                // email, web and map index their field group directly, while SMS rebuilds the
                // filtered list to find the same row.
                switch (mIndexOfSelectedActionButton) {
                    case 0: // Phone
                        selectedField = mCard.mNormalizedFields.get(1).get(childPosition);
                        actionType = CardModelManager.getActionByFieldType(selectedField.mType, selectedField.mSubtype);
                        // An action type of 0 means the field has no action, so nothing is
                        // recorded or launched.
                        if(actionType != 0) {
                            DBManager.mCard.updateLastAction(mCardID, actionType);
                            ActionManager.doActionIntentPhone(mActivity, selectedField.mValue);
                        }
                        break;
                    case 2: // Email
                        selectedField = mCard.mNormalizedFields.get(2).get(childPosition);
                        actionType = CardModelManager.getActionByFieldType(selectedField.mType, selectedField.mSubtype);
                        if(actionType != 0) {
                            DBManager.mCard.updateLastAction(mCardID, actionType);
                            ActionManager.doActionIntentEmail(mActivity, selectedField.mValue);
                        }
                        break;
                    case 1: // SMS
                        // The position refers to the filtered SMS list shown in the adapter
                        ArrayList<CardFieldModel> smsFields = new ArrayList<>();
                        for (CardFieldModel cardFieldModel : mCard.mNormalizedFields.get(1))
                            if(StringUtil.isValid(cardFieldModel.mValue)
                                    && (cardFieldModel.mSubtype != 608) && (cardFieldModel.mSubtype != 607) && (cardFieldModel.mSubtype != 606)
                                    && (false == ActionManager.hasPhoneExtension(cardFieldModel.mValue)) )
                                smsFields.add(cardFieldModel);
                        selectedField = smsFields.get(childPosition);
                        // SMS always records action type 2 and skips the per-field action lookup
                        // used by the other buttons.
                        DBManager.mCard.updateLastAction(mCardID, 2);
                        ActionManager.doActionIntentSMS(mActivity, selectedField.mValue);
                        break;
                    case 4: // Address
                        selectedField = mCard.mNormalizedFields.get(4).get(childPosition);
                        actionType = CardModelManager.getActionByFieldType(selectedField.mType, selectedField.mSubtype);
                        if(actionType != 0) {
                            DBManager.mCard.updateLastAction(mCardID, actionType);

                            // The address is built from the field's structured mData parts, not
                            // its single value.
                            String address = CardModelManager.getMapSearchableAddress(selectedField.mData);
                            ActionManager.doActionIntentAddress(mActivity, address);
                        }
                        break;
                    case 3: // Website
                        selectedField = mCard.mNormalizedFields.get(5).get(childPosition);
                        actionType = CardModelManager.getActionByFieldType(selectedField.mType, selectedField.mSubtype);
                        if(actionType != 0) {
                            DBManager.mCard.updateLastAction(mCardID, actionType);
                            ActionManager.doActionIntentWebsite(mActivity, selectedField.mValue);
                        }
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int groupPosition, int childPosition) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });
        mRecyclerViewFieldList.setAdapter(mFieldAdapter);
    }

    /**
     * Arranges the image, the field list and the action bar in one LinearLayout: side by side in
     * landscape, stacked in portrait. The first call also caches the views, sets up the list,
     * hides it and clears the selected button. Later calls only rearrange the views.
     */
    private void setLayoutContainer(int orientation){

        if(mLayoutContainer == null){
            mLayoutContainer = (LinearLayout)mRootView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            mLayoutImageView = (ImageView) mRootView.findViewById(R.id.imageView_CardImage);
            mRecyclerViewFieldList = (RecyclerView) mRootView.findViewById(R.id.recyclerView_FieldList);

            // Create layout manager for the recycler view
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
            mRecyclerViewFieldList.setLayoutManager(layoutManager);

            mRecyclerViewFieldList.setVisibility(View.GONE);
            mIndexOfSelectedActionButton = -1;

            mLayoutAction = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Action);
            // Exactly five children are read from the action bar, so the layout must provide at
            // least five.
            mButtonList = new FrameLayout[5];
            for(int i=0; i<5; i++) {
                mButtonList[i] = mLayoutAction.getChildAt(i);
            }

        }

        if(mLayoutContainer != null) {

            // Both parents are emptied first because addView throws when a child still has a
            // parent.
            mLayoutAction.removeAllViews();
            mLayoutContainer.removeAllViews();

            ViewGroup.LayoutParams layoutParams = null;

            // For ORIENTATION_UNDEFINED the views have already been removed and none are added
            // back, so the container stays empty.
            switch (orientation) {
                case Configuration.ORIENTATION_UNDEFINED:
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:  // Horizontal
                    layoutParams = mLayoutImageView.getLayoutParams();
                    // In landscape the image and the list get width 0 and full height, so their
                    // widths are set by the row's layout.
                    layoutParams.width = 0;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mLayoutImageView.setLayoutParams(layoutParams);

                    layoutParams = mRecyclerViewFieldList.getLayoutParams();
                    layoutParams.width = 0;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mRecyclerViewFieldList.setLayoutParams(layoutParams);

                    layoutParams = mLayoutAction.getLayoutParams();
                    // The action bar becomes a vertical column as wide as the toolbar height
                    // dimension, and each button gets full width with height 0.
                    layoutParams.width = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mLayoutAction.setLayoutParams(layoutParams);
                    mLayoutAction.setOrientation(LinearLayout.VERTICAL);  // 將按鈕垂直排列

                    for (int i=0; i<5; i++){
                        layoutParams = mButtonList[i].getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.height = 0;
                        mButtonList[i].setLayoutParams(layoutParams);
                        mLayoutAction.addView(mButtonList[i]);
                    }

                    mLayoutContainer.setOrientation(LinearLayout.HORIZONTAL); // container也水平排列
                    mLayoutContainer.addView(mLayoutImageView);
                    mLayoutContainer.addView(mRecyclerViewFieldList);
                    mLayoutContainer.addView(mLayoutAction);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:    // Vertical
                    // In portrait the image and the list get full width and height 0, and the
                    // action bar becomes a row one toolbar tall.
                    layoutParams = mLayoutImageView.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = 0;
                    mLayoutImageView.setLayoutParams(layoutParams);

                    layoutParams = mRecyclerViewFieldList.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = 0;
                    mRecyclerViewFieldList.setLayoutParams(layoutParams);

                    layoutParams = mLayoutAction.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    mLayoutAction.setLayoutParams(layoutParams);
                    mLayoutAction.setOrientation(LinearLayout.HORIZONTAL);  // 按鈕水平排列

                    for (int i=0; i<5; i++){
                        layoutParams = mButtonList[i].getLayoutParams();
                        layoutParams.width = 0;
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        mButtonList[i].setLayoutParams(layoutParams);
                        mLayoutAction.addView(mButtonList[i]);
                    }

                    mLayoutContainer.setOrientation(LinearLayout.VERTICAL); // container也垂直排列
                    mLayoutContainer.addView(mLayoutImageView);
                    mLayoutContainer.addView(mRecyclerViewFieldList);
                    mLayoutContainer.addView(mLayoutAction);
                    break;
            }
        }
    }

    /**
     * Computes the space available to the card image. In landscape the width is the screen width
     * minus one toolbar and the height is the screen height minus one toolbar and the status bar.
     * In portrait the width is the full screen width and the height subtracts two toolbars and the
     * status bar. An open list takes two fifths of the long side. UNDEFINED keeps the previous
     * values.
     */
    private void calcCardImageSize(int orientation) {
        int toolbarWidth = (int)mActivity.getResources().getDimension(R.dimen.height_toolbar);

        switch (orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            case Configuration.ORIENTATION_LANDSCAPE:  // Horizontal
                mCardImageWidth = mActivity.getResources().getDisplayMetrics().widthPixels - toolbarWidth;
                // Example: a 1920 px wide screen with a 168 px toolbar gives 1752, and with the
                // list open 3*1752/5 = 1051.2, which later casts to 1051.
                if(mRecyclerViewFieldList.getVisibility() != View.GONE)
                    mCardImageWidth = 3*mCardImageWidth/5;  // 3:2
                mCardImageHeight = mActivity.getResources().getDisplayMetrics().heightPixels - toolbarWidth - getStatusBarHeight();
                break;
            case Configuration.ORIENTATION_PORTRAIT:    // Vertical
                mCardImageWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
                mCardImageHeight = mActivity.getResources().getDisplayMetrics().heightPixels - toolbarWidth*2 - getStatusBarHeight();
                // Example: a 2000 px tall screen, 150 px toolbar and 60 px status bar give
                // 2000-300-60 = 1640, and with the list open 984.
                if(mRecyclerViewFieldList.getVisibility() != View.GONE)
                    mCardImageHeight = 3*mCardImageHeight/5; // 3:2
                break;
        }
    }

    /**
     * Recomputes the target size, applies it to the image view and starts a new background load.
     * Each call starts its own task, and the task that finishes last sets the image on screen.
     */
    private void refreshCardImage() {

        Configuration currentConfiguration = mActivity.getResources().getConfiguration();

        calcCardImageSize(currentConfiguration.orientation);

        // Card Image
        if(mImageViewCardImage != null) {

            // LinearLayout.LayoutParams matches the view's parent, the container LinearLayout.
            mImageViewCardImage.setLayoutParams(new LinearLayout.LayoutParams((int) mCardImageWidth, (int) mCardImageHeight));

            LoadCardImageTask task = new LoadCardImageTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Chooses the checked or unchecked favorites drawable from whether the card's current groups
     * count as favorite.
     */
    private void refreshFavoritesTag() {
        if(mCard != null && mImageViewFavorites != null) {
                mImageViewFavorites.setBackgroundResource(CardModelManager.isFavorite(mCard.mGroups) ? R.drawable.selector_toolbar_button_favorites_checked : R.drawable.selector_toolbar_button_favorites_unchecked);
        }
    }

    /**
     * Loads the visible side at the computed size on a pool thread, then hands it to the image
     * view on the main thread.
     */
    public class LoadCardImageTask extends AsyncTask<Void, Integer, Bitmap> {
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if(mImageViewCardImage != null) {
                // The sample size is computed from the stored file's full dimensions against the
                // target size and passed to the view along with the already scaled bitmap.
                if (bitmap != null) {
                    // To calculate the sample size
                    BitmapFactory.Options opts = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(mCardID, mIsFrontImage));
                    int sampleSize = BitmapUtil.computeSampleSizeTwoSide(opts.outWidth, opts.outHeight, (int) mCardImageWidth, (int) mCardImageHeight);
                    mImageBitmap = bitmap;
                    mImageViewCardImage.initial(mActivity, mImageBitmap, sampleSize);
                    mImageViewCardImage.setFrontImage(mIsFrontImage);
                } else {
                    // When no image loads, a placeholder card is rendered only in landscape. In
                    // portrait the view keeps whatever it showed before.
                    if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // To calculate the sample size
                        BitmapFactory.Options opts = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(mCardID, mIsFrontImage));
                        int sampleSize = BitmapUtil.computeSampleSizeTwoSide(opts.outWidth, opts.outHeight, (int) mCardImageWidth, (int) mCardImageHeight);
                        mImageBitmap = ImageManager.createNoCardImage(mActivity, mActivity.getLayoutInflater());
                        mImageViewCardImage.initial(mActivity, mImageBitmap, sampleSize);

                        mImageViewCardImage.setFrontImage(mIsFrontImage);
                    }
                }

                // The size is applied again because the view may have been resized since the task
                // started.
                mImageViewCardImage.setLayoutParams(new LinearLayout.LayoutParams((int) mCardImageWidth, (int) mCardImageHeight));
            }

            super.onPostExecute(bitmap);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // Cleared before loading, so mImageBitmap holds no bitmap until onPostExecute stores
            // the new one.
            mImageBitmap = null;

            Bitmap bitmap = ImageManager.loadCardImageForLayout(mCardID, mIsFrontImage, (int) mCardImageWidth, (int) mCardImageHeight);

            return bitmap;
        }
    }

    /**
     * Toggles membership of group 2 for this card. The single parameter is the favorite state
     * before the toggle, and the result tells whether the change was written.
     */
    public class SetFavoritesTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = false;
            boolean oldFavoritesValue = params[0];
            if (DBManager.mCard.queryCardExist(mCardID, 1)){
                // Removing clears both the group link and the favorite preference, and success of
                // either counts as success.
                if (oldFavoritesValue) {
                    // 已經在favorites -> 刪除此group
                    result = DBManager.mCard.deleteGroupOfCard(mCardID, 2);
                    boolean favorite = DBManager.mCard.deleteFavoritePref(mCardID);
                    if (favorite)
                        result = true;
                } else {
                    // 不在favorites -> 加入至此group
                    GroupModel favGroup = new GroupModel();
                    favGroup.mID = 2;
                    GroupManager.updateGroupName(mActivity, favGroup);
                    // A copy is used so mCard.mGroups changes only after the database write,
                    // through the re-read below.
                    ArrayList<GroupModel> newGroups = new ArrayList<>(mCard.mGroups);
                    newGroups.add(favGroup);
                    result = DBManager.mCard.updateGroupsOfCard(mCard, newGroups);
                    if (result) {
                        boolean favorite =  DBManager.mCard.insertFavoritePrefIfNotExist(mCardID);
                        if (favorite)
                            result = true;
                    }
                }
                if (result) {
                    // Re-read only on success, which replaces the local group list with the
                    // stored state.
                    mCard.mGroups = DBManager.mCard.queryGroupsOfCard(mCardID);
                }
                // The "card_modified" broadcast is sent whenever the card exists, even when the
                // change was not written.
                String[] cardIDList = { mCardID };
                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("card_modified", cardIDList);
                mActivity.sendBroadcast(intent);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                refreshFavoritesTag();
            }

            // The saved toast is shown only when the change succeeded.
            if (DBManager.mCard.queryCardExist(mCardID, 1)) {
                if (result) {
                    Toast toast = Toast.makeText(mActivity, R.string.Tip_Saved, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                // If the card no longer exists, the deleted notice is shown whatever the result
                // was.
                Toast toast = Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG);
                toast.show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Receives messages from the export dialog. The no-argument Handler binds to the looper of the
     * thread that constructs the fragment.
     */
    private Handler mExportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(msg != null){
                // Raw contact ID reported after exporting to the system contacts
                if(89839 == msg.what)
                {
                    // The raw contact ID arrives in arg1 and is stored as a string both on the
                    // card in memory and in the database.
                    mCard.mRawContactID = String.valueOf(msg.arg1);
                    DBManager.mCard.updateCardRawContactID(mCardID, mCard.mRawContactID);
                }
            }


            super.handleMessage(msg);
        }
    };

    /**
     * True only while the host exists and is not finishing, and this fragment is added, not being
     * removed and not detached.
     */
    private boolean isFragmentAlive() {

        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and the method then returns 0, so calcCardImageSize subtracts nothing
     * for the status bar.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
