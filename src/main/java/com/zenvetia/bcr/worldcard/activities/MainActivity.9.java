package com.zenvetia.bcr.worldcard.activities;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.view.WindowManager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter;
import com.zenvetia.bcr.worldcard.interfaces.favorites.FavoritesAdapter;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.lite.JNISDK_LITE;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends FragmentStateLossActivity {

	private boolean mIsDismissDialog;
	private boolean mIsPause;
	private ProgressDialog mProgressDialog;
	private IRecognize mRecognizeService;
	public static FavoritesAdapter mFavoritesAdapter;
	public static CoverFlowAdapter mCoverFlowFavoritesAdapter;
	public static CardHolderAdapter mGroupCardAdapter;
	public static CoverFlowAdapter mCoverFlowGroupCardAdapter;
	public static LinkedList<CardModel> mUnverifiedCardList = new LinkedList<CardModel>();
	public static LinkedList<CardModel> mGroupCardList = new LinkedList<CardModel>();
	public static LinkedList<CardModel> mFavoritesList = new LinkedList<CardModel>();
	public static int mGroupID = 1;

	public class CopyTempImagesTask extends AsyncTask<Void, Integer, Object> {

		/** 複製後是否刪除原檔 **/
		private boolean mDeleteAfterCopy;
		/** 是否顯示Lite版警告視窗 **/
		private boolean mIsShowLiteDialog;
		/** 檔案路徑列表 **/
		private final ArrayList<String> mPathList;
		/** 檔案圖檔參數資訊列表 **/
		private final ArrayList<ModelInfo> mInfoList;

		private boolean mIsSingle;

		private Intent mIntentForEditor;

		CopyTempImagesTask(ArrayList<String> pathList, ArrayList<ModelInfo> infoList, boolean deleteAfterCopy, boolean isShowLiteDialog) {
			mPathList = pathList;
			mInfoList = infoList;
			mDeleteAfterCopy = deleteAfterCopy;
			mIsShowLiteDialog = isShowLiteDialog;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While paused, no new dialog is created, and one is shown only if an earlier one
			// still exists.
			if (!mIsPause && mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MainActivity.this);
			}
			if (mProgressDialog != null) {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
				mProgressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {

			ArrayList<BatchModel> cards = new ArrayList<BatchModel>();

			BatchModel batchCard = new BatchModel();
			// 單張辨識
			if (mInfoList.size() == 1) {
				mIsSingle = true;
				String oriPath = mPathList.get(0);
				ModelInfo modelInfo = mInfoList.get(0);

				String cardID = CardModelManager.createUniqueID(10);
				String pathNew = ImageManager.getCardImagePath(cardID, true);

				// PNG sources are decoded and re-saved as JPG so pathNew always holds JPEG data.
				// The check is case-sensitive, so a ".PNG" name takes the other branch.
				if (oriPath.endsWith("png")) {
					Bitmap mBitmap = BitmapUtil.loadBitmapAndSizeLimitByResizing(oriPath, 1200f, 1600f);
					BitmapUtil.saveBitmapToJPG(mBitmap, pathNew);
					mBitmap.recycle();
				} else {
					BitmapFactory.Options mOptions = BitmapUtil.getSizeOptions(oriPath);
					int inSampleSize = BitmapUtil.computeSampleSize(mOptions.outWidth, mOptions.outHeight, 1600, 1200);
					// The native resize runs when downsampling is needed or the image exceeds
					// 2,000,000 pixels. A 1800x1200 image (2,160,000 pixels) is resized even with
					// a sample size of 1, while a 1600x1200 image (1,920,000) with sample size 1
					// is copied unchanged.
					if (inSampleSize > 1 || mOptions.outWidth * mOptions.outHeight > 2000000) {
						JNISDK.JpegFileResize(oriPath.getBytes(), inSampleSize, 1600, pathNew.getBytes());
					} else {
						FileUtil.copyFile(oriPath, pathNew);
					}
				}
				AppPreferenceManager.setRecognizeLanguage(MainActivity.this, false, modelInfo.mRecogLang);
				byte[] SrcImg = FileUtil.readBytesFromFile(pathNew);
				char mResult[] = new char[1024];
				// If the resized image cannot be read, no recognition runs and no editor intent is
				// built.
				if (SrcImg != null ) {
					Signature[] sigs = null;
					try {
						PackageInfo mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
						sigs = mPackageInfo.signatures;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					// The editor intent is built only when the signatures were read. Otherwise
					// mIntentForEditor stays null and onPostExecute opens nothing.
					if (sigs != null) {
						AppPreferenceManager manager = AppPreferenceManager.getInstance();
						int exportIndex = manager.getExportLang(MainActivity.this);
	
						// 單張辨識
						int ret = JNISDK.Understanding_BizCard_Batch(FileManager.PRIVATE_ROOT_PATH.getBytes(), SrcImg, 1, 1, mResult,
								(byte) -1, (byte) modelInfo.mRecogLang, (byte) exportIndex, sigs[0].toCharsString().getBytes());
						if (ret > 0) {
							JNISDK.JpegFileRotation(pathNew.getBytes(), ret, pathNew.getBytes());
						}

						ParserUtil.PARSER_PARAM parserParam = new ParserUtil.PARSER_PARAM();

						// 判斷當前Parser Type
						parserParam.mUILanguage = VersionManager.getUILanguage(MainActivity.this.getApplicationContext());

						parserParam.mCardType = 0;
						// 判斷當前PhoneFormat
						boolean oldPhoneMode = AppPreferenceManager.getAutoPhoneFormatValue(MainActivity.this);
						parserParam.mIsPhoneFormat = oldPhoneMode;
						boolean isAddCC = AppPreferenceManager.getAutoPhoneCountryCodeValue(MainActivity.this);
						parserParam.mIsAddCountryCode = isAddCC;
						// The parser gets its own copy of the result buffer.
						parserParam.mResult = mResult.clone();
						parserParam.mRecogLang = (byte) modelInfo.mRecogLang;

						mIntentForEditor = new Intent(MainActivity.this, CardEditorActivity.class);
						mIntentForEditor.putExtra("card_id", cardID);
						mIntentForEditor.putExtra("parser_param_front", parserParam);
						mIntentForEditor.putExtra("new_mode", 2);
					}

				}

			} else {
				// 多張辨識
				mIsSingle = false;
				// Check License
				int ret = JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 1);
				boolean isExistLicenseFile = ProtectionUtil.checkLicense(MainActivity.this);
				if (isExistLicenseFile) {
					ret = -1;
				}

				int currentIndex = mPathList.size();
				// GetCount returning -1, or an existing license file, lifts the limit; otherwise
				// only the first ret images are queued. With 5 paths and ret 3, three cards are
				// inserted, and any other negative ret queues none.
				if (ret == -1 || ret >= mPathList.size()) {
					currentIndex = mPathList.size();
				} else {
					currentIndex = ret;
				}

				for (int i = 0; i < currentIndex; i++) {
					String oriPath = mPathList.get(i);
					ModelInfo modelInfo = mInfoList.get(i);

					String cardID = CardModelManager.createUniqueID(10);
					String imagePath = ImageManager.getTempLoadImagePath(cardID);
					AppPreferenceManager.setRecognizeLanguage(MainActivity.this, false, modelInfo.mRecogLang);
					FileUtil.copyFile(oriPath, imagePath);
					// This changes the caller's ModelInfo object itself, which is also the one
					// added to the batch.
					modelInfo.mCardSide = 0;

					batchCard = new BatchModel();
					batchCard.mCardID = cardID;
					batchCard.mGroupID = mGroupID;
					batchCard.mStatus = 0;
					batchCard.mImageSource = 2;
					AppPreferenceManager manager = AppPreferenceManager.getInstance();
					int exportIndex = manager.getExportLang(MainActivity.this);
					batchCard.mTransLang = exportIndex;
					batchCard.mInfos.add(modelInfo);
					cards.add(batchCard);
				}

				// Delete Temp File
				if (mDeleteAfterCopy) {
					for (String path : mPathList) {
						FileUtil.deleteFile(path);
					}
				}

				for (BatchModel cardModel : cards) {
					Batch.insertBatchCard(cardModel);
				}
			}
			// The result is always true, and onPostExecute does not read it.
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Remove ProgressDialog
			if (mIsPause || mProgressDialog == null || !mProgressDialog.isShowing() || isFinishing()) {
				mIsDismissDialog = true;
			} else {
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {

				} finally {
					// The field is cleared so the next task's onPreExecute creates a fresh dialog.
					mProgressDialog = null;
				}
			}

			if (mIsSingle) {
				// 跳到編輯頁面
				if (mIntentForEditor != null) {
					// 9002 is the request code that onActivityResult receives for the editor.
					startActivityForResult(mIntentForEditor, 9002);
				}
			} else {
				// 進行辨識
				if (mIsShowLiteDialog) {
					VersionManager.showDialogLiteWarning(MainActivity.this, false);
				}
				try {
					if (mRecognizeService != null) {
						// Keeps the screen on while the recognition service runs.
						MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						
						mRecognizeService.startRecognize();

					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	public class LoadingTask extends AsyncTask<Integer, Integer, Void> {
		private int mParam = 0;
		private List<FavoritesAdapter.Item> mFavoriteCardItems;
		private List<CardHolderAdapter.Item> mCardItems;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mIsPause && mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(MainActivity.this);
			}
			if (mProgressDialog != null) {
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Integer... integers) {
			mParam = integers[0];
			// An empty or null group list forces a full reload, whatever parameter was passed.
			// Only value 1 does any work.
			if (mGroupCardList == null || mGroupCardList.size() == 0) {
				mParam = 1;
			}

			switch (mParam) {
			case 1:

				// Open DB
				Card.openDatabase(MainActivity.this);

				mUnverifiedCardList = Card.queryUnverifiedCardList(MainActivity.this);

				mGroupCardList = Card.querySimpleCardList(MainActivity.this, mGroupID, true);

				mFavoritesList = Card.queryFavoritesInOrder(MainActivity.this);

				// List
				mCardItems = mGroupCardAdapter.sortItems(mGroupCardList);
				// CoverFlow
				mCoverFlowGroupCardAdapter.putItem(mGroupCardList);

				// List
				mFavoriteCardItems = mFavoritesAdapter.sortItems(mFavoritesList);
				// CoverFlow

				mCoverFlowFavoritesAdapter.putItem(mFavoritesList);

				break;
			}

			return null;
		}
	}
}
