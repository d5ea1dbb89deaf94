/*
 * Runs as a WorkManager job that turns the saved reminder settings into stored notify records and
 * one system notification. doWork opens the card database and seeds the last backup-reminder date
 * on the first run, posting a backup reminder then if reminders are on and cards exist. It then
 * calls PeriodicTask.run directly on the worker thread. PeriodicTask prunes old records, checks
 * the backup, birthday/anniversary and new-card reminders, inserts one record per hit with a type
 * from 0 to 3, and calls notifyAction with the counts. An update broadcast with the notify_update
 * extra follows each run.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.TimerTask;

public class NotifyWorker extends Worker {
    /**
     * Extra key set to true on the MainActivity launch intent built in notifyAction.
     */
    public static final String NOTIFY_INTENT = "notify_intent";
    /**
     * Notification id used by notifyAction. Every post reuses this id, so a new summary replaces
     * the previous one.
     */
    public static final int BASIC_ID = 0;

    public NotifyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        //open database first
        Card.openDatabase(getApplicationContext());

        //check backup notify
        String strBackupNotifyDate = AppPreferenceManager.getInstance().getLastBackupNotifyDate(getApplicationContext());
        // First run only: today's UTC date is stored as the baseline for the period check in
        // PeriodicTask. That check then sees a difference of zero on this same run and adds no
        // second backup record.
        if (strBackupNotifyDate == null || strBackupNotifyDate.length() == 0) {
            String nowDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));

            AppPreferenceManager.getInstance().setLastBackupNotifyDate(getApplicationContext(), nowDate);

            // Mode 0 means backup reminders are off. The reminder is also skipped when no cards
            // exist, though the baseline date is stored either way.
            if (AppPreferenceManager.getInstance().getBackupNotifyMode(getApplicationContext()) != 0 && Card.queryCardCount(getApplicationContext()) > 0) {
                String nowDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
                Notify.insertNotify("BACKUP_NOTIFY_ID", "", nowDate, nowDateTime, 0);

                // Only the backup count is 1, so the notification text shows a total of 1.
                notifyAction(1, 0, 0, 0);

                Intent intent = new Intent();
                intent.setAction("com.zenvetia.update");
                intent.putExtra("notify_update", true);
                getApplicationContext().sendBroadcast(intent);
            }
        }

        //run the periodic task once
        new PeriodicTask().run();

        // Returns success whether or not any reminder was found.
        return Result.success();
    }

    private void displayNotification(String title, String message) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel("simplifiedcoding", "simplifiedcoding", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "simplifiedcoding")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher).build();

        notificationManager.notify(1, notification);
    }

    /**
     * Builds one summary notification whose text shows only the sum of the four counts. For
     * example, 1 backup, 2 birthdays, 0 anniversaries and 3 new cards give a total of 6.
     */
    private void notifyAction(int backupCount, int dateCount, int anniversaryCount, int createCount) {
        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
        launchIntent.putExtra(NOTIFY_INTENT, true);

        PendingIntent contentIntent;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is used there
        // and FLAG_ONE_SHOT below. The request code is the current time cast to int, so calls made
        // at different milliseconds get separate PendingIntents.
        if (Build.VERSION.SDK_INT >= 31) {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(),
                    launchIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(),
                    launchIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        int totalCount = backupCount + dateCount + anniversaryCount + createCount;
        String notifyDesc = String.format(getApplicationContext().getResources().getString(R.string.Com_notify_total_count_format), String.valueOf(totalCount));
        String notifyTitle = getApplicationContext().getResources().getString(R.string.Com_AppName_WorldCardMobile) + " - " +
                getApplicationContext().getResources().getString(R.string.Com_notify_title);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel("notification",
                "Anniversary and birthday", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new Notification.Builder(getApplicationContext(), "notification")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(notifyTitle)
                .setContentText(notifyDesc)
                .setSmallIcon(R.drawable.ic_wcm_notification).build();

        // Assigned through the public field after build rather than through the builder.
        notification.contentIntent = contentIntent;

        notificationManager.notify(BASIC_ID, notification);
    }

    /**
     * Extends TimerTask but is run here only through a direct call from doWork. Each step reads
     * its own mode from AppPreferenceManager, and a mode outside 1 to 3 leaves that step's day
     * count at 0, which skips the step.
     */
    private class PeriodicTask extends TimerTask {
        @Override
        public void run() {
            //check delete notify item
            String nowDateTime;
            // The offset is 7 days minus one minute: 604,800,000 − 60,000 = 604,740,000 ms. The
            // cutoff passed on is therefore a UTC timestamp just under a week before now.
            String prevDateTime = DateTimeUtil.getFutureDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"),
                    -(7L * 24 * 60 * 60 * 1000 - 60 * 1000));

            Notify.deleteNotifyByCreateDate(prevDateTime);

            //check backup notify
            int backupDayCount = 0;
            int nBackupNotifyMode = AppPreferenceManager.getInstance().getBackupNotifyMode(getApplicationContext());
            switch (nBackupNotifyMode) {
                case 1:     //每周備份前提醒
                    backupDayCount = 7;
                    break;
                case 2:     //隔周備份前提醒
                    backupDayCount = 14;
                    break;
                case 3:     //每月備份前提醒
                    backupDayCount = 30;
                    break;
            }

            int nBackupNotifyCount = 0;
            if (backupDayCount > 0) {
                String strBackupNotifyDate = AppPreferenceManager.getInstance().getLastBackupNotifyDate(getApplicationContext());
                if (strBackupNotifyDate.length() > 0) {
                    long nLastNotifyBackupDate = DateTimeUtil.convertDateToLong(strBackupNotifyDate);
                    String nowDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
                    long nowBackupDate = DateTimeUtil.convertDateToLong(nowDate);

                    // Both dates are day strings, so with mode 2 the threshold is 14 × 86,400,000
                    // = 1,209,600,000 ms, and a last date exactly 14 days back fires. The stored
                    // date moves to today even when no cards exist, so the next period counts from
                    // today.
                    if ((nowBackupDate - nLastNotifyBackupDate) >= (backupDayCount * 24L * 60 * 60 * 1000)) {
                        AppPreferenceManager.getInstance().setLastBackupNotifyDate(getApplicationContext(), nowDate);

                        if (Card.queryCardCount(getApplicationContext()) > 0) {
                            nowDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
                            // The record carries the previous reminder date, not today's.
                            Notify.insertNotify("BACKUP_NOTIFY_ID", "", strBackupNotifyDate, nowDateTime, 0);
                            nBackupNotifyCount = 1;
                        }
                    }
                }
            }

            //check birthday and anniversary
            int dateDayCount = 0;
            int nDateNotifyMode = AppPreferenceManager.getInstance().getDateNotifyMode(getApplicationContext());
            switch (nDateNotifyMode) {
                case 1:     //前1天提醒
                    dateDayCount = 1;
                    break;
                case 2:     //前2天提醒
                    dateDayCount = 2;
                    break;
                case 3:     //前7天提醒
                    dateDayCount = 7;
                    break;
            }

            int nBirthdayNotifyCount = 0;
            int nAnniversaryNotifyCount = 0;
            if (dateDayCount > 0) {
                // For mode 3 the offset is 7 × 86,400,000 = 604,800,000 ms, which still fits in
                // int before it widens to long. cardDate is the month and day that far ahead in
                // the device's default time zone, and only that month-day string is passed to the
                // query.
                long foresightTime = dateDayCount * 24 * 60 * 60 * 1000;
                String cardDate = DateTimeUtil.getFutureDate("MM-dd", TimeZone.getDefault(), foresightTime);

                ArrayList<CardFieldModel> arrayCardFields = Card.queryFieldByDate(getApplicationContext(), 10, cardDate);
                if (arrayCardFields != null && arrayCardFields.size() > 0) {
                    int nIndex = 0;
                    for (CardFieldModel cardField : arrayCardFields) {
                        // The index restarts at 0 in this loop and again in the card loop below.
                        String notifyID = DateTimeUtil.getNotifyID(nIndex++);
                        nowDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
                        // Subtype 1001 is stored as type 1 and subtype 1002 as type 2. Fields with
                        // any other subtype are neither counted nor stored.
                        if (cardField.mSubtype == 1001) { //birthday
                            nBirthdayNotifyCount++;

                            Notify.insertNotify(notifyID, cardField.mCardID, cardField.mValue, nowDateTime, 1);
                        } else if (cardField.mSubtype == 1002) { //anniversary
                            nAnniversaryNotifyCount++;

                            Notify.insertNotify(notifyID, cardField.mCardID, cardField.mValue, nowDateTime, 2);
                        }
                    }
                }
            }

            //check create card
            int createDayCount = 0;
            int nCreateNotifyMode = AppPreferenceManager.getInstance().getContactNotifyMode(getApplicationContext());
            switch (nCreateNotifyMode) {
                case 1:     //前1天提醒
                    createDayCount = 1;
                    break;
                case 2:     //前2天提醒
                    createDayCount = 2;
                    break;
                case 3:     //前7天提醒
                    createDayCount = 7;
                    break;
            }

            int nCreateNotifyCount = 0;
            if (createDayCount > 0) {
                // The current UTC time at whole-second precision is converted to milliseconds and
                // moved back createDayCount days (mode 2 subtracts 172,800,000 ms). It is then
                // formatted as a UTC yyyy-MM-dd string for the query.
                long nowTime = DateTimeUtil.convertDateToLong(DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")));
                long createTime = nowTime - createDayCount * 24 * 60 * 60 * 1000;
                String strCreateDate = DateTimeUtil.convertUnixTimeToString(createTime, "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));

                ArrayList<CardModel> arrayCards = Card.querySimpleCardByCreateTime(getApplicationContext(), strCreateDate);
                if (arrayCards != null && arrayCards.size() > 0) {
                    // Every returned card is counted and gets its own type 3 record.
                    nCreateNotifyCount = arrayCards.size();
                    int nIndex = 0;
                    for (CardModel card : arrayCards) {
                        String notifyID = DateTimeUtil.getNotifyID(nIndex++);
                        nowDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
                        Notify.insertNotify(notifyID, card.mID, "", nowDateTime, 3);
                    }
                }
            }

            Log.i("NotifierApp", "backupCount=" + nBackupNotifyCount + ",birthdayCount=" + nBirthdayNotifyCount +
                    ",anniversaryCount=" + nAnniversaryNotifyCount + ",contactCount=" + nCreateNotifyCount);

            // The notification is posted only for a non-zero total, but the update broadcast below
            // is sent on every run.
            if (nBackupNotifyCount + nBirthdayNotifyCount + nAnniversaryNotifyCount + nCreateNotifyCount > 0) {
                notifyAction(nBackupNotifyCount, nBirthdayNotifyCount, nAnniversaryNotifyCount, nCreateNotifyCount);
            }

            Intent intent = new Intent();
            intent.setAction("com.zenvetia.update");
            intent.putExtra("notify_update", true);
            getApplicationContext().sendBroadcast(intent);

            Log.i("NotifierApp", "sendBroadcast INTENT_UPDATE_NOTIFY");
        }
    }
}
