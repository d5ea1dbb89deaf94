package com.zenvetia.bcr.worldcard.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;

import java.util.ArrayList;

/**
 * Recognises the cards queued in the Batch table (pictures taken in a row with the camera, or
 * several picked photos), one after another on a worker thread: each becomes an unverified card
 * in its category and its queue row is removed. After each card a "com.zenvetia.update"
 * broadcast carries the number of cards still queued ("card_number", 0 when done) and the new
 * card's id ("card_id"). Bound by MainActivity, which drives it through IRecognize.
 */
public class BatchRecognizeService extends Service {

    private static final String TAG = "BatchRecognizeService";
    private static final int RESULT_BUFFER_SIZE = 2048;
    private static final int UNVERIFIED_GROUP_ID = 3;

    private Thread mWorker;
    private volatile boolean mIsStop = false;
    private volatile boolean mIsAllStop = false;

    private final IRecognize.Stub mBinder = new IRecognize.Stub() {
        @Override
        public void startRecognize() {
            synchronized (BatchRecognizeService.this) {
                if (mWorker != null && mWorker.isAlive()) {
                    return;
                }
                mIsStop = false;
                mIsAllStop = false;
                mWorker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        recognizeQueue();
                    }
                }, TAG);
                mWorker.start();
            }
        }

        /**
         * Stops after the card being recognised. With isAllStop the stop is for good (the app is
         * closing) and MainActivity.mBatchSignal is notified once the worker has ended.
         */
        @Override
        public void stopRecognize(boolean isAllStop) {
            mIsAllStop = isAllStop;
            mIsStop = true;
        }

        @Override
        public boolean isRecognize() {
            return mWorker != null && mWorker.isAlive();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mIsStop = true;
        super.onDestroy();
    }

    private void recognizeQueue() {
        try {
            while (!mIsStop) {
                ArrayList<BatchModel> queue = Batch.queryBatchCards();
                if (queue.isEmpty()) {
                    break;
                }
                for (int i = 0; i < queue.size() && !mIsStop; i++) {
                    BatchModel batchCard = queue.get(i);
                    boolean isAdded = recognizeCard(batchCard);
                    Batch.deleteBatchCard(batchCard.mCardID);

                    Intent intent = new Intent();
                    intent.setAction("com.zenvetia.update");
                    intent.putExtra("card_number", queue.size() - i - 1);
                    if (isAdded) {
                        intent.putExtra("card_id", batchCard.mCardID);
                    }
                    sendBroadcast(intent);
                }
            }
        } finally {
            if (mIsAllStop) {
                synchronized (MainActivity.mBatchSignal) {
                    MainActivity.mBatchSignal.notifyAll();
                }
            }
        }
    }

    /**
     * Recognises each side of the queued card and stores the card as unverified in its
     * category. Returns false when no picture of the card can be read (nothing is stored).
     */
    private boolean recognizeCard(BatchModel batchCard) {
        String cardID = batchCard.mCardID;
        // A picked photo waits in the temp folder; it becomes the card's front image.
        if (batchCard.mImageSource == 2) {
            String tempPath = ImageManager.getTempLoadImagePath(cardID);
            if (FileUtil.isFileExists(tempPath)) {
                FileUtil.copyFile(tempPath, ImageManager.getCardImagePath(cardID, true));
                FileUtil.deleteFile(tempPath);
            }
        }

        CardModel card = new CardModel();
        card.mID = cardID;
        card.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
        card.mRecognizedTime = card.mCreatedTime;
        // As in the card editor, the "all cards" category (1) stores new cards in 100.
        GroupModel group = new GroupModel();
        group.mID = batchCard.mGroupID == 1 ? 100 : batchCard.mGroupID;
        card.mGroups.add(group);
        GroupModel unverified = new GroupModel();
        unverified.mID = UNVERIFIED_GROUP_ID;
        card.mGroups.add(unverified);

        byte[] signature = getSignature();
        boolean hasImage = false;
        for (ModelInfo info : batchCard.mInfos) {
            boolean isFront = info.mCardSide == 0;
            String imagePath = ImageManager.getCardImagePath(cardID, isFront);
            byte[] image = FileUtil.readBytesFromFile(imagePath);
            if (image == null) {
                continue;
            }
            hasImage = true;

            char[] result = new char[RESULT_BUFFER_SIZE];
            int ret = JNISDK.Understanding_BizCard_Batch(FileManager.PRIVATE_ROOT_PATH.getBytes(), image, 1, 1, result,
                    (byte) -1, (byte) info.mRecogLang, (byte) batchCard.mTransLang, signature);
            if (ret < 0) {
                Log.d(TAG, "recognition failed: " + cardID + " [" + ret + "]");
                continue;
            }
            if (ret > 0) {
                JNISDK.JpegFileRotation(imagePath.getBytes(), ret, imagePath.getBytes());
            }

            ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
            param.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
            param.mCardSide = isFront ? 0 : 1;
            param.mCardType = 0;
            param.mRecogLang = (byte) info.mRecogLang;
            param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(this);
            param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(this);
            param.mResult = result.clone();
            ParserUtil.parseKernelResult(this, card, result, param);
            if (isFront) {
                card.mFrontRecognizedLang = String.valueOf(info.mRecogLang);
            } else {
                card.mRearRecognizedLang = String.valueOf(info.mRecogLang);
            }
        }
        if (!hasImage) {
            return false;
        }
        CardModelManager.filterEmptyOrDuplicateFields(card.mNormalizedFields);
        return Card.insertCompletedCard(this, card, false, true, false);
    }

    /**
     * First signing certificate of the app, which the recogniser takes; empty when unreadable.
     */
    private byte[] getSignature() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return packageInfo.signatures[0].toCharsString().getBytes();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }
}
