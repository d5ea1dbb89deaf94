/*
 * Walks a caller-supplied list of permission names one at a time, asking the user for each
 * runtime-dangerous one and reporting the outcome to the caller's Handler. Progress is driven by
 * messages to an internal Handler. Each step either records a result and posts a next-permission
 * message, which bumps mCounts and re-enters permissionsManager, or starts a system request whose
 * answer arrives through onRequestPermissionsResult. Per-permission ask counters kept by
 * DangerousPermissions decide whether a repeat-request toast appears. The setters must be called
 * before startAskPermissions, the Context must be an Activity, and a PermissionsResult is sent
 * with what set to mCallFinishID when the list runs out or a necessary permission is denied.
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionNewMain implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code given to every requestPermissions call; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private final int PERMISSIONS_REQUEST_CODE = 2000;
    /**
     * Status 0 passed to goBack; it is the only status the shown flow uses, and only this status
     * puts a PermissionsResult in the finish message.
     */
    private final int BELOW_MARSHMALLOW = 0;
    /**
     * Cast to Activity for the rationale check and for requesting permissions, so it must be an
     * Activity.
     */
    private Context mContext;
    /**
     * Position of the permission being processed in mUserPermissions, and also in the rationale
     * and toast string lists; it only grows, by one per next-permission message.
     */
    private int mCounts = 0;
    private ArrayList<String> mUserPermissions;
    private ArrayList<String> mPackagePermissions;
    /**
     * Read at index mCounts, so this list and mDontAskAgainString must run parallel to
     * mUserPermissions.
     */
    private ArrayList<String> mDialogRationaleString;
    private ArrayList<String> mDontAskAgainString;
    /**
     * Parallel result lists with one pair appended per processed position: whether a check or
     * request happened, and whether it ended granted.
     */
    private ArrayList<Boolean> mHasRequest;
    private ArrayList<Boolean> mIsGranted;
    private Handler mCalleUserHandler;
    private int mCallFinishID;
    /**
     * When true, the first denial in onRequestPermissionsResult ends the run, so the result lists
     * can end up shorter than mUserPermissions.
     */
    private boolean mIsNecessary = false;
    /**
     * Set when the stored ask count for the current permission is 0; it makes
     * onRequestPermissionsResult write back the count plus one.
     */
    private boolean mIsFirst = false;
    /**
     * Positions in this array are the permission IDs that the counter switches below use.
     */
    private String[] mGetDangerousPermissions;
    private Handler mPermissionMainActivityHandler;
    private PermissionsResult mPermissionsResult;
    private DangerousPermissions mDangerousPermissions;

    public PermissionNewMain(Context mContext, Handler mCalleUserHandler, int mCallFinishID) {
        this.mContext = mContext;
        this.mCalleUserHandler = mCalleUserHandler;
        this.mCallFinishID = mCallFinishID;

        // Runs here so the result lists and the internal Handler exist before any setter or
        // startAskPermissions call.
        init();
    }

    public void setUserPermission(ArrayList<String> userPermissions) {
        mUserPermissions = userPermissions;
    }

    public void setDialogRationaleString(ArrayList<String> dialogRationaleString) {
        mDialogRationaleString = dialogRationaleString;
    }

    public void setDontAskAgainString(ArrayList<String> dontAskAgainString) {
        mDontAskAgainString = dontAskAgainString;
    }

    public void setIsNecessary(boolean isNecessary) {
        mIsNecessary = isNecessary;
    }

    public boolean startAskPermissions() {
        // A null or empty list returns false with nothing done; otherwise the run starts at the
        // current mCounts (0 on a new object) and true returns at once, with the outcome arriving
        // later on the caller's Handler.
        if(mUserPermissions != null && mUserPermissions.size() > 0 ) {
            permissionsManager();
            return true;
        }else {
            return false;
        }
    }

    private void init() {
        mHasRequest = new ArrayList<>();
        mIsGranted = new ArrayList<>();

        mDangerousPermissions = new DangerousPermissions(mContext);
        mGetDangerousPermissions = mDangerousPermissions.getDangerousPermissions();

        // The no-argument Handler binds to the Looper of the thread that builds this object, so
        // steps run there one message at a time, and posting instead of calling permissionsManager
        // directly unwinds the call stack between steps.
        mPermissionMainActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // The next-permissions message is the only place mCounts advances.
                if (msg.what == R.id.permissionsManager_next_permissions) {
                    mCounts++;
                    permissionsManager();
                } else if (msg.what == R.id.permissionsManager_permissions_request_finish) {
                    goBack(0);
                }
                super.handleMessage(msg);
            }
        };
    }

    private void permissionsManager() {
        // Picks the step for position mCounts: a non-dangerous name is recorded as not requested
        // but granted, a dangerous one goes to checkPermissions, and past the end a finish message
        // is posted; with two names and mCounts 2 the finish branch runs.
        if (mUserPermissions.size() > mCounts) {
            if (checkIsNormalPermissions(mCounts)) {
                setResultData(false, true);
                callHandlerNextPermissions();
            } else {
                checkPermissions(mUserPermissions.get(mCounts));
            }
        } else {
            Message msg = new Message();
            msg.what = R.id.permissionsManager_permissions_request_finish;
            mPermissionMainActivityHandler.sendMessage(msg);
        }
    }

    private void setResultData(boolean isRequest, boolean isGranted) {
        // Called once per position so both lists always hold the same number of entries.
        mHasRequest.add(isRequest);
        mIsGranted.add(isGranted);
    }

    /**
     * 檢查是否為一般權限。
     * 一般權限都會被授與。
     * 假設該權限不在 Android 危險權限列表中 回傳 true 反之回傳 false
     *
     * @param userIndex 使用者所提供的權限陣列index 值
     */
    private boolean checkIsNormalPermissions(int userIndex) {
        boolean isNormalPermissions = true;
        // Scans the whole array without stopping early; any equal entry makes the answer false, so
        // a name absent from the array, or spelled with different case, counts as normal.
        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(mUserPermissions.get(userIndex))) {
                isNormalPermissions = false;
            }
        }
        return isNormalPermissions;
    }

    /**
     * 整個權限頁面結束後的回傳處理
     *
     * @param status 狀態
     */
    private void goBack(int status) {
        Bundle mData = new Bundle();
        Intent i = new Intent();
        Message msg = new Message();
        switch (status) {
            case BELOW_MARSHMALLOW:
                // Wraps the user list and both result lists; the count is mHasRequest.size(), the
                // number of positions actually processed, which is below the list size after an
                // early finish.
                mPermissionsResult = new PermissionsResult(mUserPermissions, mHasRequest, mIsGranted, mHasRequest.size());
                msg.obj = mPermissionsResult;
                mData.putInt("ActivityPermissionsResultStatus", BELOW_MARSHMALLOW);
                mData.putSerializable("PermissionsResultStatus", mPermissionsResult);
                i.putExtras(mData);
                break;
            case 1:
                mData.putInt("ActivityPermissionsResultStatus", 1);
                i.putExtras(mData);
                break;
        }

        // arg1 carries the status and what carries the caller's finish ID, so the caller can tell
        // this message apart on its own Handler.
        msg.arg1 = status;
        msg.what = mCallFinishID;
        mCalleUserHandler.sendMessage(msg);
    }

    /**
     * 取得所指定的權限名稱對應為 那一個權限ID
     *
     * @param checkPermissions 要檢查的權限
     * @return 對應的權限表ID值
     */
    private int getPermissionID(String checkPermissions) {
        // Keeps the last matching position and falls back to 0 when nothing matches, so an unknown
        // name shares ID 0's counter; a match at position 2 yields 2.
        int id = 0;
        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(checkPermissions)) {
                id = i;
            }
        }
        return id;
    }

    /**
     * 取的該權限的詢問次數
     *
     * @param permissionID 權限ID值
     * @return 權限詢問次數
     */
    private int getPermissionsPreferences(int permissionID) {
        int times = 0;
        // Each case is a position in mGetDangerousPermissions as produced by getPermissionID; an
        // ID outside 0 to 26 matches no case and returns 0, read as never asked.
        switch (permissionID) {
            case 0:
                times = mDangerousPermissions.getReadCalendarRequestTimes();
                break;
            case 1:
                times = mDangerousPermissions.getWriteCalendarRequestTimes();
                break;
            case 2:
                times = mDangerousPermissions.getCameraRequestTimes();
                break;
            case 3:
                times = mDangerousPermissions.getReadContactsRequestTimes();
                break;
            case 4:
                times = mDangerousPermissions.getWriteContactsRequestTimes();
                break;
            case 5:
                times = mDangerousPermissions.getGetAccountsRequestTimes();
                break;
            case 6:
                times = mDangerousPermissions.getAccessFineLocationRequestTimes();
                break;
            case 7:
                times = mDangerousPermissions.getAccessCoarseLocationRequestTimes();
                break;
            case 8:
                times = mDangerousPermissions.getRecordAudioRequestTimes();
                break;
            case 9:
                times = mDangerousPermissions.getReadPhoneStateRequestTimes();
                break;
            case 10:
                times = mDangerousPermissions.getCallPhoneRequestTimes();
                break;
            case 11:
                times = mDangerousPermissions.getReadCallLogRequestTimes();
                break;
            case 12:
                times = mDangerousPermissions.getWriteCallLogRequestTimes();
                break;
            case 13:
                times = mDangerousPermissions.getAddVoicemailRequestTimes();
                break;
            case 14:
                times = mDangerousPermissions.getUseSipRequestTimes();
                break;
            case 15:
                times = mDangerousPermissions.getProcessOutgoingCallsRequestTimes();
                break;
            case 16:
                times = mDangerousPermissions.getBodySensorsRequestTimes();
                break;
            case 17:
                times = mDangerousPermissions.getSendSMSRequestTimes();
                break;
            case 18:
                times = mDangerousPermissions.getReceiveSMSRequestTimes();
                break;
            case 19:
                times = mDangerousPermissions.getReadSMSRequestTimes();
                break;
            case 20:
                times = mDangerousPermissions.getReceiveWapPushRequestTimes();
                break;
            case 21:
                times = mDangerousPermissions.getReceiveMMSRequestTimes();
                break;
            case 22:
                times = mDangerousPermissions.getReadExternalStorageRequestTimes();
                break;
            case 23:
                times = mDangerousPermissions.getWriteExternalStorageRequestTimes();
                break;
            case 24:
                times = mDangerousPermissions.getReadMediaImagesRequestTimes();
                break;
            case 25:
                times = mDangerousPermissions.getReadMediaVideoRequestTimes();
                break;
            case 26:
                times = mDangerousPermissions.getReadMediaAudioRequestTimes();
                break;
        }
        return times;
    }

    /**
     * 要求權限後，紀錄該權限如果以前詢問過就要記錄次數在該權限次數基礎加1次
     *
     * @param permissionID 權限ID值
     * @param result       如果以前有詢問過至少要從0開始+1
     */
    private void setPermissionsPreferences(int permissionID, int result) {
        // Uses the same ID-to-counter mapping as getPermissionsPreferences; an ID outside 0 to 26
        // stores nothing.
        switch (permissionID) {
            case 0:
                mDangerousPermissions.setReadCalendarRequestTimes(result);
                break;
            case 1:
                mDangerousPermissions.setWriteCalendarRequestTimes(result);
                break;
            case 2:
                mDangerousPermissions.setCameraRequestTimes(result);
                break;
            case 3:
                mDangerousPermissions.setReadContactsRequestTimes(result);
                break;
            case 4:
                mDangerousPermissions.setWriteContactsRequestTimes(result);
                break;
            case 5:
                mDangerousPermissions.setGetAccountsRequestTimes(result);
                break;
            case 6:
                mDangerousPermissions.setAccessFineLocationRequestTimes(result);
                break;
            case 7:
                mDangerousPermissions.setAccessCoarseLocationRequestTimes(result);
                break;
            case 8:
                mDangerousPermissions.setRecordAudioRequestTimes(result);
                break;
            case 9:
                mDangerousPermissions.setReadPhoneStateRequestTimes(result);
                break;
            case 10:
                mDangerousPermissions.setCallPhoneRequestTimes(result);
                break;
            case 11:
                mDangerousPermissions.setReadCallLogRequestTimes(result);
                break;
            case 12:
                mDangerousPermissions.setWriteCallLogRequestTimes(result);
                break;
            case 13:
                mDangerousPermissions.setAddVoicemailRequestTimes(result);
                break;
            case 14:
                mDangerousPermissions.setUseSipRequestTimes(result);
                break;
            case 15:
                mDangerousPermissions.setProcessOutgoingCallsRequestTimes(result);
                break;
            case 16:
                mDangerousPermissions.setBodySensorsRequestTimes(result);
                break;
            case 17:
                mDangerousPermissions.setSendSMSRequestTimes(result);
                break;
            case 18:
                mDangerousPermissions.setReceiveSMSRequestTimes(result);
                break;
            case 19:
                mDangerousPermissions.setReadSMSRequestTimes(result);
                break;
            case 20:
                mDangerousPermissions.setReceiveWapPushRequestTimes(result);
                break;
            case 21:
                mDangerousPermissions.setReceiveMMSRequestTimes(result);
                break;
            case 22:
                mDangerousPermissions.setReadExternalStorageRequestTimes(result);
                break;
            case 23:
                mDangerousPermissions.setWriteExternalStorageRequestTimes(result);
                break;
            case 24:
                mDangerousPermissions.setReadMediaImagesRequestTimes(result);
                break;
            case 25:
                mDangerousPermissions.setReadMediaVideoRequestTimes(result);
                break;
            case 26:
                mDangerousPermissions.setReadMediaAudioRequestTimes(result);
                break;
        }
    }

    /**
     * 取得 app manifest 中 權限相關的資料
     */
    private void getAppManifest() {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;

            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    mPackagePermissions.add(permissions[i]);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 檢查並詢問指定的權限
     *
     * @param permission 權限
     */
    private void checkPermissions(String permission) {

        // An already granted permission is recorded as checked and granted, with no dialog and no
        // system request.
        if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for an explanation, a dialog shows this position's rationale
            // string with the permission name appended.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, permission)) {

                showMessageOKCancel(mDialogRationaleString.get(mCounts) + permission,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request; the answer comes back through
                                // onRequestPermissionsResult, which then moves the run on.
                                ActivityCompat.requestPermissions((Activity) mContext,
                                        new String[]{permission},
                                        PERMISSIONS_REQUEST_CODE);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel skips the system request and records the permission as
                                // requested and denied; when the internal Handler runs on this
                                // same thread, the posted message is handled only after this click
                                // returns, so the result is appended before mCounts moves.
                                callHandlerNextPermissions();
                                setResultData(true, false);
                            }
                        });
            } else {

                // data[0] is the permission ID and data[1] the stored number of times it has been
                // asked.
                int data[] = getPermissionsIdAndRequestPreferencesTimes();

                // A stored count of 0 marks a first ask, so the result handler will store 1.
                if (data[1] == 0) {
                    mIsFirst = true;
                }

                // A nonzero count here means this permission was asked before yet no rationale is
                // wanted, so this position's don't-ask-again text is shown before the request.
                if (data[1] != 0) {
                    Toast.makeText(mContext, mDontAskAgainString.get(mCounts), Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
            }
        } else {
            setResultData(true, true);
            callHandlerNextPermissions();
        }
    }

    private int[] getPermissionsIdAndRequestPreferencesTimes() {
        // Both checkPermissions and onRequestPermissionsResult call this, relying on mCounts not
        // moving between a request and its answer.
        int data[] = new int[2];
        int permissionID = getPermissionID(mUserPermissions.get(mCounts));
        data[0] = permissionID;
        data[1] = getPermissionsPreferences(permissionID);
        return data;
    }

    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        // Not cancelable, so the dialog closes only through one of its two buttons, and either one
        // moves the run on.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.permissionsManager_confirm), okListener)
                .setNegativeButton(mContext.getString(R.string.permissionsManager_cancel), cancelListener)
                .setCancelable(false)
                .show();
    }

    private void callHandlerNextPermissions() {
        // Posts instead of calling, so the next step runs once the current callback has returned.
        Message msg = new Message();
        msg.what = R.id.permissionsManager_next_permissions;
        mPermissionMainActivityHandler.sendMessage(msg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // mCounts still points at the permission just requested, so this looks up the same
                // ID and count used before the request.
                int data[] = getPermissionsIdAndRequestPreferencesTimes();
                // 紀錄
                if (mIsFirst) {
                    // Stores count plus one only on a first ask; a stored 0 becomes 1, so the next
                    // no-rationale request for this permission shows the toast.
                    setPermissionsPreferences(data[0], data[1] + 1);
                }
                // Only the first result is read, because each request asks for exactly one
                // permission. An empty grantResults, from an interrupted request, is recorded as
                // denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setResultData(true, true);
                    callHandlerNextPermissions();
                }else {
                    setResultData(true, false);
                    // 是必須的權限
                    if(mIsNecessary) {
                        Message msg = new Message();
                        msg.what = R.id.permissionsManager_permissions_request_finish;
                        mPermissionMainActivityHandler.sendMessage(msg);
                    }else {
                        callHandlerNextPermissions();
                    }
                }
                break;
        }
    }

}
