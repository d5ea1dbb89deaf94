package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;

import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The batch recognition queue (WCCard_Batch, one row per card side) and the recognized
 * rectangles of card fields (WCCardField_Batch, one row per field part, keyed by CardID and the
 * part's sync ID).
 */
public class Batch extends DatabaseBase {

	public static void insertBatchCard(BatchModel card) {
		if (mSQL != null) {
			for (ModelInfo info : card.mInfos) {
				ContentValues values = new ContentValues();
				values.put("CardID", card.mCardID);
				values.put("GroupID", card.mGroupID);
				values.put("Status", card.mStatus);
				values.put("ImageSource", card.mImageSource);
				values.put("TransLang", card.mTransLang);
				values.put("CardSide", info.mCardSide);
				values.put("Angle", info.mAngle);
				values.put("ZoomSize", info.mZoomSize);
				values.put("ImageProcessType", info.mImageProcessType);
				values.put("RecogLang", info.mRecogLang);
				mSQL.insert("WCCard_Batch", null, values);
			}
		}
	}

	/**
	 * The queued cards (status 0) in the order they were queued, each with its sides in mInfos.
	 */
	public static ArrayList<BatchModel> queryBatchCards() {
		ArrayList<BatchModel> cards = new ArrayList<BatchModel>();
		if (mSQL != null) {
			HashMap<String, BatchModel> cardsByID = new HashMap<String, BatchModel>();
			Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCard_Batch WHERE Status=? ORDER BY rowid", new String[]{"0"});
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String cardID = getStringByColumnName(cursor, "CardID");
					BatchModel card = cardsByID.get(cardID);
					if (card == null) {
						card = new BatchModel();
						card.mCardID = cardID;
						card.mGroupID = getIntByColumnName(cursor, "GroupID");
						card.mStatus = getIntByColumnName(cursor, "Status");
						card.mImageSource = getIntByColumnName(cursor, "ImageSource");
						card.mTransLang = getIntByColumnName(cursor, "TransLang");
						cardsByID.put(cardID, card);
						cards.add(card);
					}
					ModelInfo info = new ModelInfo();
					info.mCardSide = getIntByColumnName(cursor, "CardSide");
					info.mAngle = getIntByColumnName(cursor, "Angle");
					info.mZoomSize = getIntByColumnName(cursor, "ZoomSize");
					info.mImageProcessType = getIntByColumnName(cursor, "ImageProcessType");
					info.mRecogLang = getIntByColumnName(cursor, "RecogLang");
					card.mInfos.add(info);
				}
				cursor.close();
			}
		}
		return cards;
	}

	public static void deleteBatchCard(String cardID) {
		if (mSQL != null) {
			mSQL.delete("WCCard_Batch", "CardID=?", new String[]{String.valueOf(cardID)});
		}
	}

	/**
	 * Stores the rectangles of fields just saved by Card.insertCard. An organization field (type
	 * 100) has three parts: organization (row ID in mData[0], sync ID in mSyncData[0], mRect),
	 * department (mData[3], mSyncData[1], mDepartmentRect) and job title (mData[5], mSyncData[2],
	 * mJobTitleRect). Parts without a rectangle are not stored.
	 */
	public static void insertBatchCardField(ArrayList<CardFieldModel> fields) {
		if (mSQL != null) {
			for (CardFieldModel field : fields) {
				if (field.mType == 100) {
					insertRect(field.mCardID, Integer.parseInt(field.mData[0]), field.mSyncData[0], field.mRect);
					insertRect(field.mCardID, Integer.parseInt(field.mData[3]), field.mSyncData[1], field.mDepartmentRect);
					insertRect(field.mCardID, Integer.parseInt(field.mData[5]), field.mSyncData[2], field.mJobTitleRect);
				} else {
					insertRect(field.mCardID, field.mID, field.mSyncData[0], field.mRect);
				}
			}
		}
	}

	private static void insertRect(String cardID, int fieldID, String syncID, Rect rect) {
		if (rect != null && syncID != null) {
			ContentValues values = new ContentValues();
			values.put("CardID", cardID);
			values.put("FieldID", fieldID);
			values.put("SyncID", syncID);
			values.put("RectLeft", rect.left);
			values.put("RectTop", rect.top);
			values.put("RectRight", rect.right);
			values.put("RectBottom", rect.bottom);
			mSQL.insert("WCCardField_Batch", null, values);
		}
	}

	/**
	 * Gives the card's fields the stored rectangles, matched by sync ID (for a loaded organization
	 * field: mSyncData[0], mDepartmentSyncData[0], mJobTitleSyncData[0]). Fields without a stored
	 * rectangle keep the one they have.
	 */
	public static void querytBatchCardField(CardModel card) {
		if (mSQL != null) {
			HashMap<String, Rect> rects = new HashMap<String, Rect>();
			Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCardField_Batch WHERE CardID=?", new String[]{String.valueOf(card.mID)});
			if (cursor != null) {
				while (cursor.moveToNext()) {
					rects.put(getStringByColumnName(cursor, "SyncID"), new Rect(getIntByColumnName(cursor, "RectLeft"),
							getIntByColumnName(cursor, "RectTop"), getIntByColumnName(cursor, "RectRight"),
							getIntByColumnName(cursor, "RectBottom")));
				}
				cursor.close();
			}
			for (ArrayList<CardFieldModel> list : card.mNormalizedFields) {
				for (CardFieldModel field : list) {
					if (rects.containsKey(field.mSyncData[0])) {
						field.mRect = rects.get(field.mSyncData[0]);
					}
					if (field.mType == 100) {
						if (rects.containsKey(field.mDepartmentSyncData[0])) {
							field.mDepartmentRect = rects.get(field.mDepartmentSyncData[0]);
						}
						if (rects.containsKey(field.mJobTitleSyncData[0])) {
							field.mJobTitleRect = rects.get(field.mJobTitleSyncData[0]);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes one field part's rectangle. A part without a sync ID has none stored.
	 */
	public static void deleteBatchCardField(String cardID, String syncID) {
		if (mSQL != null && syncID != null) {
			mSQL.delete("WCCardField_Batch", "CardID=? AND SyncID=?", new String[]{String.valueOf(cardID), syncID});
		}
	}

	public static void deleteBatchCardField(String cardID) {
		if (mSQL != null) {
			mSQL.delete("WCCardField_Batch", "CardID=?", new String[]{String.valueOf(cardID)});
		}
	}
}
