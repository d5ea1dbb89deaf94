/*
 * Shows the host MainActivity's card list in a RecyclerView, with a pull-to-refresh wrapper, a
 * vertical letter index bar for jumping between sections, and floating buttons for search, camera
 * capture, import, manual entry, email-signature capture and a photo picker. Most shared state
 * lives in static fields of MainActivity: the adapter, the selected index position, the current
 * letter, the selected card ID and a reload flag that decides whether drawIndexBar rebuilds the
 * bar or only recolors it. Scrolling the list and touching the bar both update the selected
 * position and then call drawIndexBar. redrawIndexBar picks a letter table from the sort
 * preferences before drawing. Layout listeners redraw the bar once the list has a real height,
 * because segment sizes are computed from the bar's measured height.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter.EntryItem;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter.Item;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter.SectionItem;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout.BGARefreshLayout;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionMenu;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.utilities.CameraUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camerav2api.CameraV2Activity;
import com.zenvetia.emailsignaturecomponent.ESDefine;
import com.zenvetia.emailsignaturecomponent.EmailSignatureMain;
import com.zenvetia.lite.JNISDK_LITE;

import java.util.ArrayList;

/**
 * Works only inside a MainActivity, because several methods cast mActivity to it and read its card
 * list and photo picker.
 */
