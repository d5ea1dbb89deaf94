/*
 * Runs a chain of runtime permission requests passed in through a PermissionsPref extra, then
 * returns the outcome to the starting activity and finishes. The permissions are handled one at a
 * time, indexed by mCounts. Each step either records a result at once (normal or already granted
 * permission), shows a rationale dialog, or asks the system and waits for
 * onRequestPermissionsResult. Each step ends by posting a message to the activity's Handler, which
 * advances mCounts and runs the next step, or ends the chain. The parallel lists mHasRequest and
 * mIsGranted get one entry per handled permission. Per-permission request counts are kept through
 * DangerousPermissions, keyed by the permission's position in its dangerous list.
 */
package com.zenvetia.permissionsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionMain extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Only results carrying this code are handled in onRequestPermissionsResult.
     */
    private final int PERMISSIONS_REQUEST_CODE = 2000;
    /**
     * Status 0 in goBack means the per-permission results are included; status 1 carries the
     * status alone.
     */
    private final int BELOW_MARSHMALLOW = 0;

    // Handler
    private Handler mPermissionMainActivityHandler;

    // Index of the permission currently being processed
    private int mCounts = 0;
    /**
     * The dangerous permissions list. It decides which requested permissions need a runtime
     * request, and a permission's position in it selects the request counter.
     */
    private String[] mGetDangerousPermissions;
    private PermissionsPref mPermissionsPref;

    // Dangerous permissions and their request times
    private DangerousPermissions mDangerousPermissions;

    /**
     * mDialogRationaleString is read with mCounts, so its entries line up with mUserPermissions.
     */
    private ArrayList<String> mPackagePermissions, mDialogRationaleString, mDontAskAgainString, mUserPermissions;
    /**
     * When true, the first denial ends the whole chain instead of moving on.
     */
    private boolean mIsNecessary = false;
    /**
     * Set when the permission being requested has a stored request count of zero;
     * onRequestPermissionsResult then increments that count.
     */
    private boolean mIsFirst = false;
    /**
     * Both lists get one entry per handled permission, in the same order as mUserPermissions.
     */
    private ArrayList<Boolean> mHasRequest, mIsGranted;
    private PermissionsResult mPermissionsResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permission_main_layout);

        init();

        // Created before permissionsManager runs because each step posts to it. The messages are
        // handled later on the main looper, so the next step starts only after the current call
        // returns.
        mPermissionMainActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.permissionsManager_next_permissions) {
                    // request next permissions
                    mCounts++;
                    permissionsManager();

                } else if (msg.what == R.id.permissionsManager_permissions_request_finish) {
                    // all permissions done, return the result
                    goBack(BELOW_MARSHMALLOW);

                }
                // Passes the message on to the base Handler after the two cases are handled.
                super.handleMessage(msg);
            }
        };

        // With a null or empty list, no request is made and only the status is returned.
        if (mUserPermissions != null && mUserPermissions.size() > 0)
            permissionsManager();
        else
            goBack(1);
    }

    /**
     * Initialize all data.
     */
    private void init() {
        mPackagePermissions = new ArrayList<String>();

        mDialogRationaleString = new ArrayList<String>();
        mDontAskAgainString = new ArrayList<String>();
        mHasRequest = new ArrayList<Boolean>();
        mIsGranted = new ArrayList<Boolean>();

        Intent intent = getIntent();
        // The starting intent must carry this extra; without it mPermissionsPref is null and the
        // following line throws.
        mPermissionsPref = (PermissionsPref) intent.getSerializableExtra("PERMISSION_PREF");
        mUserPermissions = mPermissionsPref.mManifestPermission;

        // These replace the empty lists created above with the caller's own lists.
        mDialogRationaleString = mPermissionsPref.mDialogRationaleString;
        mDontAskAgainString = mPermissionsPref.mDontAskAgainString;
        mIsNecessary = mPermissionsPref.mIsNecessary;

        mDangerousPermissions = new DangerousPermissions(this);
        mGetDangerousPermissions = mDangerousPermissions.getDangerousPermissions();
    }

    /**
     * Permissions manager.
     */
    private void permissionsManager() {
        // While permissions remain, handles the one at mCounts; once mCounts reaches the list
        // size, the finish message makes goBack return the results.
        if (mUserPermissions.size() > mCounts) {
            // Check dangerous permissions
            if (checkIsNormalPermissions(mCounts)) {
                // A permission not in the dangerous list is recorded as granted without a request
                // (request false, granted true).
                setResultData(false, true);
                callHandlerNextPermissions();
            } else
                checkPermissions(mUserPermissions.get(mCounts));
        } else {
            Message msg = new Message();
            msg.what = R.id.permissionsManager_permissions_request_finish;
            mPermissionMainActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Store permissions data.
     */
    private void setResultData(boolean request, boolean result) {
        mHasRequest.add(request);
        mIsGranted.add(result);
    }

    /**
     * Return true if the permission is not a dangerous permission.
     */
    private boolean checkIsNormalPermissions(int userPermissionID) {
        // Scans the whole list without stopping early; any match marks the permission as
        // dangerous.
        boolean isGranted = true;
        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(mUserPermissions.get(userPermissionID)))
                isGranted = false;
        }
        return isGranted;
    }

    /**
     * Return the result to the calling activity and finish.<br>
     * status = 0 : the permissions result is included.<br>
     * status = 1 : only the status is included.<br>
     */
    private void goBack(int status) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();

        switch (status) {
            case BELOW_MARSHMALLOW:
                // The count is the number of handled permissions. For example, with three
                // permissions, a required one denied second stops the chain, so the lists and the
                // count hold 2 entries.
                mPermissionsResult = new PermissionsResult(mUserPermissions, mHasRequest, mIsGranted, mHasRequest.size());
                bundle.putInt("ActivityPermissionsResultStatus", status);
                bundle.putSerializable("PermissionsResultStatus", mPermissionsResult);
                intent.putExtras(bundle);
                break;
            case 1:
                bundle.putInt("ActivityPermissionsResultStatus", status);
                intent.putExtras(bundle);
                break;
            default:
        }
        // Both statuses return RESULT_OK; the caller tells them apart by the
        // ActivityPermissionsResultStatus value.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Get permission ID.
     */
    private int getPermissionID(String permissions) {
        // The last matching position wins; a permission that is not in the list gives 0.
        int permissionsID = 0;

        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(permissions)) {
                permissionsID = i;
            }
        }

        return permissionsID;
    }

    /**
     * Get permission request preferences times.
     */
    private int getPermissionsPreferences(int permissionID) {
        int requestTimes;
        // The case numbers are positions in the array from getDangerousPermissions, so that
        // array's order must match these cases for the right counter to be read.
        switch (permissionID) {
            case 0:
                requestTimes = mDangerousPermissions.getReadCalendarRequestTimes();
                break;
            case 1:
                requestTimes = mDangerousPermissions.getWriteCalendarRequestTimes();
                break;
            case 2:
                requestTimes = mDangerousPermissions.getCameraRequestTimes();
                break;
            case 3:
                requestTimes = mDangerousPermissions.getReadContactsRequestTimes();
                break;
            case 4:
                requestTimes = mDangerousPermissions.getWriteContactsRequestTimes();
                break;
            case 5:
                requestTimes = mDangerousPermissions.getGetAccountsRequestTimes();
                break;
            case 6:
                requestTimes = mDangerousPermissions.getAccessFineLocationRequestTimes();
                break;
            case 7:
                requestTimes = mDangerousPermissions.getAccessCoarseLocationRequestTimes();
                break;
            case 8:
                requestTimes = mDangerousPermissions.getRecordAudioRequestTimes();
                break;
            case 9:
                requestTimes = mDangerousPermissions.getReadPhoneStateRequestTimes();
                break;
            case 10:
                requestTimes = mDangerousPermissions.getCallPhoneRequestTimes();
                break;
            case 11:
                requestTimes = mDangerousPermissions.getReadCallLogRequestTimes();
                break;
            case 12:
                requestTimes = mDangerousPermissions.getWriteCallLogRequestTimes();
                break;
            case 13:
                requestTimes = mDangerousPermissions.getAddVoicemailRequestTimes();
                break;
            case 14:
                requestTimes = mDangerousPermissions.getUseSipRequestTimes();
                break;
            case 15:
                requestTimes = mDangerousPermissions.getProcessOutgoingCallsRequestTimes();
                break;
            case 16:
                requestTimes = mDangerousPermissions.getBodySensorsRequestTimes();
                break;
            case 17:
                requestTimes = mDangerousPermissions.getSendSMSRequestTimes();
                break;
            case 18:
                requestTimes = mDangerousPermissions.getReceiveSMSRequestTimes();
                break;
            case 19:
                requestTimes = mDangerousPermissions.getReadSMSRequestTimes();
                break;
            case 20:
                requestTimes = mDangerousPermissions.getReceiveWapPushRequestTimes();
                break;
            case 21:
                requestTimes = mDangerousPermissions.getReceiveMMSRequestTimes();
                break;
            case 22:
                requestTimes = mDangerousPermissions.getReadExternalStorageRequestTimes();
                break;
            case 23:
                requestTimes = mDangerousPermissions.getWriteExternalStorageRequestTimes();
                break;
            case 24:
                requestTimes = mDangerousPermissions.getReadMediaImagesRequestTimes();
                break;
            case 25:
                requestTimes = mDangerousPermissions.getReadMediaVideoRequestTimes();
                break;
            case 26:
                requestTimes = mDangerousPermissions.getReadMediaAudioRequestTimes();
                break;
            default:
                // An out-of-range ID reads as 0, the same as a permission never requested.
                requestTimes = 0;
        }
        return requestTimes;
    }

    /**
     * Set permission request preferences times.
     */
    private void setPermissionsPreferences(int permissionID, int requestTimes) {
        // Uses the same position-to-counter mapping as getPermissionsPreferences; an unmatched ID
        // writes nothing.
        switch (permissionID) {
            case 0:
                mDangerousPermissions.setReadCalendarRequestTimes(requestTimes);
                break;
            case 1:
                mDangerousPermissions.setWriteCalendarRequestTimes(requestTimes);
                break;
            case 2:
                mDangerousPermissions.setCameraRequestTimes(requestTimes);
                break;
            case 3:
                mDangerousPermissions.setReadContactsRequestTimes(requestTimes);
                break;
            case 4:
                mDangerousPermissions.setWriteContactsRequestTimes(requestTimes);
                break;
            case 5:
                mDangerousPermissions.setGetAccountsRequestTimes(requestTimes);
                break;
            case 6:
                mDangerousPermissions.setAccessFineLocationRequestTimes(requestTimes);
                break;
            case 7:
                mDangerousPermissions.setAccessCoarseLocationRequestTimes(requestTimes);
                break;
            case 8:
                mDangerousPermissions.setRecordAudioRequestTimes(requestTimes);
                break;
            case 9:
                mDangerousPermissions.setReadPhoneStateRequestTimes(requestTimes);
                break;
            case 10:
                mDangerousPermissions.setCallPhoneRequestTimes(requestTimes);
                break;
            case 11:
                mDangerousPermissions.setReadCallLogRequestTimes(requestTimes);
                break;
            case 12:
                mDangerousPermissions.setWriteCallLogRequestTimes(requestTimes);
                break;
            case 13:
                mDangerousPermissions.setAddVoicemailRequestTimes(requestTimes);
                break;
            case 14:
                mDangerousPermissions.setUseSipRequestTimes(requestTimes);
                break;
            case 15:
                mDangerousPermissions.setProcessOutgoingCallsRequestTimes(requestTimes);
                break;
            case 16:
                mDangerousPermissions.setBodySensorsRequestTimes(requestTimes);
                break;
            case 17:
                mDangerousPermissions.setSendSMSRequestTimes(requestTimes);
                break;
            case 18:
                mDangerousPermissions.setReceiveSMSRequestTimes(requestTimes);
                break;
            case 19:
                mDangerousPermissions.setReadSMSRequestTimes(requestTimes);
                break;
            case 20:
                mDangerousPermissions.setReceiveWapPushRequestTimes(requestTimes);
                break;
            case 21:
                mDangerousPermissions.setReceiveMMSRequestTimes(requestTimes);
                break;
            case 22:
                mDangerousPermissions.setReadExternalStorageRequestTimes(requestTimes);
                break;
            case 23:
                mDangerousPermissions.setWriteExternalStorageRequestTimes(requestTimes);
                break;
            case 24:
                mDangerousPermissions.setReadMediaImagesRequestTimes(requestTimes);
                break;
            case 25:
                mDangerousPermissions.setReadMediaVideoRequestTimes(requestTimes);
                break;
            case 26:
                mDangerousPermissions.setReadMediaAudioRequestTimes(requestTimes);
                break;
        }
    }

    /**
     * The method will inspect manifest permissions.
     */
    private void getAppManifest() {
        // Collects the permissions this app's own package requests. A NameNotFoundException is
        // logged and leaves mPackagePermissions as it was.
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (int i = 0; i < requestedPermissions.length; i++) {
                    mPackagePermissions.add(requestedPermissions[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Return the permission status Done or denied.
     */
    public static boolean[] isPermissionsDone(Context context, ArrayList<String> aPermissions) {
        // Static, so a caller can check the status without starting this activity. Entries start
        // false and become true only for granted permissions, in the order given.
        int mTotalPermissionsCounts = aPermissions.size();
        boolean[] isDone = new boolean[mTotalPermissionsCounts];
        for (int i = 0; i < mTotalPermissionsCounts; i++) {
            if (ContextCompat.checkSelfPermission(context, aPermissions.get(i)) ==
                    PackageManager.PERMISSION_GRANTED) {
                isDone[i] = true;
            }
        }
        return isDone;
    }

    /**
     * Unit method just do permission action.
     */
    private void checkPermissions(final String aPermissions) {
        // The system is asked only when the permission is not yet granted. Whether the rationale
        // dialog comes first depends on shouldShowRequestPermissionRationale.
        if (ContextCompat.checkSelfPermission(this, aPermissions) !=
                PackageManager.PERMISSION_GRANTED) {
            // The dialog's OK button requests the permission; its cancel button records a denial
            // without asking the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, aPermissions)) {
                showMessageOKCancel(
                        mDialogRationaleString.get(mCounts),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(PermissionMain.this, new String[]{aPermissions},
                                        PERMISSIONS_REQUEST_CODE);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The posted message is handled only after this listener returns,
                                // so setResultData still records this permission before mCounts
                                // advances.
                                callHandlerNextPermissions();
                                setResultData(true, false);
                            }
                        }
                );
            } else {
                // Mark a permission that has never been requested before
                int[] arrays = getPermissionsIdAndRequestPreferencesTimes();
                // A stored request count of 0 marks this as the first request for the permission.
                if (arrays[1] == 0) {
                    mIsFirst = true;
                }

                ActivityCompat.requestPermissions(this, new String[]{aPermissions},
                        PERMISSIONS_REQUEST_CODE);

            }
        } else {
            // An already granted permission is recorded as requested and granted, with no prompt.
            setResultData(true, true);
            callHandlerNextPermissions();
        }
    }

    /**
     * Returns the current permission's dangerous-list position in element 0 and its stored request
     * count in element 1.
     */
    private int[] getPermissionsIdAndRequestPreferencesTimes() {
        int[] idAndTimes = new int[2];
        idAndTimes[0] = getPermissionID(mUserPermissions.get(mCounts));
        idAndTimes[1] = getPermissionsPreferences(idAndTimes[0]);
        return idAndTimes;
    }

    /**
     * Show a message dialog with OK and cancel buttons.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        // The dialog cannot be cancelled, so the user must press one of the two buttons, and each
        // button continues the chain.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(mPermissionsPref.mPositiveID), okListener)
                .setNegativeButton(getString(mPermissionsPref.mNegativeID), cancelListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Process next permission.
     */
    private void callHandlerNextPermissions() {
        Message msg = new Message();
        msg.what = R.id.permissionsManager_next_permissions;
        mPermissionMainActivityHandler.sendMessage(msg);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reads the ID and count again for the permission at mCounts, which has not advanced while
        // the request was pending.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            int[] idAndTimes = getPermissionsIdAndRequestPreferencesTimes();
            if (mIsFirst) {
                // Stores the incremented count; for example, a stored 0 becomes 1.
                setPermissionsPreferences(idAndTimes[0], ++idAndTimes[1]);
            }

            // An empty grantResults, from an interrupted request, is recorded as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResultData(true, true);
                callHandlerNextPermissions();

            } else {
                // A denial is recorded before deciding whether to go on or stop.
                setResultData(true, false);

                // If necessary
                if (mIsNecessary) {
                    // For a required permission, a denial skips all remaining permissions and
                    // returns the results so far.
                    Message msg = new Message();
                    msg.what = R.id.permissionsManager_permissions_request_finish;
                    mPermissionMainActivityHandler.sendMessage(msg);
                } else
                    callHandlerNextPermissions();
            }
        }
        // The base class is called whether or not the request code matched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
