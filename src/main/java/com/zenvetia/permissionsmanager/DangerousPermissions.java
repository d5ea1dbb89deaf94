/*
 * Holds the fixed list of dangerous permission names and keeps, for each permission, a request
 * count in a private preferences file. Each public getter and setter pair passes its permission's
 * short name to getRequestTimes or setRequestTimes, so the stored keys lack the
 * android.permission. prefix the array entries carry. A permission never stored counts as 0, and
 * writes go through apply, so a read straight after a write already sees the new value.
 */
package com.zenvetia.permissionsmanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The dangerous permissions, in the fixed order PermissionMain indexes them by, and for each how
 * many times it has been requested (kept in SharedPreferences).
 */
public class DangerousPermissions {

    /**
     * Name of the preferences file; renaming it leaves earlier counts in the old file, and every
     * count reads as 0 again.
     */
    private static final String PREF_NAME = "permissions_manager";

    /**
     * Inserting or moving an entry shifts the index of each one after it; CAMERA is at index 2,
     * and READ_MEDIA_AUDIO is the last at index 26 of 27 entries.
     */
    private static final String[] DANGEROUS_PERMISSIONS = {
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
            "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.GET_ACCOUNTS",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "android.permission.ADD_VOICEMAIL",
            "android.permission.USE_SIP",
            "android.permission.PROCESS_OUTGOING_CALLS",
            "android.permission.BODY_SENSORS",
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.RECEIVE_MMS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO"
    };

    /**
     * Opened once in the constructor; all counts of this instance are read from and written to
     * this one file.
     */
    private final SharedPreferences mPreferences;