public class CardHolderFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Set in onAttach and null before it; redrawIndexBar returns early while it is still null.
     */
    private Activity mActivity = null;
    public FloatingActionMenu mFabAdd;
    /**
     * Visible only when the host's group card list is empty; both onActivityCreated and
     * setCardListUI update it.
     */
    private TextView mTextViewNoData;
    /**
     * Bubble showing the letter under the finger on the index bar; setSelectedIndex with an empty
     * string hides it.
     */
    private TextView mTextViewSelectedIndex;
    /**
     * Highest positive list height the index layout listener has seen since it was last added or
     * removed; both reset it to 0, so the next real layout triggers a redraw.
     */
    private int mLastCardListHeight;
    public RecyclerView mRecyclerViewCardList;
    public BGARefreshLayout mRefreshCardList; //下拉更新
    public FloatingActionButton mFabCamera;
    public LinearLayout mIndexBar;
    /**
     * Full letter table for the current index mode; its entries are compared with section header
     * texts to find list positions.
     */
    private String[] mIndexBarTable = new String[]{};
    /**
     * Table positions of the letters actually drawn, one per bar segment. The highlight checks
     * treat segment j as covering positions from entry j up to, but not including, entry j+1, with
     * the last segment running to the table's end. It stays empty until the first rebuild, and the
     * touch handler skips its jumps while it is empty.
     */
    private int[] mIndexBarTableInterval = new int[]{};
    /**
     * Pixel height of one drawn segment: bar height divided by the segment count. It is 0 until
     * drawIndexBar rebuilds a laid-out bar, and the touch handlers skip their position math while
     * it is 0.
     */
    private int mSubHeight = 0;
    /**
     * Letter from the last drawIndexBar call that got past its early return; unforced calls with
     * the same letter return at once.
     */
    private String mLastIndexLetter = "";
    /**
     * Non-null only while registered on the list's view tree; the add and remove methods test it
     * so the listener is never registered twice.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListenerIndex = null;

    public synchronized static CardHolderFragment newInstance() {
        return new CardHolderFragment();
    }
    //用来在Activity中返回该Fragment的一个实例

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the whole attachment and used as the Context for views, preferences, intents
        // and toasts.
        mActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("ZenveTia", "CardHolderFragment onActivityCreated()");
        // The adapter is a static field on MainActivity, so this list shows the host's shared
        // adapter instance. The no-data text is set from the host's list size at the same moment.
        mRecyclerViewCardList.setAdapter(MainActivity.mGroupCardAdapter);
        mTextViewNoData.setVisibility(((MainActivity)mActivity).mGroupCardList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ZenveTia", "CardHolderFragment onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ZenveTia", "CardHolderFragment onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_cardholder, container, false);
        // Pull-to-refresh container; with this fragment as its delegate, a pull calls
        // onBGARefreshLayoutBeginRefreshing.
        mRefreshCardList = rootView.findViewById(R.id.swipe_refresh_widget);
        mRefreshCardList.setDelegate(this);

        mRecyclerViewCardList = rootView.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));
        // On each scroll, the first visible row decides the current letter and, for card rows, the
        // selected card. The index bar is redrawn only when that letter differs from the last one
        // drawn.
        mRecyclerViewCardList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                closeFloatingActionMenu();
                // Position of the first visible row, -1 when none is visible; the bound check also
                // covers an adapter that has shrunk since the last layout.
                int str = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (str != -1 && str < MainActivity.mGroupCardAdapter.getItemCount()) {
                    Item item = MainActivity.mGroupCardAdapter.getItem(str);
                    // A card row carries its own letter. The selected card follows the scroll only
                    // while no card viewer layout is open in the host.
                    if (item instanceof CardHolderAdapter.EntryItem) {
                        MainActivity.mFinalLetter = ((CardHolderAdapter.EntryItem) MainActivity.mGroupCardAdapter.getItem(str)).mLetter;
                        if (!MainActivity.mIsCardViewerLayoutExist) {
                            MainActivity.mSelectedGroupCardID = ((CardHolderAdapter.EntryItem) MainActivity.mGroupCardAdapter.getItem(str)).mCardID;
                        }
                    } else if (item instanceof CardHolderAdapter.SectionItem) {
                        MainActivity.mFinalLetter = ((CardHolderAdapter.SectionItem) MainActivity.mGroupCardAdapter.getItem(str)).mText;
                    } else {
                        MainActivity.mSelectedIndexLetterPosition = 0;
                        if (mIndexBarTable.length > 0) {
                            MainActivity.mFinalLetter = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                        } else {
                            MainActivity.mFinalLetter = "";
                        }
                        if (!MainActivity.mIsCardViewerLayoutExist) {
                            MainActivity.mSelectedGroupCardID = null;
                        }
                    }
                    // Posting runs the redraw after this callback returns. Because drawIndexBar
                    // also compares against mLastIndexLetter, scrolling within one section does no
                    // redraw work.
                    if (!MainActivity.mFinalLetter.equals(mLastIndexLetter)) {
                        mIndexBar.post(new Runnable() {
                            public void run() {
                                drawIndexBar(mActivity, MainActivity.mFinalLetter, false);
                            }
                        });
                    }
                }
            }
        });
        // Any touch on the list closes the add menu; returning false still lets the RecyclerView
        // scroll on that touch.
        mRecyclerViewCardList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeFloatingActionMenu();
                return false;
            }
        });

        // Registered here and again in onResume; the null guard inside keeps this to a single
        // registration.
        addIndexGlobalLayoutListener();

        mTextViewNoData = rootView.findViewById(R.id.textView_NoData);
        mTextViewSelectedIndex = rootView.findViewById(R.id.textView_SelectedIndexLetter);
        // The letter bubble stays hidden until the index bar is touched.
        setSelectedIndex("");

        mIndexBar = rootView.findViewById(R.id.linearLayout_IndexBar);
        // Down and move events pick a letter from the finger's height and scroll to its section.
        // Up confirms a letter that has a section, searching neighbouring letters when it has
        // none. Every event ends with a bar redraw.
        mIndexBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeFloatingActionMenu();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        // With no drawn segments, or at most one list row, there is nothing to
                        // jump to, so the selection falls back to the first table entry.
                        if ((mIndexBarTableInterval.length <= 0) || (MainActivity.mGroupCardAdapter.getItemCount() <= 1)) {
                            MainActivity.mSelectedIndexLetterPosition = 0;
                            drawIndexBar(mActivity, mIndexBarTable[MainActivity.mSelectedIndexLetterPosition], false);
                        } else {
                            int y = (int) event.getY();
                            if (mSubHeight > 0) {
                                // Finger height to segment is y / mSubHeight clamped to the valid
                                // range. With mSubHeight 20, y 65 gives segment 3 and y -5 gives
                                // 0. idx then becomes that segment's first table position.
                                int idx = Math.min(mIndexBarTableInterval.length - 1, Math.max(0, y / mSubHeight));
                                idx = mIndexBarTableInterval[idx];
                                // The letter checked first is the one left at the selected
                                // position by the preceding down or move event; idx serves only as
                                // the restart point for the forward search below.
                                String strTag = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                                setSelectedIndex(strTag);

                                int direction = 1;
                                // 找不到目前字母的分類時，改往前或往後的字母尋找
                                while (true) {
                                    boolean isFoundLetter = false;
                                    for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
                                        Item item = MainActivity.mGroupCardAdapter.getItem(i);
                                        // View type 1 is cast to SectionItem and view type 0 to
                                        // EntryItem, so 1 marks section headers and 0 marks card
                                        // rows throughout this class.
                                        if (item.mViewType == 1) {
                                            if (((SectionItem) item).mText.equals(strTag)) {
                                                ((LinearLayoutManager) mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(i, 0);

                                                // abc選項時每個字母名片第一張名片自動秀出
                                                int nextPosition = i + 1;
                                                if (nextPosition < MainActivity.mGroupCardAdapter.getItemCount()) {
                                                    Item nextItem = MainActivity.mGroupCardAdapter.getItem(nextPosition);
                                                    if (nextItem.mViewType == 0) {
                                                        MainActivity.mSelectedGroupCardID = ((EntryItem) nextItem).mCardID;
                                                    }
                                                }
                                                isFoundLetter = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (isFoundLetter) {
                                        setSelectedIndex(strTag);
                                        break;
                                    }
                                    else {

                                        // With a single row no other letter can match, so the
                                        // search stops at position 0.
                                        if (MainActivity.mGroupCardAdapter.getItemCount() == 1) {
                                            MainActivity.mSelectedIndexLetterPosition = 0;
                                            setSelectedIndex(strTag);
                                            break;
                                        }
                                        else {
                                            // While direction is 1, the position steps back one at
                                            // a time; on reaching 0 it jumps to idx + 1, direction
                                            // becomes 0, and it steps forward after that. Reaching
                                            // the last table position resets to 0 and leaves this
                                            // loop before that letter is searched. Example:
                                            // selected 5, touched segment starting at 8, no
                                            // sections for letters 0 to 5: positions 4, 3, 2, 1,
                                            // 0, then 9, 10 and onward are tried.
                                            while (!isFoundLetter) {
                                                if (MainActivity.mSelectedIndexLetterPosition > 0) {
                                                    if (direction != 0) {
                                                        MainActivity.mSelectedIndexLetterPosition--;
                                                    }
                                                    else {
                                                        MainActivity.mSelectedIndexLetterPosition++;
                                                    }
                                                }
                                                else {
                                                    MainActivity.mSelectedIndexLetterPosition = (idx + 1);
                                                    direction = 0;
                                                }
                                                strTag = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                                                setSelectedIndex(strTag);
                                                if (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTable.length - 1) {
                                                    MainActivity.mSelectedIndexLetterPosition = 0;
                                                    break;
                                                }
                                                // Same match-and-select scan as above, run for each
                                                // neighbouring letter.
                                                for (int j = 0; j < MainActivity.mGroupCardAdapter.getItemCount(); j++) {
                                                    Item item = MainActivity.mGroupCardAdapter.getItem(j);
                                                    if ((item.mViewType == 1) &&
                                                            (((SectionItem) item).mText.equals(strTag))) {
                                                        ((LinearLayoutManager) mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(j, 0);

                                                        // abc選項時每個字母名片第一張名片自動秀出
                                                        int nextPosition = j + 1;
                                                        if (nextPosition < MainActivity.mGroupCardAdapter.getItemCount()) {
                                                            Item nextItem = MainActivity.mGroupCardAdapter.getItem(nextPosition);
                                                            if (nextItem.mViewType == 0) {
                                                                MainActivity.mSelectedGroupCardID = ((EntryItem) nextItem).mCardID;
                                                            }
                                                        }
                                                        isFoundLetter = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Up always ends by hiding the letter bubble, whether or not a section was
                        // found.
                        setSelectedIndex("");
                        break;
                    }
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        // Clearing the reload flag makes the drawIndexBar call at the end of this
                        // handler recolor the existing cells rather than rebuild them.
                        if (mSubHeight > 0) {
                            MainActivity.mIsIndexBarReload = false;
                        }

                        if (mIndexBarTableInterval.length > 0) {
                            int y = (int) event.getY();
                            if (mSubHeight > 0) {
                                int intervalIndex = Math.min(mIndexBarTableInterval.length - 1, Math.max(0, y / mSubHeight));
                                int idx = mIndexBarTableInterval[intervalIndex];

                                // 拖曳時依手指在區段下半部的位置，推算區段之間的字母
                                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                    if (intervalIndex < mIndexBarTableInterval.length - 1) {
                                        y = y % mSubHeight;
                                        if (y > mSubHeight / 2) {
                                            float ratio = Math.max(0, (float) (y - mSubHeight / 2) / (float) (mSubHeight / 2));
                                            idx += (int) ((mIndexBarTableInterval[intervalIndex + 1] - mIndexBarTableInterval[intervalIndex] - 1) * ratio);
                                        }
                                    }
                                }

                                // The clamp keeps an interpolated idx inside the table.
                                MainActivity.mSelectedIndexLetterPosition = Math.min(mIndexBarTable.length - 1, idx);
                                String strTag = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                                setSelectedIndex(strTag);

                                // Jumps to the first header matching the letter. When none
                                // matches, the list stays where it is; unlike the up handler,
                                // there is no neighbour search here.
                                for (int i = 0; i < MainActivity.mGroupCardAdapter.getItemCount(); i++) {
                                    Item item = MainActivity.mGroupCardAdapter.getItem(i);
                                    if (item.mViewType == 1) {
                                        if (((SectionItem) item).mText.equals(strTag)) {
                                            ((LinearLayoutManager) mRecyclerViewCardList.getLayoutManager()).scrollToPositionWithOffset(i, 0);

                                            // abc選項時每個字母名片第一張名片自動秀出
                                            int nextPosition = i + 1;
                                            if (nextPosition < MainActivity.mGroupCardAdapter.getItemCount()) {
                                                Item nextItem = MainActivity.mGroupCardAdapter.getItem(nextPosition);
                                                if (nextItem.mViewType == 0) {
                                                    MainActivity.mSelectedGroupCardID = ((EntryItem) nextItem).mCardID;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }

                // Returning true consumes the gesture, so the later move and up events of the same
                // touch reach this listener.
                if (mIndexBarTable != null && mIndexBarTable.length > 0) {
                    drawIndexBar(mActivity, mIndexBarTable[MainActivity.mSelectedIndexLetterPosition], false);
                }
                return true;
            }
        });

        FloatingActionButton fabSearch = rootView.findViewById(R.id.floatingActionButton_Search);
        fabSearch.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabSearch.setImageResource(R.drawable.selector_fab_search);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeFloatingActionMenu();

                // Search opens only when the card database holds at least one card; otherwise a
                // toast appears. The result comes back to the host activity under request code
                // 9021.
                int nCardCount = Card.queryCardCount(mActivity);
                if (nCardCount > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("category_id", 1);
                    intent.setClass(mActivity, SearchContactsActivity.class);
                    mActivity.startActivityForResult(intent, 9021);
                }
                else {
                    Toast.makeText(mActivity,
                            R.string.Tip_NoCard,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mFabCamera = rootView.findViewById(R.id.floatingActionButton_Camera);
        mFabCamera.setColorNormal(getResources().getColor(R.color.background_toolbar));
        mFabCamera.setImageResource(R.drawable.selector_fab_camera);
        mFabCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeFloatingActionMenu();
                // Each add action proceeds when the license check passes or the native count for
                // the private root path is positive; otherwise the lite warning dialog is shown.
                // The count's second argument is 2 for import and 1 for the other actions.
                int capacity = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
                if (ProtectionUtil.checkLicense(mActivity) || (capacity > 0)) {
                    // 相機拍照
                    String cameraNameStartAt = "1";
                    String uniqueID = CardModelManager.createUniqueID(10);
                    // The front and back picture names share one generated ID. The array also
                    // carries the string "1" and the bare ID.
                    String[] savePictureFileName = {
                            uniqueID + "Front.jpg",
                            uniqueID + "Back.jpg",
                            cameraNameStartAt,
                            uniqueID};

                    // 判斷辨識的相機語種
                    ArrayList<Byte> language = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                    CameraPref pref = new CameraPref(FileManager.IMAGES_PATH, savePictureFileName,
                            CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(language), language, (byte)0,
                            CardModelManager.getResIDFromKernelID((byte)0), 0, false);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CAMERA_PREF", pref);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);

                    // The Camera2-based activity is used when CameraUtil reports support,
                    // otherwise the older camera activity; either starts without a result request.
                    if(CameraUtil.checkCamera2Support(mActivity)) {
                        intent.setClass(mActivity, CameraV2Activity.class);
                    } else {
                        intent.setClass(mActivity, Camera.class);
                    }
                    mActivity.startActivity(intent);
                }
                else {
                    VersionManager.showDialogLiteWarning(mActivity, false);
                }
            }
        });

        // Add menu. Its four child buttons are built in code, and each closes the menu before
        // acting.
        mFabAdd =  rootView.findViewById(R.id.floatingActionMenu_Add);
        mFabAdd.setMenuButtonResID(R.drawable.selector_fab_add);

        FloatingActionButton fabImport = new FloatingActionButton(mActivity);
        fabImport.setButtonSize(1);
        fabImport.setLabelText(getResources().getString(R.string.Data_AddFromImport));
        fabImport.setImageResource(R.drawable.selector_fab_add_import);
        fabImport.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeFloatingActionMenu();
                int capacity = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2);
                if (ProtectionUtil.checkLicense(mActivity) || (capacity > 0)) {
                    // Import results return to the host under request code 9019.
                    mActivity.startActivityForResult(new Intent(mActivity, ImportActivity.class), 9019);
                }
                else {
                    VersionManager.showDialogLiteWarning(mActivity, false);
                }
            }
        });
        mFabAdd.addMenuButton(fabImport);

        FloatingActionButton fabManually = new FloatingActionButton(mActivity);
        fabManually.setButtonSize(1);
        fabManually.setLabelText(getResources().getString(R.string.Data_AddFromManuallyInput));
        fabManually.setImageResource(R.drawable.selector_fab_add_manually);
        fabManually.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabManually.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeFloatingActionMenu();
                int capacity = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
                if (ProtectionUtil.checkLicense(mActivity) || (capacity > 0)) {
                    // The editor gets "new_mode" 2 and its result returns under the editor's own
                    // request code.
                    Intent intent = new Intent(mActivity, CardEditorActivity.class);
                    intent.putExtra("new_mode", 2);
                    mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                }
                else {
                    VersionManager.showDialogLiteWarning(mActivity, false);
                }
            }
        });
        mFabAdd.addMenuButton(fabManually);

        FloatingActionButton fabEsignature = new FloatingActionButton(mActivity);
        fabEsignature.setButtonSize(1);
        fabEsignature.setLabelText(getResources().getString(R.string.Data_AddFromEmailSignature));
        fabEsignature.setImageResource(R.drawable.selector_fab_add_esignature);
        fabEsignature.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabEsignature.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                closeFloatingActionMenu();
                int capacity = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
                if (ProtectionUtil.checkLicense(mActivity) || (capacity > 0)) {
                    Intent intent = new Intent();
                    intent.putExtra("DATABASEPATH", FileManager.PRIVATE_ROOT_PATH);
                    // The stored first-open flag is passed along and then set to false before
                    // launch, so later launches pass false.
                    intent.putExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN, AppPreferenceManager.getInstance().getIsFirstOpenESignature(mActivity));//從preference裡拿判斷是不是第一次開啟
                    AppPreferenceManager.getInstance().setIsFirstOpenESignature(mActivity, false);
                    intent.setClass(mActivity, EmailSignatureMain.class);
                    // Email-signature results return to the host under request code 1001, and the
                    // component receives the private root path as its database path.
                    mActivity.startActivityForResult(intent, 1001);
                }
                else {
                    VersionManager.showDialogLiteWarning(mActivity, false);
                }
            }
        });
        mFabAdd.addMenuButton(fabEsignature);

        FloatingActionButton fabPhoto = new FloatingActionButton(mActivity);
        fabPhoto.setButtonSize(1);
        fabPhoto.setLabelText(getResources().getString(R.string.Data_AddFromPhoto));
        fabPhoto.setImageResource(R.drawable.selector_fab_add_photo);
        fabPhoto.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fabPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeFloatingActionMenu();
                int capacity = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
                if (ProtectionUtil.checkLicense(mActivity) || (capacity > 0)) {
                    ((MainActivity)mActivity).mPickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                }
                else {
                    VersionManager.showDialogLiteWarning(mActivity, false);
                }
            }
        });
        mFabAdd.addMenuButton(fabPhoto);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the height listener removed in onPause. The forced draw 500 ms later
        // repaints the last letter even though it has not changed.
        addIndexGlobalLayoutListener();
        mRecyclerViewCardList.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawIndexBar(mActivity, mLastIndexLetter, true);
            }
        }, 500);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so it cannot redraw while paused; removal also resets
        // mLastCardListHeight to 0.
        removeIndexGlobalLayoutListener();
        super.onPause();
    }

    public void onDestroyView() {
        super.onDestroyView();
        Log.i("ZenveTia", "CardHolderFragment onDestroyView()");
    }

    /**
     * Overrides without calling super and writes nothing to the outgoing bundle.
     */
    public void onSaveInstanceState(Bundle state) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("ZenveTia", "CardHolderFragment onViewCreated()");

        // On a fresh creation only, a one-shot layout listener removes itself, then picks the
        // letter table and draws once layout has given the bar a height.
        if (savedInstanceState == null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver currentObserver = view.getViewTreeObserver();
                    if (currentObserver != null && currentObserver.isAlive()) {
                        currentObserver.removeOnGlobalLayoutListener(this);
                    }
                    if (MainActivity.mGroupCardAdapter != null) {
                        // Passing 0 also scrolls the list back to its top.
                        redrawIndexBar(0);
                    }
                }
            });
        }

    }

    /**
     * Chooses the letter table from the sort preferences and moves the selected position to a
     * letter that has a section header. It then flags a rebuild, draws the bar, and scrolls the
     * list to position when position is 0 or more.
     */
    public void redrawIndexBar(int position) {
        String strTag = "";

        if (mActivity == null) {
            return;
        }
        // Sort fields 0 and 1 use the index bar, and 2 to 5 hide it. For any other value no table
        // is chosen, strTag stays empty, and the draw below still runs.
        int sortMethod = AppPreferenceManager.getSortField(mActivity);
        switch (sortMethod) {
            case 0:
            case 1: {
                // Index mode picks the letter table, and unlisted modes use the English one. Only
                // the letter table is set here; the matching intervals are set when drawIndexBar
                // rebuilds.
                switch (CardModelManager.getSortLangFromIndexMode(mActivity)) {
                    case 2:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_JAPANESE;
                        break;
                    case 1:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_KOREAN;
                        break;
                    case 4:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                        break;
                    case 3:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ZHUYIN;
                        break;
                    case 5:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_STROKE;
                        break;
                    case 6:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_THAI;
                        break;
                    case 7:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_SWEDEN;
                        break;
                    default:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                        break;
                }

                // A position left over from a longer, earlier table would be out of range, so it
                // restarts at 0.
                if (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTable.length) {
                    MainActivity.mSelectedIndexLetterPosition = 0;
                }

                strTag = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];

                // Steps backward from the selected position; at 0 it turns and steps forward.
                // Example: 27-entry table, selected 3, no headers for letters 0 to 3: it tries 3,
                // 2, 1, 0, then 1, 2, 3, 4 and onward until a header matches. Reaching position 26
                // forces position 0 and ends the loop without searching 26. With an empty adapter,
                // every letter fails and the result is position 0.
                boolean foundItem = false;
                int direction = 1;
                while (!foundItem) {
                    for (int j = 0; j < MainActivity.mGroupCardAdapter.getItemCount(); j++) {
                        Item item = MainActivity.mGroupCardAdapter.getItem(j);
                        if ((item.mViewType == 1) && (((SectionItem) item).mText.equals(strTag))) {
                            foundItem = true;
                            break;
                        }
                    }

                    if (!foundItem) {
                        if (MainActivity.mSelectedIndexLetterPosition > 0) {
                            if (direction != 0) {
                                MainActivity.mSelectedIndexLetterPosition--;
                            }
                            else {
                                MainActivity.mSelectedIndexLetterPosition++;
                            }
                            strTag = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                        }
                        else {
                            MainActivity.mSelectedIndexLetterPosition++;
                            strTag = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];
                            direction = 0;
                        }

                        if (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTable.length - 1) {
                            MainActivity.mSelectedIndexLetterPosition = 0;
                            strTag = mIndexBarTable[MainActivity.mSelectedIndexLetterPosition];

                            foundItem = true;
                        }
                    }
                }

                // 讓 drawIndexBar 重建索引列
                MainActivity.mIsIndexBarReload = true;

                break;
            }

            case 2:
            case 3:
            case 4:
            case 5: {
                mIndexBar.setVisibility(View.GONE);
                mIndexBar.setClickable(false);
                break;
            }
        }

        // When strTag equals mLastIndexLetter, drawIndexBar returns before reading the reload
        // flag. The flag then stays set, and the next draw that gets past the check rebuilds the
        // bar.
        drawIndexBar(mActivity, strTag, false);
        if (position >= 0) {
            mRecyclerViewCardList.scrollToPosition(position);
        }
    }

    /**
     * Either recolors the existing cells to highlight the segment that contains the letter, or,
     * when the reload flag is set or the bar is hidden, rebuilds every cell from the current index
     * mode. Unforced calls with the same letter as last time return early.
     */
    public void drawIndexBar(final Context context, String letter, boolean forceReload) {
        if (!forceReload && (letter.equals(mLastIndexLetter))) {
            return;
        }
        mLastIndexLetter = letter;

        // A hidden bar has to be rebuilt when shown again, so the reload flag is forced on.
        if (mIndexBar.getVisibility() == View.GONE) {
            MainActivity.mIsIndexBarReload = true;
        }

        int sortField = AppPreferenceManager.getSortField(context);
        switch (sortField) {
            case 0:
            case 1: {
                if (!MainActivity.mIsIndexBarReload) {
                    // Recolor path. A letter missing from the table leaves the previous selected
                    // position unchanged.
                    for (int i = 0; i < mIndexBarTable.length; i++) {
                        if (mIndexBarTable[i].equals(letter)) {
                            MainActivity.mSelectedIndexLetterPosition = i;
                            break;
                        }
                    }

                    int idx = 0;
                    // idx counts only letter cells, skipping the space and dot separator cells
                    // added in spaced modes, so it lines up with mIndexBarTableInterval.
                    for (int i = 0; i < mIndexBar.getChildCount(); i++) {
                        TextView textView = (TextView) ((LinearLayout) mIndexBar.getChildAt(i)).getChildAt(0);
                        if (!(textView.getText().equals(" ") || textView.getText().equals("\u2027"))) {
                            // A cell is highlighted when the selected position falls in its
                            // segment. Example: intervals 0, 4, 8 with position 5 highlight only
                            // the second cell; position 9 highlights the last.
                            if ((idx < mIndexBarTableInterval.length) && (MainActivity.mSelectedIndexLetterPosition >= mIndexBarTableInterval[idx]) && ((idx == mIndexBarTableInterval.length - 1) || (MainActivity.mSelectedIndexLetterPosition < mIndexBarTableInterval[idx + 1]))) {
                                textView.setTextColor(context.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                                textView.setBackgroundResource(R.drawable.indexbar_selected_background);
                            } else {
                                textView.setTextColor(context.getResources().getColor(R.color.textColor_cardholder_section));
                                textView.setBackgroundResource(R.color.index_bar_background_color);
                            }
                            idx++;
                        }
                    }

                    return;
                }

                // Rebuild path: the bar becomes visible and clickable and all old cells are
                // dropped before new ones are added.
                mIndexBar.setVisibility(View.VISIBLE);
                mIndexBar.setClickable(true);
                mIndexBar.removeAllViews();

                boolean needSpace = false;
                // Modes 2, 1, 3, 5 and 6 set needSpace, which adds a separator cell after each
                // letter and halves the cell heights.
                switch (CardModelManager.getSortLangFromIndexMode(context)) {
                    case 2:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_JAPANESE;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_JAPANESE;
                        needSpace = true;
                        break;
                    case 1:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_KOREAN;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_KOREAN;
                        needSpace = true;
                        break;
                    case 4:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ENGLISH;
                        needSpace = false;
                        break;
                    case 3:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ZHUYIN;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ZHUYIN;
                        needSpace = true;
                        break;
                    case 5:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_STROKE;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_STROKE;
                        needSpace = true;
                        break;
                    case 6:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_THAI;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_THAI;
                        needSpace = true;
                        break;
                    case 7:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_SWEDEN;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_SWEDEN;
                        needSpace = false;
                        break;
                    default:
                        mIndexBarTable = UIDefs.INDEX_BAR_TABLE_ENGLISH;
                        mIndexBarTableInterval = UIDefs.INDEX_BAR_TABLE_INTERVALS_ENGLISH;
                        needSpace = false;
                        break;
                }

                // Cells are built only when both tables are non-empty; otherwise the bar stays
                // visible with no cells.
                if((mIndexBarTable != null && mIndexBarTable.length > 0) &&
                        (mIndexBarTableInterval != null && mIndexBarTableInterval.length > 0)) {
                    for (int j = 0; j < mIndexBarTable.length; j++) {
                        if (mIndexBarTable[j].equals(letter)) {
                            MainActivity.mSelectedIndexLetterPosition = j;
                            break;
                        }
                    }

                    // Integer division: a 540 px bar with 27 segments gives 20 px. Before the bar
                    // is laid out its height is 0, so mSubHeight is 0 and the touch handlers stay
                    // inactive until a later rebuild.
                    mSubHeight = mIndexBar.getHeight() / mIndexBarTableInterval.length;
                    for (int j = 0; j < mIndexBarTableInterval.length; j++) {
                        TextView textView = new TextView(context);
                        // Each cell shows the table letter at its segment's start.
                        textView.setText(mIndexBarTable[mIndexBarTableInterval[j]]);

                        if ((MainActivity.mSelectedIndexLetterPosition >= mIndexBarTableInterval[j]) && ((j == mIndexBarTableInterval.length - 1) || (MainActivity.mSelectedIndexLetterPosition < mIndexBarTableInterval[j + 1]))) {
                            textView.setTextColor(context.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                            textView.setBackgroundResource(R.drawable.indexbar_selected_background);
                        } else {
                            textView.setTextColor(context.getResources().getColor(R.color.textColor_cardholder_section));
                            textView.setBackgroundResource(R.color.index_bar_background_color);
                        }

                        textView.setGravity(Gravity.CENTER);
                        // With needSpace, the letter and its separator each take half a segment,
                        // so the pair fills mSubHeight; for example, 20 px gives two 10 px cells.
                        textView.setLayoutParams(new ViewGroup.LayoutParams(needSpace ? mSubHeight / 2 : mSubHeight, needSpace ? mSubHeight / 2 : mSubHeight));

                        float textSize = textView.getTextSize();
                        // The default size shrinks by 10% when it fits: within a third of the
                        // segment height in modes 2 and 5, within half otherwise. If it does not
                        // fit, it becomes half the segment height, or 0.4 of it with spacing.
                        // Example: mSubHeight 30, default 42 px, mode 1: 15 is below 42, so the
                        // size becomes 0.4 * 30 = 12 px.
                        switch (CardModelManager.getSortLangFromIndexMode(context)) {
                            case 2:
                            case 5: {
                                if (mSubHeight / 3 >= textSize) {
                                    textSize *= 0.9f;
                                } else {
                                    textSize = mSubHeight * 0.5f;

                                    if (needSpace) {
                                        textSize = mSubHeight * 0.4f;
                                    }
                                }
                                break;
                            }
                            default: {
                                if (mSubHeight / 2 >= textSize) {
                                    textSize *= 0.9f;
                                } else {
                                    textSize = mSubHeight * 0.5f;

                                    if (needSpace) {
                                        textSize = mSubHeight * 0.4f;
                                    }
                                }
                                break;
                            }
                        }
                        // Pixel units match how textSize was computed, from getTextSize, which
                        // returns pixels, and from pixel heights.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                        LinearLayout linear = new LinearLayout(context);
                        linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, needSpace ? mSubHeight / 2 : mSubHeight));
                        linear.setGravity(Gravity.CENTER);
                        linear.addView(textView);
                        mIndexBar.addView(linear);

                        if (needSpace) {
                            TextView textView2 = new TextView(context);
                            // The last letter gets a blank cell instead of a dot. Since the
                            // recolor path skips both forms, letter cells and intervals stay
                            // aligned.
                            textView2.setText(j == mIndexBarTableInterval.length - 1 ? " " : "\u2027");
                            textView2.setTextColor(context.getResources().getColor(R.color.textColor_cardholder_section));
                            textView2.setLayoutParams(new ViewGroup.LayoutParams(mSubHeight / 2, mSubHeight / 2));
                            textView2.setGravity(Gravity.CENTER);
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                            LinearLayout linear2 = new LinearLayout(context);
                            linear2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mSubHeight / 2));
                            linear2.setGravity(Gravity.CENTER);
                            linear2.addView(textView2);
                            mIndexBar.addView(linear2);
                        }
                    }
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                // Sort fields 2 to 5 hide the bar and stop it taking clicks; the next draw for
                // fields 0 or 1 then sees it hidden and rebuilds.
                mIndexBar.setVisibility(View.GONE);
                mIndexBar.setClickable(false);
                break;
            }
        }
    }

    public void setSelectedIndex(String  str) {
        // The null check lets this run before onCreateView has found the view; the text shows only
        // when StringUtil.isValid accepts it.
        if(mTextViewSelectedIndex != null) {
            if (StringUtil.isValid(str)) {
                mTextViewSelectedIndex.setText(str);
                mTextViewSelectedIndex.setVisibility(View.VISIBLE);
            } else {
                mTextViewSelectedIndex.setText("");
                mTextViewSelectedIndex.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When setting 100 holds a non-empty value, this returns without ending the refresh, which
     * stays running until endRefreshing is called, for example through setRefreshUI(false).
     * Otherwise the spinner ends on its own after 3 seconds.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // 開始下拉更新
        String pushID = MySetting.queryData(100);
        if (pushID != null && !pushID.isEmpty()) {
            return;
        }
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshCardList.endRefreshing();
            }
        }, 3000);
    }

    /**
     * Does nothing before the menu is created or while it is closed. Closing happens without
     * animation, and the plus icon is restored.
     */
    public void closeFloatingActionMenu() {
        if (mFabAdd != null) {
            if (mFabAdd.isOpened()) {
                mFabAdd.close(false);
                mFabAdd.setMenuButtonResID(R.drawable.selector_fab_add);
            }
        }
    }

    public void setRefreshUI(boolean isRefresh) {
        // Does nothing before onCreateView has created the refresh layout.
        if (mRefreshCardList != null) {
            if (isRefresh) {
                mRefreshCardList.beginRefreshing();
            }
            else {
                mRefreshCardList.endRefreshing();
            }
        }
    }

    /**
     * Does nothing before onCreateView has found the no-data text; the host's list size decides
     * its visibility.
     */
    public void setCardListUI() {
        if (mTextViewNoData != null) {
            // 如果有名片則隱藏掉沒有名片的view
            mTextViewNoData.setVisibility(((MainActivity)mActivity).mGroupCardList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Needs onCreateView to have run first. The result is the refresh layout's View.getHandler,
     * which is null while that view is not attached.
     */
    public Handler getHandler() {
        return mRefreshCardList.getHandler();
    }

    /**
     * Starts the height record at 0 so the first positive list height seen after registration
     * triggers a redraw.
     */
    private void addIndexGlobalLayoutListener() {
        if (mGlobalLayoutListenerIndex == null) {
            mLastCardListHeight = 0;

            mGlobalLayoutListenerIndex = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int currentCardListHeight = mRecyclerViewCardList.getHeight();
                    // Only growth triggers a redraw, so a relayout at the same height, such as one
                    // caused by the redraw itself, does not trigger another.
                    if ((currentCardListHeight > 0) && (currentCardListHeight > mLastCardListHeight)) {
                        mLastCardListHeight = currentCardListHeight;
                        // Forcing bypasses the same-letter check only. The bar is rebuilt when the
                        // reload flag is set or the bar is hidden; otherwise its cells are only
                        // recolored.
                        drawIndexBar(mActivity, mLastIndexLetter, true);
                    }
                }
            };
            mRecyclerViewCardList.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListenerIndex);
        }
    }

    private void removeIndexGlobalLayoutListener() {
        if (mGlobalLayoutListenerIndex != null) {
            // Clearing the field and the height lets the next addIndexGlobalLayoutListener
            // register a fresh listener that redraws on the first real layout.
            mRecyclerViewCardList.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListenerIndex);
            mGlobalLayoutListenerIndex = null;
            mLastCardListHeight = 0;
        }
    }
}
