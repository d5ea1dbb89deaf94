/*
 * Shows nearby business-card contacts on a map and in a list sorted by distance, geocoding card
 * addresses as needed and writing the results back to the card database. onCreate checks
 * connectivity and initializes the map manager; on success LoadContactsTask reads every card,
 * splits the cards into three work lists and attaches the map fragment, whose location result
 * arrives at mMapHandler. The handler stores the reference point and starts
 * QueryOnePointAndShowTask. That task walks the lists in the background, posts markers through the
 * handler and, on the UI thread, adds each contact within 50 km to mContactListValid. A later
 * location result either reruns the load and query, or sets mToRestartTask so that the running
 * query stops and restarts itself. Each outcome is returned to the caller as a result code in the
 * finishing intent.
 */
package com.zenvetia.nearbycontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.mapmanager.GoogleMapsFragment;
import com.zenvetia.mapmanager.MapManager;
import com.zenvetia.mapmanager.MapUtil;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class NearbyContactsActivity extends AppCompatActivity {
    private static final String TAG = "NearbyContactsActivity";
    public static final String INTENT_MAP_UPDATE_ACTION = "com.zenvetia.intent_map_update_action";
    public static final String BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER = "bundle_nearby_contacts_service_provider";
    public static final String BUNDLE_RETURN_CODE = "bundle_return_code";
    private static final String BUNDLE_CONTACT_INFO = "bundle_contact_info";
    /**
     * Radius in meters for a contact to count as nearby. Distances from
     * MapUtil.computeDistanceBetween are compared against it before any division by 1000.
     */
    private static final float MAX_DISTANCE_METER = 50000;// 50Km
    /**
     * Unlike MAX_DISTANCE_METER, this value is in kilometers. The handler divides the meter
     * distance between the old and new location by 1000 before comparing, so a location update
     * made without the button only reruns the search after a move of at least 300 km.
     */
    private static final double MIN_OF_DISTANCE_TO_RELOCATION = 300;// 300Km
    /**
     * Pause in milliseconds after each contact's geocoding in steps 2 and 3.
     */
    private static final int DELAY_TIME_PER_QUERY = 200; // 1s=1000ms
    /**
     * Wait in milliseconds before each re-query of an address whose status came back as -3.
     */
    private static final int DELAY_TIME_OVER_QUERY_LIMIT = 2000;
    /**
     * Re-queries per address after a -3 status. One address can therefore cost up to six queries
     * and about 10 s of waiting before the run is marked over the limit.
     */
    private static final int MAX_RETRY_TIMES = 5;

    /**
     * Card ID of the contact last picked on the map or in the list. It is set by marker clicks and
     * list row clicks and reset to null in onCreate.
     */
    public String mSelectedCardID;
    /**
     * Both tasks are recreated only when null or FINISHED, because an AsyncTask instance can
     * execute only once. A PENDING status on both is taken to mean no run is in progress.
     */
    private LoadContactsTask mLoadContactsTask;
    private QueryOnePointAndShowTask mQueryOnePointAndShowTask;

    // popup Dialog
    private ProgressDialog mProgressDialog;

    /**
     * mCurrentPoint is the reference location for marker distances and stays null until the first
     * location result. The handler and LoadContactsTask.onPostExecute use that null to tell the
     * first run from a relocation. mNextPoint holds the newest result while it is compared.
     */
    private MapGeoPoint mCurrentPoint, mNextPoint;
    /**
     * Contacts handled so far and the card count of the current run. updateProgressNumberTextView
     * turns these two into the toolbar percentage.
     */
    private int mProgressCount, mProgressMax;
    private TextView mTextViewProgressNumber;

    // Google Maps
    private GoogleMapsFragment mGoogleMapsFragment;
    private FrameLayout mLayoutMap;

    // RecyclerView
    private RecyclerView mListViewContacts;
    private ContactInfoAdapter mMapContactAdapter;

    private LinearLayout mLayoutContainer;
    /**
     * mPositionToScroll is the list index of a clicked marker, or -1. mServiceProvider selects the
     * map provider and which stored GPS field of a card is read and written.
     */
    private int mPositionToScroll, mServiceProvider;
    /**
     * Flags shared by the handler, the click listener and the background loop. The button lock
     * stays true while a search runs. mIsActivityDestroy and mToRestartTask stop the geocoding
     * loops at their next check. The last two record why a run ended early.
     */
    private boolean mIsLockUpdateLocationButton, mIsActivityDestroy, mToRestartTask, mIsOverQueryLimit, mIsNetworkUnreachable;

    /**
     * Written by LoadContactsTask on a worker thread. The query task reads these lists only after
     * that task has finished, because it is started from LoadContactsTask.onPostExecute or from
     * the handler once the map fragment exists.
     */
    private LinkedList<CardModel> mCardListOriginal;
    /**
     * Contacts whose card already holds a geo status of 1 or 2. They need no network query.
     */
    private ArrayList<ContactInfo> mContactListHasGeoResult = new ArrayList<>();
    /**
     * Contacts with a country code but no stored geo result. Each one is geocoded in step 2.
     */
    private ArrayList<ContactInfo> mContactListHasCountryCode = new ArrayList<>();
    /**
     * Cards without a country code. Step 3 refreshes their display address from the database
     * before geocoding them.
     */
    private LinkedList<CardModel> mCardListNoCountryCode;
    /**
     * Backs the RecyclerView and is kept nearest first. Each query run replaces it with an empty
     * list, and rows are then only added on the UI thread.
     */
    private ArrayList<ContactInfo> mContactListValid = new ArrayList<>();

    /**
     * Runs on the main thread, because the no-argument Handler constructor binds to the looper of
     * the thread that creates the activity. The background task posts markers here, and the
     * handler is also passed to the map fragment and to the adapter.
     */
    protected Handler mMapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // Location result. With no reference point yet, a null fix ends in the failure
                // dialog and a real fix starts the query. With a reference point, the new fix may
                // rerun the search.
                if (msg.what == R.id.map_get_current_location_finish) {
                    Log.i(TAG, "map_get_current_location_finish");
                    MapGeoPoint newPoint = mGoogleMapsFragment.getCurrentLocation();
                    if (mCurrentPoint == null) {
                        Log.i(TAG, "mCurrentPoint = null");
                    } else {
                        Log.i(TAG, "mCurrentPoint = (" + mCurrentPoint.mLatitude + ", " + mCurrentPoint.mLongitude + ")");
                    }
                    if (newPoint == null) {
                        Log.i(TAG, "newPoint = null");
                    } else {
                        Log.i(TAG, "newPoint = (" + newPoint.mLatitude + ", " + newPoint.mLongitude + ")");
                    }

                    if (mCurrentPoint == null) {
                        if (newPoint == null) {
                            // No reference point and no fix. The progress dialog closes, and the
                            // failure dialog then finishes the activity with -4 when OK is
                            // pressed.
                            doDialogDismiss();

                            // all failed
                            showLocationFailedDialog();
                        } else {
                            mCurrentPoint = newPoint;

                            // Load contacts from database
                            if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED) {
                                mLoadContactsTask = new LoadContactsTask();
                            }
                            // A fresh pending task is made only when the old one is absent or
                            // done, so a task that is still running is never replaced.
                            if (mQueryOnePointAndShowTask == null || mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.FINISHED) {
                                mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();
                            }

                            // Both PENDING means neither task is running. LoadContactsTask has
                            // already filled the lists before creating the map fragment, so only
                            // the query task runs here.
                            if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING
                                    && mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.PENDING) {
                                mQueryOnePointAndShowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                // A task still running means a search is already under way, so
                                // only the dialog is closed.
                                doDialogDismiss();
                            }
                        }
                    } else {
                        // Relocation. The new fix is measured against the reference point, in
                        // kilometers.
                        if (newPoint != null) {
                            mNextPoint = newPoint;
                            // from current to new point
                            double distance = MapUtil.computeDistanceBetween(mCurrentPoint.mLatitude, mCurrentPoint.mLongitude,
                                    mNextPoint.mLatitude, mNextPoint.mLongitude) / 1000;

                            // The search stays as it is when a restart is already queued, or when
                            // the button did not request the update and the move is under 300 km.
                            // For example, a fix 120 km away is ignored after an automatic update,
                            // while the same fix after a button press reruns the search.
                            if (mToRestartTask || (!mIsLockUpdateLocationButton && distance < MIN_OF_DISTANCE_TO_RELOCATION)) {
                                doDialogDismiss();
                            } else {
                                // restart the task
                                if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    mLoadContactsTask = new LoadContactsTask();
                                }
                                if (mQueryOnePointAndShowTask == null || mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();
                                }

                                if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING
                                        && mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.PENDING) {
                                    // The reference point moves only when a new run really starts,
                                    // so addMarker measures from the location that run uses.
                                    mCurrentPoint = mNextPoint;// update new point

                                    // Starting with LoadContactsTask reloads the cards. Its
                                    // onPostExecute sees a non-null mCurrentPoint and starts the
                                    // query task instead of another map fragment.
                                    mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    doDialogDismiss();

                                    // restart once the running task has finished
                                    mToRestartTask = true;
                                }
                            }
                        } else {
                            doDialogDismiss();
                        }
                    }
                } else if (msg.what == R.id.click_info_window) {
                    // Marker click. Finds the list row whose card ID matches the marker ID,
                    // selects it and scrolls to it. An unknown or invalid ID leaves the list
                    // untouched.
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String markerId = bundle.getString("bundle_selected_marker_id");
                        mPositionToScroll = -1;
                        if (mContactListValid != null && StringUtil.isValid(markerId)) {
                            for (int i = 0; i < mContactListValid.size(); i++) {
                                String id = mContactListValid.get(i).mID;
                                if (id.equals(markerId)) {
                                    mPositionToScroll = i;
                                    mSelectedCardID = markerId;
                                    break;
                                }
                            }
                        }

                        if (mPositionToScroll >= 0) {
                            // Animates the list to the matching row, then redraws all rows after
                            // the selection change.
                            mListViewContacts.smoothScrollToPosition(mPositionToScroll);
                            mMapContactAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (msg.what == R.id.add_marker) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // The background task wraps each ContactInfo as a Serializable in the
                        // message bundle. addMarker checks the 50 km radius again, this time
                        // against mCurrentPoint, before placing the marker.
                        ContactInfo contactInfo = (ContactInfo) bundle.getSerializable(BUNDLE_CONTACT_INFO);
                        addMarker(contactInfo);
                    }
                } else if (msg.what == R.id.click_adapter_item_action) {
                    // Row action. msg.arg1 is the row index in mContactListValid. The viewer opens
                    // on a one-item list that holds only that card, which is why the click
                    // position is 0.
                    CardViewerActivity.mCustomSimpleCardList.clear();
                    CardModel cm = Card.querySimpleCard(NearbyContactsActivity.this, mContactListValid.get(msg.arg1).mID);
                    CardViewerActivity.mCustomSimpleCardList.add(cm);

                    Intent intent = new Intent(NearbyContactsActivity.this, CardViewerActivity.class);
                    intent.putExtra("query_list_type", 3);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("click_position", 0);
                    startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate savedInstanceState = " + savedInstanceState);
        setContentView(R.layout.activity_nearbycontacts);

        // The file directories and the card database are opened before any task queries cards or
        // image paths.
        FileManager.initDir(getApplicationContext());
        DBManager.mCard.openDatabase(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        if (toolbar != null) {
            FrameLayout layoutBackButton = (FrameLayout) toolbar.findViewById(R.id.frameLayout_BackButton);
            layoutBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleBackKey();
                }
            });

            mTextViewProgressNumber = (TextView) toolbar.findViewById(R.id.textView_Title_2);
            // Shows empty progress text at first, because mProgressMax is still 0.
            updateProgressNumberTextView();

            final FrameLayout layoutMyLocationButton = (FrameLayout) toolbar.findViewById(R.id.frameLayout_MyLocationButton);
            layoutMyLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prevent from multiple execution
                    if (!mIsLockUpdateLocationButton) {
                        // The lock is set only when the map fragment accepts the request. It is
                        // cleared in QueryOnePointAndShowTask.onPostExecute. While it is set, the
                        // handler treats any new fix as a reason to rerun the search.
                        if (mGoogleMapsFragment != null && mGoogleMapsFragment.requestLocationUpdates()) {
                            mIsLockUpdateLocationButton = true;
                            // A dialog that is already showing is reused rather than stacked.
                            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.setMessage(getString(R.string.Tip_LocatingPosition));
                                if (!isFinishing()) {
                                    mProgressDialog.show();
                                }
                            }
                        }
                    }
                }
            });
        }

        mMapContactAdapter = new ContactInfoAdapter(NearbyContactsActivity.this);
        // mMapContactAdapter must already exist here, because the first call attaches it to the
        // RecyclerView.
        setLayoutContainer(getResources().getConfiguration().orientation);

        boolean aiplaneMode = MapUtil.isAirplaneModeOn(this);
        boolean gpsEnable = MapUtil.isGPSLocationEnabled(this);
        boolean networkEnable = MapUtil.isNetworkLocationEnabled(this);
        boolean networkConnected = MapUtil.isWifiOrMobileConnected(this);

        // Proceeds only outside airplane mode, with a Wi-Fi or mobile connection, and with GPS or
        // network location enabled.
        if ((aiplaneMode == false) && (gpsEnable == true) && (networkConnected == true)
                || (aiplaneMode == false) && (networkEnable == true) && (networkConnected == true)) {
            // A fresh start takes the provider from the launching intent, defaulting to 0. A
            // recreated activity uses the value saved in onSaveInstanceState.
            if (savedInstanceState == null) {
                this.mServiceProvider = 0;
                Intent intent = this.getIntent();
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        this.mServiceProvider = bundle.getInt(BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER, this.mServiceProvider);
                    }
                }

            } else {
                this.mServiceProvider = savedInstanceState.getInt("mServiceProvider");
            }

            // init fields
            mIsActivityDestroy = false;
            // Resets all run state, because these fields decide which branch the handler and the
            // tasks take. The button is locked until the first query run ends.
            mProgressCount = 0;
            mProgressMax = 0;
            mCurrentPoint = null;
            mNextPoint = null;
            mSelectedCardID = null;
            mToRestartTask = false;
            mLoadContactsTask = null;
            mQueryOnePointAndShowTask = null;

            // lock location button
            mIsLockUpdateLocationButton = true;

            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.Tip_LocatingPosition));

                if (!NearbyContactsActivity.this.isFinishing()) {
                    mProgressDialog.show();
                }
            }

            // The provider is set before initialize, which reports its result through the
            // listener.
            MapManager.setServiceProvider(this.mServiceProvider);
            MapManager.getInstance().initialize(this.getApplication(), new MapInitListener() {
                @Override
                public void onReturn(int i, String s) {
                    Log.i(TAG, "Init return: [" + mServiceProvider + "][" + i + "]");

                    // Only result 0 starts loading the cards. Any other result fails as a location
                    // failure does.
                    if (i == 0) {
                        if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED) {
                            mLoadContactsTask = new LoadContactsTask();
                        }
                        if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING) {
                            mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        doDialogDismiss();
                        showLocationFailedDialog();
                    }

                }
            });
        } else {
            // Picks the failure code from the first case that matches. Airplane mode gives -1.
            // Network location enabled, so only the connection is missing, gives -2. Both location
            // sources off gives -3. GPS on but not connected gives -2.
            if (aiplaneMode == true) {
                finishWithReturnCode(-1);
            } else if (networkEnable == true) {
                finishWithReturnCode(-2);
            } else if (gpsEnable == false) {
                finishWithReturnCode(-3);
            } else {
                finishWithReturnCode(-2);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rearranges the existing map and list views for the new orientation instead of looking
        // them up again.
        setLayoutContainer(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Makes the background loops stop at their next check. The map manager is released with
        // the same application object it was initialized with.
        mIsActivityDestroy = true;

        MapManager.getInstance().uninitialize(this.getApplication());

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Matches the key that onCreate reads back when the activity is recreated.
        outState.putInt("mServiceProvider", this.mServiceProvider);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Also stops a running geocoding loop before the activity finishes.
            mIsActivityDestroy = true;
            handleBackKey();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Leaves with RESULT_CANCELED and return code 0, sending back the provider in use. Both the
     * toolbar back button and the back key call it.
     */
    void handleBackKey() {
        Intent resultDate = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER, this.mServiceProvider);
        bundle.putInt(BUNDLE_RETURN_CODE, 0);

        resultDate.putExtras(bundle);
        setResult(Activity.RESULT_CANCELED, resultDate);
        finish();
    }



    /**
     * Looks up the container, map frame and list once, and attaches the adapter and its click
     * listener. Then it re-adds the map and list in orientation order: portrait stacks the map
     * above the list, and landscape puts the list to the left of the map.
     */
    private void setLayoutContainer(int ori) {
        if (this.mLayoutContainer == null || this.mLayoutMap == null || this.mListViewContacts == null) {
            this.mLayoutContainer = (LinearLayout) this.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            this.mLayoutMap = (FrameLayout) this.findViewById(R.id.frameLayout_Map);
            this.mListViewContacts = (RecyclerView) this.findViewById(R.id.listView_ContactsInfo);
            this.mListViewContacts.setLayoutManager(new LinearLayoutManager(this));

            // Setup item click on contact listview
            this.mMapContactAdapter.setOnItemClickListener(new ContactInfoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i, int position, int i3) {
                    // position indexes mContactListValid, the list the adapter was given.
                    // Selecting a row shows that marker's info window and centers the camera on
                    // the contact.
                    String cardId = mContactListValid.get(position).mID;

                    // refresh the list when the selection changes
                    if (!cardId.equals(mSelectedCardID)) {
                        mMapContactAdapter.notifyDataSetChanged();
                    }

                    mSelectedCardID = cardId;

                    // show info window of the marker
                    mGoogleMapsFragment.showInfoWindow(mSelectedCardID);

                    // move camera position
                    mGoogleMapsFragment.moveCameraPosition(new MapGeoPoint(mContactListValid.get(position).mLatitude, mContactListValid.get(
                            position).mLongitude));
                }

                @Override
                public boolean onItemLongClick(View view, int i, int i2, int i3) {
                    return false;
                }
            });
            this.mListViewContacts.setAdapter(this.mMapContactAdapter);
        }

        if (this.mLayoutContainer != null && this.mLayoutMap != null && this.mListViewContacts != null) {
            // The views are removed before being re-added, because a view can have only one
            // parent.
            this.mLayoutContainer.removeAllViews();
            switch (ori) {
                case Configuration.ORIENTATION_PORTRAIT:
                    this.mLayoutContainer.setOrientation(LinearLayout.VERTICAL);
                    this.mLayoutContainer.addView(this.mLayoutMap);
                    this.mLayoutContainer.addView(this.mListViewContacts);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    this.mLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
                    this.mLayoutContainer.addView(this.mListViewContacts);
                    this.mLayoutContainer.addView(this.mLayoutMap);
                    break;
            }
        }
    }

    /**
     * Dismisses the dialog only while it is showing and the activity is not finishing. Any
     * exception from dismiss is ignored.
     */
    private void doDialogDismiss() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing() && !NearbyContactsActivity.this.isFinishing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the ContactInfo for a card. The geo status comes from the GPS text the current
     * provider uses: mDisplayGPS for provider 1, mReserved1 otherwise. Status starts as UNKNOWN.
     */
    private ContactInfo getContactInfo(CardModel cm) {
        String address = cm.mDisplayAddress;
        String gps = (this.mServiceProvider == 1) ? cm.mDisplayGPS : cm.mReserved1;

        int geoPointStatus = CountryCodeStatus.UNKNOWN;
        Double latitude = null;
        Double longitude = null;

        // A card with no valid display address gets status 1 and no coordinates.
        if (StringUtil.isValid(address) == false) {
            geoPointStatus = 1;
        } else if (StringUtil.isValid(gps) == true && gps.contains(",") == true) {
            // A "lat,lng" string gives status 2 with coordinates. For example, "10.5, 20.25"
            // splits and trims to 10.5 and 20.25. A parse error or more than two parts keeps
            // status UNKNOWN and null coordinates.
            String[] geoPointArray = gps.split(",");
            if (geoPointArray.length == 2) {
                try {
                    latitude = Double.valueOf(geoPointArray[0].trim());
                    longitude = Double.valueOf(geoPointArray[1].trim());
                    geoPointStatus = 2;
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                    latitude = null;
                    longitude = null;
                }
            }
        } else {
            // Otherwise the text is read as a stored status number, so "-3" gives -3. Null or
            // non-numeric text throws NumberFormatException and keeps UNKNOWN.
            try {
                geoPointStatus = Integer.valueOf(gps);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // get profile image
        String imagePath = ImageManager.getProfileImagePath(cm.mID);
        // Prefers the profile image, then the card image. The path is null when neither file
        // exists.
        if (FileUtil.isFileExists(imagePath) == false) {
            imagePath = ImageManager.getCardImagePath(cm.mID, true);
            if (FileUtil.isFileExists(imagePath) == false) {
                imagePath = null;
            }
        }

        // mReserved2 becomes the country code that the query's two passes compare against.
        return new ContactInfo(cm.mID, this.mServiceProvider, latitude, longitude, geoPointStatus, StringUtil.filterNull(cm.mDisplayAddress),
                StringUtil.filterNull(cm.mReserved2), cm.mDisplayName, cm.mDisplayCompany, cm.mDisplayJobTitle, imagePath);
    }

    /**
     * Also called from the worker thread, so the text is set through runOnUiThread. For example,
     * 37 of 200 shows " (18.50%)", while 0 of 0 or 200 of 200 shows nothing.
     */
    private void updateProgressNumberTextView() {
        // update the UI on the main thread
        if (this.mTextViewProgressNumber != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressMax == 0) {
                        mTextViewProgressNumber.setText("");
                    } else {
                        double value = ((double) mProgressCount / (double) mProgressMax) * 100;// percent
                        if (value < 100) {
                            String progressNumber = String.format("%.2f", value);
                            mTextViewProgressNumber.setText(" (" + progressNumber + "%)");
                        } else {
                            mTextViewProgressNumber.setText("");
                        }
                    }
                }
            });
        }
    }

    /**
     * Places a marker only for a contact with coordinates within 50 km, and returns the map
     * fragment's result. It is synchronized on the activity, so callers add one marker at a time.
     */
    public synchronized boolean addMarker(ContactInfo contactInfo) {
        if ((contactInfo.mLatitude != null) && (contactInfo.mLongitude != null)) {
            MapGeoPoint point = new MapGeoPoint(contactInfo.mLatitude, contactInfo.mLongitude);
            // Measured in meters from mCurrentPoint, not from the location the query task read.
            double value = MapUtil.computeDistanceBetween(mCurrentPoint.mLatitude, mCurrentPoint.mLongitude, contactInfo.mLatitude,
                    contactInfo.mLongitude);
            if (value <= MAX_DISTANCE_METER) {
                return this.mGoogleMapsFragment.addMarker(contactInfo.mID, point, contactInfo.mPrimaryText, contactInfo.mSecondaryText,
                        contactInfo.mImagePath);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Codes -1 to -4 finish with RESULT_CANCELED and 0 finishes with RESULT_OK, each carrying the
     * code under BUNDLE_RETURN_CODE. Any other value finishes without setting a result.
     */
    private void finishWithReturnCode(int returnCode) {
        Intent resultDate = new Intent();
        Bundle bundle = new Bundle();
        switch (returnCode) {
            case -1:
            case -2:
            case -3:
            case -4:
                bundle.putInt(BUNDLE_RETURN_CODE, returnCode);
                resultDate.putExtras(bundle);
                setResult(Activity.RESULT_CANCELED, resultDate);
                break;
            case 0:
                bundle.putInt(BUNDLE_RETURN_CODE, returnCode);

                resultDate.putExtras(bundle);
                setResult(Activity.RESULT_OK, resultDate);
                break;
        }

        finish();
    }

    /**
     * Shown when the connection drops during geocoding. OK finishes with code 0.
     */
    private void showNetworkIsUnreachableDialog() {
        if (!this.isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_NearbyContacts_NetworkIsUnreachable)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishWithReturnCode(0);
                        }
                    }).show();
        }
    }

    /**
     * Shown when a finished run found nobody within 50 km. OK finishes with code 0.
     */
    private void showNoNearbyContactsDialog() {
        if (!this.isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_NoNearbyContacts)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishWithReturnCode(0);
                        }
                    }).show();
        }
    }

    /**
     * Unlike the other dialogs, OK only closes this one, leaving the partial results on screen.
     */
    private void showOverQueryLimitDialog() {
        if (!this.isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_GeoPointOverQueryLimit)
                    .setPositiveButton(R.string.Com_Button_OK, null).show();
        }
    }

    /**
     * Used when no location is available or map initialization fails. OK finishes with code -4.
     */
    private void showLocationFailedDialog() {
        if (!this.isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_LocationFailed)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishWithReturnCode(-4);
                        }
                    }).show();
        }
    }

    /**
     * Builds the nearby list for the current location in three steps. Each contact adds one to the
     * progress count. onPostExecute then decides which dialog or restart follows.
     */
    class QueryOnePointAndShowTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.i(TAG, "QueryOnePointAndShowTask");
            // Clear list first
            mContactListValid = new ArrayList<>();
            // Each run starts with an empty list handed to the adapter, so rows from an earlier
            // location disappear.
            mMapContactAdapter.putData(mContactListValid, mMapHandler);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Reads the fragment's current location rather than mCurrentPoint. A null point ends
            // the run at once with false.
            MapGeoPoint currentPoint = mGoogleMapsFragment.getCurrentLocation();
            if (currentPoint == null) {
                Log.i(TAG, "currentPoint = null");
            } else {
                Log.i(TAG, "currentPoint = (" + currentPoint.mLatitude + ", " + currentPoint.mLongitude + ")");
            }

            String countryCode = "";
            // The country code of the current point splits steps 1 and 2 into two passes each.
            if (currentPoint != null) {
                if (currentPoint.mLatitude != null && currentPoint.mLongitude != null) {
                    countryCode = MapManager.getInstance().getCountryCode(NearbyContactsActivity.this, currentPoint.mLatitude, currentPoint
                            .mLongitude);
                    countryCode = StringUtil.filterNull(countryCode);
                }
                Log.i(TAG, "countryCode = " + countryCode);

                // The locating dialog closes once the country code is known. From here the toolbar
                // percentage shows progress.
                doDialogDismiss();

                // initial
                mProgressMax = mCardListOriginal.size();
                mProgressCount = 0;
                // Each loaded card counts once toward mProgressMax. A contact in step 1 or 2 adds
                // one in the pass that keeps it, and each card in step 3 adds one.
                updateProgressNumberTextView();// update progress

                // step 1: contacts with a stored geo result, keep those within 50 km
                // (first pass: same country as the current point, second pass: the others)
                for (int j = 0; j < 2; j++) {
                    for (ContactInfo info : mContactListHasGeoResult) {
                        // Pass 0 keeps contacts whose country code equals the current one,
                        // ignoring case. Pass 1 keeps the rest. Each contact is handled once, and
                        // same-country contacts come first.
                        if ((j == 0) && (countryCode != null) && countryCode.equalsIgnoreCase(info.mCountryCode) == false) {
                            // by country
                            continue;
                        } else if ((j == 1) && (countryCode != null) && countryCode.equalsIgnoreCase(info.mCountryCode) == true) {
                            // by country
                            continue;
                        }

                        // Status 1 is written to the card's GPS field for this provider. Status 2
                        // needs no query, only the distance check.
                        if (info.mGeoPointStatus == 1) {
                            DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                        } else if (info.mGeoPointStatus == 2) {
                            // A status-2 contact with a null coordinate gets no marker.
                            if (info.mLatitude != null && info.mLongitude != null) {
                                // check distance is less that or equals 50Km
                                double distance = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, info.mLatitude,
                                        info.mLongitude);
                                if (distance <= MAX_DISTANCE_METER) {
                                    // Stored in kilometers for sorting and display. For example,
                                    // 12345 m becomes 12.345.
                                    info.mDistance = distance / 1000;// km

                                    // Add marker
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(BUNDLE_CONTACT_INFO, info);

                                    Message msg = new Message();
                                    msg.what = R.id.add_marker;
                                    msg.setData(bundle);
                                    // The marker goes through the handler so that the map is
                                    // changed on the main thread.
                                    mMapHandler.sendMessage(msg);
                                    // The contact is added, the list re-sorted and the adapter
                                    // refreshed on the UI thread, which reads the list, so the
                                    // list stays nearest first.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mContactListValid.add(info);
                                            Collections.sort(mContactListValid, new DistanceComparator());
                                            mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                        }
                                    });
                                } else {
                                    // not valid in nearby contacts
                                }
                            } else {
                                // invailid data
                            }
                        }

                        try {
                            Thread.sleep(1);// 1ms
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mProgressCount++;
                        updateProgressNumberTextView();// update progress
                    }
                }

                Log.i(TAG, "mContactListHasGeoResult.size() = " + mContactListHasGeoResult.size() + " [" + mProgressCount + "]");

                // step 2: query the geocoding service for contacts with a country code,
                // stop when the query limit is exceeded (status -3)
                int queryServiceCount = 0;
                mIsOverQueryLimit = false;
                mIsNetworkUnreachable = false;
                for (int j = 0; j < 2; j++) {
                    // The flags are checked at the top of each contact. A lost connection, an
                    // exceeded limit, the back key, destroy or a requested restart stops the step
                    // after the current contact. The break ends only one pass, and the next pass
                    // breaks at once on the same check.
                    for (ContactInfo info : mContactListHasCountryCode) {
                        // check all geo point status
                        if (mIsNetworkUnreachable == true || mIsOverQueryLimit == true || mIsActivityDestroy == true || mToRestartTask == true) {
                            if (mIsOverQueryLimit == true) {
                                Log.i(TAG, "Over query limit: [New][" + mServiceProvider + "][" + mContactListHasCountryCode.size() + "]["
                                        + queryServiceCount + "]");
                            }
                            break;
                        }

                        if ((j == 0) && (countryCode != null) && countryCode.equalsIgnoreCase(info.mCountryCode) == false) {
                            // by country
                            continue;
                        } else if ((j == 1) && (countryCode != null) && countryCode.equalsIgnoreCase(info.mCountryCode) == true) {
                            // by country
                            continue;
                        }

                        // The geocoding call runs on this worker thread. Its status and
                        // coordinates overwrite the contact's fields.
                        MapGeoPoint getPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                        // Counts each call to the geocoding service, retries included, for the
                        // log.
                        queryServiceCount++;
                        info.mGeoPointStatus = getPoint.mStatus;
                        info.mLatitude = getPoint.mLatitude;
                        info.mLongitude = getPoint.mLongitude;

                        if (info.mGeoPointStatus == -3) {
                            // wait 2s and re-query
                            for (int retry = 0; retry < MAX_RETRY_TIMES; retry++) {
                                try {
                                    Thread.sleep(DELAY_TIME_OVER_QUERY_LIMIT);// 2s
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                getPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                                queryServiceCount++;
                                info.mGeoPointStatus = getPoint.mStatus;
                                info.mLatitude = getPoint.mLatitude;
                                info.mLongitude = getPoint.mLongitude;

                                // Any other status ends the retries early and is kept for the
                                // handling below.
                                if (info.mGeoPointStatus != -3) {
                                    break;
                                }
                            }
                        }

                        // A status still at -3 after every retry marks the whole run over the
                        // limit. The card's stored GPS field is left as it was.
                        if (info.mGeoPointStatus == -3) {
                            mIsOverQueryLimit = true;
                        } else {
                            if (info.mGeoPointStatus == 1) {
                                DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                            } else if (info.mGeoPointStatus == 2) {
                                if (info.mLatitude != null && info.mLongitude != null) {
                                    // Stored for the provider as "lat,lng", the format that
                                    // getContactInfo parses as status 2.
                                    DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, info.mLatitude + "," + info.mLongitude);

                                    // check distance is less that or equals 50Km
                                    double distance = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude,
                                            info.mLatitude, info.mLongitude);
                                    if (distance <= MAX_DISTANCE_METER) {
                                        info.mDistance = distance / 1000;// km

                                        // Add marker
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable(BUNDLE_CONTACT_INFO, info);

                                        Message msg = new Message();
                                        msg.what = R.id.add_marker;
                                        msg.setData(bundle);
                                        mMapHandler.sendMessage(msg);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mContactListValid.add(info);
                                                Collections.sort(mContactListValid, new DistanceComparator());
                                                mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                            }
                                        });
                                    } else {
                                        // not valid in nearby contacts
                                    }
                                } else {
                                    // invalid data
                                    DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                                }
                            } else {
                                // wrong status, set what was returned
                                DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(info.mGeoPointStatus));
                            }
                        }

                        try {
                            Thread.sleep(DELAY_TIME_PER_QUERY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mProgressCount++;
                        updateProgressNumberTextView();// update progress

                        // Connectivity is checked after each contact. A lost connection stops
                        // steps 2 and 3 and leads to the network dialog.
                        if (MapUtil.isWifiOrMobileConnected(NearbyContactsActivity.this) == false) {
                            mIsNetworkUnreachable = true;
                        }
                    }
                }

                Log.i(TAG, "mContactListHasCountryCode.size() = " + mContactListHasCountryCode.size() + " [" + mProgressCount + "]");

                // step 3: query the geocoding service for the list without country
                // code
                for (int i = 0; i < mCardListNoCountryCode.size(); i++) {
                    // check all geo point status
                    if (mIsNetworkUnreachable == true || mIsOverQueryLimit == true || mIsActivityDestroy == true || mToRestartTask == true) {
                        if (mIsOverQueryLimit == true) {
                            Log.i(TAG, "Over query limit: [Old][" + mServiceProvider + "][" + mCardListNoCountryCode.size() + "]["
                                    + queryServiceCount + "]");
                        }
                        break;
                    }

                    // Step 3 has no country passes, so cards are taken in load order.
                    CardModel cm = mCardListNoCountryCode.get(i);
                    // The database rebuilds the display address from the address fields and
                    // returns the refreshed card. Its values replace the ones loaded earlier
                    // before the ContactInfo is built.
                    CardModel cmByAddressField = DBManager.mCard.updateDisplayAddressByAddressField(cm.mID);

                    cm.mDisplayAddress = cmByAddressField.mDisplayAddress;
                    cm.mDisplayGPS = cmByAddressField.mDisplayGPS;
                    cm.mReserved1 = cmByAddressField.mReserved1;
                    cm.mReserved2 = cmByAddressField.mReserved2;// country code

                    ContactInfo info = NearbyContactsActivity.this.getContactInfo(cm);
                    // Geocoded whatever geo status getContactInfo derived for the refreshed card.
                    MapGeoPoint getPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                    queryServiceCount++;
                    info.mGeoPointStatus = getPoint.mStatus;
                    info.mLatitude = getPoint.mLatitude;
                    info.mLongitude = getPoint.mLongitude;

                    if (info.mGeoPointStatus == -3) {
                        // wait 2s and re-query
                        for (int j = 0; j < MAX_RETRY_TIMES; j++) {
                            try {
                                Thread.sleep(DELAY_TIME_OVER_QUERY_LIMIT);// 2s
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            getPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                            queryServiceCount++;
                            info.mGeoPointStatus = getPoint.mStatus;
                            info.mLatitude = getPoint.mLatitude;
                            info.mLongitude = getPoint.mLongitude;

                            if (info.mGeoPointStatus != -3) {
                                break;
                            }
                        }
                    }

                    if (info.mGeoPointStatus == -3) {
                        mIsOverQueryLimit = true;
                    } else {
                        if (info.mGeoPointStatus == 1) {
                            DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                        } else if (info.mGeoPointStatus == 2) {
                            // Same handling as step 2: the coordinates are stored, and a contact
                            // within 50 km gets a marker and a sorted row.
                            if (info.mLatitude != null && info.mLongitude != null) {
                                DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, info.mLatitude + "," + info.mLongitude);

                                // check distance is less that or equals 50Km
                                double distance = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, info.mLatitude,
                                        info.mLongitude);
                                if (distance <= MAX_DISTANCE_METER) {
                                    info.mDistance = distance / 1000;// km

                                    // Add marker
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(BUNDLE_CONTACT_INFO, info);

                                    Message msg = new Message();
                                    msg.what = R.id.add_marker;
                                    msg.setData(bundle);
                                    mMapHandler.sendMessage(msg);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mContactListValid.add(info);
                                            Collections.sort(mContactListValid, new DistanceComparator());
                                            mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                        }
                                    });
                                } else {
                                    // not valid in nearby contacts
                                }
                            } else {
                                // invalid data
                                DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                            }
                        } else {
                            // what was returned
                            DBManager.mCard.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(info.mGeoPointStatus));
                        }
                    }

                    try {
                        Thread.sleep(DELAY_TIME_PER_QUERY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    mProgressCount++;
                    updateProgressNumberTextView();// update progress

                    if (MapUtil.isWifiOrMobileConnected(NearbyContactsActivity.this) == false) {
                        mIsNetworkUnreachable = true;
                    }
                }
                Log.i(TAG, "mCardListNoCountryCode.size() = " + mCardListNoCountryCode.size() + " [" + mProgressCount + "]");
                Log.i(TAG, "queryServiceCount = " + queryServiceCount);

                Log.i(TAG, "mNearbyContactListValid.size() = " + mContactListValid.size());
            } else {
                doDialogDismiss();
                // False only when the fragment has no current location. onPostExecute decides its
                // outcome from the flags and the list, not from this value.
                return false;
            }
            return true;
        }

        /**
         * Runs on the main thread and picks one outcome in this order: network dialog, queued
         * restart, empty-result dialog, or an over-limit notice shown over partial results.
         */
        @Override
        protected void onPostExecute(Boolean bResult) {
            updateProgressNumberTextView();// update progress

            Log.i(TAG, "onPostExecute: [" + mIsNetworkUnreachable + "][" + mIsOverQueryLimit + "][" + mIsActivityDestroy + "]["
                    + mToRestartTask + "]");
            if (mIsNetworkUnreachable == true) {
                showNetworkIsUnreachableDialog();
            } else if (mToRestartTask == true) {
                // restart the task
                mToRestartTask = false;
                // load card list

                mLoadContactsTask = new LoadContactsTask();
                // A fresh LoadContactsTask is needed because the old one has already run. It
                // reloads the cards and then, since mCurrentPoint is set, starts a new query run.
                mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (mContactListValid == null || mContactListValid.size() <= 0) {
                if (mIsOverQueryLimit == true) {
                    // Forces the progress to 100%, which clears the percentage text, because the
                    // remaining contacts will not be queried.
                    mProgressCount = mProgressMax;
                    updateProgressNumberTextView();// update progress
                    showOverQueryLimitDialog();
                } else {
                    showNoNearbyContactsDialog();
                }
            } else {
                if (mIsOverQueryLimit == true) {
                    mProgressCount = mProgressMax;
                    updateProgressNumberTextView();// update progress
                    showOverQueryLimitDialog();
                }
            }

            // unlock location button
            if (mIsNetworkUnreachable == false) {
                // While the network is down the button stays locked, and the network dialog
                // finishes the activity.
                mIsLockUpdateLocationButton = false;
            }
            super.onPostExecute(bResult);
        }

    }

    /**
     * Loads every card and sorts the cards into the three work lists on a worker thread, showing
     * the locating dialog meanwhile.
     */
    class LoadContactsTask extends AsyncTask<Object, Object, Void> {
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "LoadContactsTask");

            // A dialog still showing from onCreate or the location button is kept rather than
            // doubled.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.Tip_LocatingPosition));

                if (!NearbyContactsActivity.this.isFinishing()) {
                    mProgressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Load card list
            mCardListOriginal = DBManager.mCard.querySimpleCardList(NearbyContactsActivity.this, 1, false);

            // 1. contacts with a stored geo result (status 1 or 2)
            mContactListHasGeoResult = new ArrayList<>();
            // 2. contacts with a country code but without a geo result
            mContactListHasCountryCode = new ArrayList<>();
            // 3. contacts without a country code
            mCardListNoCountryCode = new LinkedList<>();

            // An empty card list leaves all three lists empty, so a run with a reachable network
            // ends with the no-nearby dialog.
            if (mCardListOriginal != null && mCardListOriginal.size() > 0) {
                for (CardModel cm : mCardListOriginal) {
                    // Cards without a valid country code skip getContactInfo here. Step 3 builds
                    // their ContactInfo after refreshing the address.
                    if (StringUtil.isValid(cm.mReserved2) == false) {
                        // no country code
                        mCardListNoCountryCode.add(cm);
                    } else {
                        ContactInfo info = NearbyContactsActivity.this.getContactInfo(cm);
                        // A stored status of 1 or 2 needs no query. Any other status, including
                        // UNKNOWN and -3, goes to the geocoding list.
                        if (info.mGeoPointStatus == 2 || info.mGeoPointStatus == 1) {
                            // place into list 1
                            mContactListHasGeoResult.add(info);
                        } else {
                            // place into list 2
                            mContactListHasCountryCode.add(info);
                        }
                    }
                }
            }

            if (mCardListOriginal != null) {
                Log.i(TAG, "List size: [" + mCardListOriginal.size() + "][" + mContactListHasGeoResult.size() + "]["
                        + mContactListHasCountryCode.size() + "][" + mCardListNoCountryCode.size() + "]");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // mCurrentPoint is null only before the first location fix. The first load therefore
            // creates the map fragment and waits for its location message, and later loads go
            // straight to a query run.
            if (mCurrentPoint == null) {
                // load google map fragment
                mGoogleMapsFragment = new GoogleMapsFragment();
                mGoogleMapsFragment.setHandler(mMapHandler);
                // The fragment gets mMapHandler before it is attached, which gives it the handler
                // that processes location and marker messages.
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_Map, mGoogleMapsFragment).commit();
            } else {
                mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();
                mQueryOnePointAndShowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Orders contacts by mDistance in kilometers, nearest first. For example, 2.5 sorts before
     * 12.0, and equal distances compare as 0.
     */
    public class DistanceComparator implements Comparator<ContactInfo> {
        @Override
        public int compare(ContactInfo lhs, ContactInfo rhs) {
            if (lhs.mDistance > rhs.mDistance) {
                return 1;
            } else if (lhs.mDistance < rhs.mDistance) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * UNKNOWN is the geo status of a card whose stored GPS text yields neither a status nor
     * coordinates.
     */
    public final static class CountryCodeStatus {
        public final static int UNKNOWN = 0;
    }
}