    public DangerousPermissions(Context context) {
        // MODE_PRIVATE keeps the file to this app, and instances built from any Context of the app
        // open the same file by name and see the same counts.
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Hands out a copy, so a caller that edits or sorts the returned array cannot change the order
     * the indexes rely on.
     */
    public String[] getDangerousPermissions() {
        return DANGEROUS_PERMISSIONS.clone();
    }

    /**
     * getInt falls back to 0 for a key never written, so a permission never requested reads as
     * requested zero times.
     */
    private int getRequestTimes(String permission) {
        return mPreferences.getInt(permission, 0);
    }

    /**
     * Stores the value as given, negatives included, and does not add to the old count, so callers
     * pass the new total; apply writes to disk in the background but updates the in-memory value
     * at once.
     */
    private void setRequestTimes(String permission, int times) {
        mPreferences.edit().putInt(permission, times).apply();
    }

    /**
     * Each pair below goes through the two helpers with one fixed key; for example
     * setCameraRequestTimes(3) stores 3 under CAMERA, and getCameraRequestTimes then returns 3
     * until the next write.
     */
    public int getReadCalendarRequestTimes() {
        return getRequestTimes("READ_CALENDAR");
    }

    /**
     * A getter and setter must use the same key: a misspelt key would start its own count at 0 and
     * never see the other one's writes.
     */
    public void setReadCalendarRequestTimes(int times) {
        setRequestTimes("READ_CALENDAR", times);
    }

    public int getWriteCalendarRequestTimes() {
        return getRequestTimes("WRITE_CALENDAR");
    }

    public void setWriteCalendarRequestTimes(int times) {
        setRequestTimes("WRITE_CALENDAR", times);
    }

    public int getCameraRequestTimes() {
        return getRequestTimes("CAMERA");
    }

    public void setCameraRequestTimes(int times) {
        setRequestTimes("CAMERA", times);
    }

    public int getReadContactsRequestTimes() {
        return getRequestTimes("READ_CONTACTS");
    }

    public void setReadContactsRequestTimes(int times) {
        setRequestTimes("READ_CONTACTS", times);
    }

    public int getWriteContactsRequestTimes() {
        return getRequestTimes("WRITE_CONTACTS");
    }

    public void setWriteContactsRequestTimes(int times) {
        setRequestTimes("WRITE_CONTACTS", times);
    }

    public int getGetAccountsRequestTimes() {
        return getRequestTimes("GET_ACCOUNTS");
    }

    public void setGetAccountsRequestTimes(int times) {
        setRequestTimes("GET_ACCOUNTS", times);
    }

    /**
     * Fine and coarse location keep separate counts, so requesting one does not change the
     * other's.
     */
    public int getAccessFineLocationRequestTimes() {
        return getRequestTimes("ACCESS_FINE_LOCATION");
    }

    public void setAccessFineLocationRequestTimes(int times) {
        setRequestTimes("ACCESS_FINE_LOCATION", times);
    }

    public int getAccessCoarseLocationRequestTimes() {
        return getRequestTimes("ACCESS_COARSE_LOCATION");
    }

    public void setAccessCoarseLocationRequestTimes(int times) {
        setRequestTimes("ACCESS_COARSE_LOCATION", times);
    }

    public int getRecordAudioRequestTimes() {
        return getRequestTimes("RECORD_AUDIO");
    }

    public void setRecordAudioRequestTimes(int times) {
        setRequestTimes("RECORD_AUDIO", times);
    }

    public int getReadPhoneStateRequestTimes() {
        return getRequestTimes("READ_PHONE_STATE");
    }

    public void setReadPhoneStateRequestTimes(int times) {
        setRequestTimes("READ_PHONE_STATE", times);
    }

    public int getCallPhoneRequestTimes() {
        return getRequestTimes("CALL_PHONE");
    }

    public void setCallPhoneRequestTimes(int times) {
        setRequestTimes("CALL_PHONE", times);
    }

    /**
     * The call log read and write permissions likewise each keep their own key and count.
     */
    public int getReadCallLogRequestTimes() {
        return getRequestTimes("READ_CALL_LOG");
    }

    public void setReadCallLogRequestTimes(int times) {
        setRequestTimes("READ_CALL_LOG", times);
    }

    public int getWriteCallLogRequestTimes() {
        return getRequestTimes("WRITE_CALL_LOG");
    }

    public void setWriteCallLogRequestTimes(int times) {
        setRequestTimes("WRITE_CALL_LOG", times);
    }

    public int getAddVoicemailRequestTimes() {
        return getRequestTimes("ADD_VOICEMAIL");
    }

    public void setAddVoicemailRequestTimes(int times) {
        setRequestTimes("ADD_VOICEMAIL", times);
    }

    public int getUseSipRequestTimes() {
        return getRequestTimes("USE_SIP");
    }

    public void setUseSipRequestTimes(int times) {
        setRequestTimes("USE_SIP", times);
    }

    public int getProcessOutgoingCallsRequestTimes() {
        return getRequestTimes("PROCESS_OUTGOING_CALLS");
    }

    public void setProcessOutgoingCallsRequestTimes(int times) {
        setRequestTimes("PROCESS_OUTGOING_CALLS", times);
    }

    public int getBodySensorsRequestTimes() {
        return getRequestTimes("BODY_SENSORS");
    }

    public void setBodySensorsRequestTimes(int times) {
        setRequestTimes("BODY_SENSORS", times);
    }

    /**
     * The method names spell SMS in capitals, and the key is the array entry's suffix exactly,
     * SEND_SMS.
     */
    public int getSendSMSRequestTimes() {
        return getRequestTimes("SEND_SMS");
    }

    public void setSendSMSRequestTimes(int times) {
        setRequestTimes("SEND_SMS", times);
    }

    public int getReceiveSMSRequestTimes() {
        return getRequestTimes("RECEIVE_SMS");
    }

    public void setReceiveSMSRequestTimes(int times) {
        setRequestTimes("RECEIVE_SMS", times);
    }

    public int getReadSMSRequestTimes() {
        return getRequestTimes("READ_SMS");
    }

    public void setReadSMSRequestTimes(int times) {
        setRequestTimes("READ_SMS", times);
    }

    public int getReceiveWapPushRequestTimes() {
        return getRequestTimes("RECEIVE_WAP_PUSH");
    }

    public void setReceiveWapPushRequestTimes(int times) {
        setRequestTimes("RECEIVE_WAP_PUSH", times);
    }

    public int getReceiveMMSRequestTimes() {
        return getRequestTimes("RECEIVE_MMS");
    }

    public void setReceiveMMSRequestTimes(int times) {
        setRequestTimes("RECEIVE_MMS", times);
    }

    /**
     * Read and write external storage are counted apart, like every other pair of related
     * permissions here.
     */
    public int getReadExternalStorageRequestTimes() {
        return getRequestTimes("READ_EXTERNAL_STORAGE");
    }

    public void setReadExternalStorageRequestTimes(int times) {
        setRequestTimes("READ_EXTERNAL_STORAGE", times);
    }

    public int getWriteExternalStorageRequestTimes() {
        return getRequestTimes("WRITE_EXTERNAL_STORAGE");
    }

    public void setWriteExternalStorageRequestTimes(int times) {
        setRequestTimes("WRITE_EXTERNAL_STORAGE", times);
    }

    /**
     * The three media permissions at the end of the array each keep their own count under their
     * own key.
     */
    public int getReadMediaImagesRequestTimes() {
        return getRequestTimes("READ_MEDIA_IMAGES");
    }

    public void setReadMediaImagesRequestTimes(int times) {
        setRequestTimes("READ_MEDIA_IMAGES", times);
    }

    public int getReadMediaVideoRequestTimes() {
        return getRequestTimes("READ_MEDIA_VIDEO");
    }

    public void setReadMediaVideoRequestTimes(int times) {
        setRequestTimes("READ_MEDIA_VIDEO", times);
    }

    public int getReadMediaAudioRequestTimes() {
        return getRequestTimes("READ_MEDIA_AUDIO");
    }

    /**
     * Last setter; a permission added to the array needs its own pair with a new key to get a
     * count.
     */
    public void setReadMediaAudioRequestTimes(int times) {
        setRequestTimes("READ_MEDIA_AUDIO", times);
    }
}
