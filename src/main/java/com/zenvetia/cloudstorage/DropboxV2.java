/*
 * Wraps the Dropbox v2 SDK behind the CloudBase operations as a single shared instance. The app
 * key and the access token are kept in two private SharedPreferences files. getApi lazily builds
 * one DbxClientV2 from the stored token, and every public operation that starts a task first
 * checks isLoggedIn, which relies on getApi. Each remote operation runs as an AsyncTask on the
 * thread-pool executor: the SDK calls on the shared mApi happen in doInBackground, and
 * onPostExecute reports an integer code, a message and an optional payload to the caller's
 * CloudListener. Listings, lookups and uploads turn SDK Metadata into CloudEntry objects through
 * convertToCloudEntry.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.zenvetia.cloudstorage.local.LocalCloud;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DownloadBuilder;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.DbxUserUsersRequests;
import com.dropbox.core.v2.users.FullAccount;
import com.zenvetia.cloudstorage.dropbox.ProgressInputStream;
import com.zenvetia.cloudstorage.dropbox.ProgressOutputStream;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxV2 extends CloudBase {
	/**
	 * Upper bound for CloudInfo.mMaxFileSize in getDriveInfo (20,000,000,000 bytes), even when
	 * free space is larger.
	 */
	public final static long MAX_FILE_SIZE = 20000000000L;

	/**
	 * The app key and the access token live in separate preference files, so clearAuth can wipe
	 * the token file without losing the app key.
	 */
	private static final String PREFERENCES_NAME_APP_KEY = "com_zenvetia_cloudstorage_Dropbox_2_AppKey";
	private static final String PREFERENCES_NAME_ACCESS = "com_zenvetia_cloudstorage_Dropbox_2";

	private static final String KEY_APP_KEY = "app_key";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	/**
	 * Shared by every task. It stays null until getApi finds a valid stored token, and logout sets
	 * it back to null.
	 */
	protected DbxClientV2 mApi;

	private static DropboxV2 mInstance = null;
	/**
	 * Cached app key. getKey refreshes it from preferences as a side effect, and login depends on
	 * that.
	 */
	private String mKey = null;

	private Picasso mPicassoApi = null;

	/**
	 * Length of each ranged request in DownloadFileTask: 4 MiB.
	 */
	private static final int CHUNK_SIZE = 1024 * 1024 * 4;
	/**
	 * Total tries chunkedUploadFile makes, counting retries after backoff, network errors and
	 * offset corrections, before giving up with -1.
	 */
	private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;
	/**
	 * Files smaller than this go up in one request through UploadFileTask. Larger ones go through
	 * chunkedUploadFile, which also uses this as the size of each session chunk.
	 */
	private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB

	/**
	 * The empty-string concatenation turns a null msg into the text "null" before it is logged.
	 */
	private static void log(String msg) {
		Log.d(DropboxV2.class.getName(), "" + msg);
	}

	private DropboxV2() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized DropboxV2 getInstance() {
		if (mInstance == null) {
			mInstance = new DropboxV2();
		}
		return mInstance;
	}

	@Override
	protected boolean isLoggedIn(Context context) {
		log("isLoggedIn()");
		if (getApi(context) != null) {
			return true;
		} else {
			mApi = null;
			return false;
		}
	}

	@Override
	protected boolean setKey(Context context, String... key) {
		log("setKey()");
		if (key != null && key.length >= 1 && CloudUtils.checkValidString(key[0])) {
			mKey = key[0];
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_APP_KEY, mKey);

			return editor.commit();
		} else {
			return false;
		}
	}

	@Override
	protected String[] getKey(Context context) {
		log("getKey()");
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME_APP_KEY, Context.MODE_PRIVATE);
		mKey = prefs.getString(KEY_APP_KEY, null);

		if (CloudUtils.checkValidString(mKey)) {
			return new String[] { mKey };
		} else {
			return new String[] {};
		}
	}

	@Override
	protected boolean setAccessTokenManually(Context context, String... token) {
		log("setAccessTokenManually()");
		boolean result = false;
		if (token != null && token.length >= 1 && CloudUtils.checkValidString(token[0])) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_ACCESS_TOKEN, token[0]);

			result = editor.commit();
		}
		return result;
	}

	@Override
	protected String[] getAccessToken(Context context) {
		log("getAccessToken()");
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);

		if (CloudUtils.checkValidString(accessToken)) {
			return new String[] { accessToken };
		} else {
			return new String[] {};
		}
	}

	@Override
	protected boolean login(Context startActivity, Context dataCurrentContext, int id, CloudListener listener) {
		log("login()");
		boolean result = false;

		getKey(dataCurrentContext);

		if (CloudUtils.checkValidString(mKey)) {
			
			//set language/locale
			Locale current = Locale.getDefault();
			// Rebuilds a Locale from the default language and country and applies it to the
			// starting context's resources before the auth screen opens.
			String lang = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			Locale en = new Locale(lang,country);
			Configuration config = new Configuration();
			config.locale = en;           
			Resources rs = startActivity.getResources();
	        // Passing null display metrics updates only the configuration.
	        rs.updateConfiguration(config, null);
			
			log(String.format("Locale: [%s][%s]",current.toString(), en.toString() ));
			
			
			// LocalCloud owns the actual OAuth flow. This method only supplies the app key and a
			// request config.
			LocalCloud.startDropboxAuth(startActivity, mKey, LocalCloud.dropboxConfig("dropbox/worldcard"));
			result = true;
		}

		return result;
	}

	@Override
	protected boolean logout(Context context, int id, CloudListener listener) {
		log("logout()");

		boolean result = true;
		if (clearAuth(context)) {
			listener.onReturn(id, 0, "", null);
		} else {
			listener.onReturn(id, -1, "Clear auth failed.", null);
		}
		mApi = null;
		return result;
	}

	@Override
	protected boolean getDriveInfo(Context mContext, int id, CloudListener clistener) {
		log("getDriveInfo()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			new GetDriveInfoTask(id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}
		return result;
	}

	@Override
	protected boolean listFiles(Context mContext, CloudEntry curFolder, String filenameExtensions, int id, CloudListener clistener) {
		log("listFiles()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			new ListFilesTask(curFolder, filenameExtensions, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}
		return result;
	}

	@Override
	protected boolean getFile(Context mContext, CloudEntry curFolder, String filename, int id, CloudListener clistener) {
		log("getFile()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			new GetFileTask(curFolder.mPath, filename, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}
		return result;
	}

	@Override
	protected boolean getFile(Context mContext, String parentPath, String filename, int id, CloudListener clistener) {
		log("getFile()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			new GetFileTask(parentPath, filename, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}
		return result;
	}

	@Override
	protected boolean getFile(Context mContext, String path, int id, CloudListener clistener) {
		log("getFile()");
		return false;
	}

	@Override
	protected boolean downloadFile(Context mContext, String targetPath, CloudEntry sourceFile, int id, CloudListener clistener) {
		log("downloadFile()");

		boolean result = false;

		if (isLoggedIn(mContext)) {
			new DownloadFileTask(targetPath, sourceFile, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}

		return result;
	}

	@Override
	protected boolean downloadFile(Context mContext, String targetFolderPath, String sourceFilePath, int id, CloudListener clistener) {
		log("downloadFile()");
		return false;
	}

	@Override
	protected boolean directUploadFile(Context mContext, CloudEntry targetFolder, String filename, String sourceFilePath, int id,
			CloudListener clistener) {
		log("uploadFile()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			File sourceFile = new File(sourceFilePath);
			if (sourceFile.exists()) {
				if (sourceFile.length() < CHUNKED_UPLOAD_CHUNK_SIZE) {
					new UploadFileTask(targetFolder.mPath + "/" + filename, sourceFilePath, id, clistener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new chunkedUploadFile(targetFolder.mPath + "/" + filename, sourceFilePath, id, clistener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				result = true;
			}
		}
		return result;
	} 

	@Override
	protected boolean uploadFile(Context mContext, CloudEntry targetFolder, String filename, String sourceFilePath, int id,
			CloudListener clistener) {
		log("uploadFile()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			File sourceFile = new File(sourceFilePath);
			if (sourceFile.exists()) {
				if (sourceFile.length() < CHUNKED_UPLOAD_CHUNK_SIZE) {
					new UploadFileTask(targetFolder.mPath + "/" + filename, sourceFilePath, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new chunkedUploadFile(targetFolder.mPath + "/" + filename, sourceFilePath, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	protected boolean createSharedLink(Context mContext, CloudEntry cfile, int id, CloudListener clistener) {
		return false;
	}

	@Override
	protected boolean destroySharedLink(Context mContext, CloudEntry cfile, int id, CloudListener clistener) {
		return false;
	}

	@Override
	protected boolean deleteFile(Context mContext, CloudEntry cfile, int id, CloudListener clistener) {
		log("deleteFile()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			new DeleteFileTask(cfile, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}
		return result;
	}

	@Override
	protected boolean getFolder(Context mContext, String parentPath, String folderName, int id, CloudListener clistener) {
		log("getFolder()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			new GetFolderTask(parentPath, folderName, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}
		return result;
	}

	@Override
	protected boolean createFolder(Context mContext, String parentPath, String folderName, int id, CloudListener clistener) {
		log("createFolder()");

		boolean result = false;
		if (isLoggedIn(mContext)) {
			new CreateFolderTask(parentPath, folderName, id, clistener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			result = true;
		}
		return result;
	}

	/**
	 * Synchronized so concurrent tasks share one client built from the stored token. While no
	 * valid token is stored it keeps returning null and tries again on each call.
	 */
	protected synchronized DbxClientV2 getApi(Context context) {
		if (mApi == null) {
			String token = loadAuth(context);
			if (CloudUtils.checkValidString(token)) {
				// Credentials are valid. Create a DbxClientV2 using those
				// credentials.
				DbxRequestConfig config = LocalCloud.dropboxConfig("dropbox/java-tutorial");
				mApi = new DbxClientV2(config, token);
			}
		}
		return mApi;
	}

	/**
	 * Returns null when no token has been stored.
	 */
	protected String loadAuth(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
		return accessToken;
	}

	/**
	 * Persists the token LocalCloud obtained after the auth flow started by login. It returns
	 * false while no valid token is available yet.
	 */
	protected boolean storeAuth(Context context) {
		String oauth2AccessToken = LocalCloud.getDropboxToken();
		if (CloudUtils.checkValidString(oauth2AccessToken)) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE).edit();
			editor.putString(KEY_ACCESS_TOKEN, oauth2AccessToken);
			return editor.commit();
		}
		return false;
	}

	/**
	 * Clearing the whole access file removes the token, the only key stored in it.
	 */
	private boolean clearAuth(Context context) {
		// Remove credentials from the session
		boolean result = false;
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME_ACCESS, Context.MODE_PRIVATE).edit();
		editor.clear();
		result = editor.commit();
		return result;
	}

	/**
	 * Blocking network calls, so it runs only inside the background tasks. It uses mApi directly,
	 * which must already have been built by getApi. It returns null when the account, its name,
	 * the space usage or an individual allocation is missing.
	 */
	private CloudInfo getDriveInfo() throws DbxException {
		CloudInfo tmpCloudInfo = new CloudInfo();
		DbxUserUsersRequests accountManager = mApi.users();
		if (accountManager != null) {
			FullAccount account = accountManager.getCurrentAccount();
			if (account != null && account.getName() != null && accountManager.getSpaceUsage() != null
					&& accountManager.getSpaceUsage().getAllocation() != null
					&& accountManager.getSpaceUsage().getAllocation().getIndividualValue() != null) {
				tmpCloudInfo.mServiceProvider = 6;
				tmpCloudInfo.mDisplayName = CloudUtils.filterNull(account.getName().getDisplayName());
				tmpCloudInfo.mTotalSpace = accountManager.getSpaceUsage().getAllocation().getIndividualValue().getAllocated();
				tmpCloudInfo.mUsedSpace = accountManager.getSpaceUsage().getUsed();
				// Free space clamped to the range 0..MAX_FILE_SIZE. For example, 2,000,000,000
				// allocated and 1,500,000,000 used gives 500,000,000; usage above the allocation
				// gives 0.
				tmpCloudInfo.mMaxFileSize = Math.max(0L, Math.min(MAX_FILE_SIZE, tmpCloudInfo.mTotalSpace - tmpCloudInfo.mUsedSpace));
				return tmpCloudInfo;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the first subfolder of parentPath whose name matches folderName, ignoring case, or
	 * null when none matches or the listing is null. Blocking; it must run off the main thread.
	 */
	private CloudEntry getFolder(String parentPath, String folderName) throws DbxException {
		List<CloudEntry> tmpFolderList = getFolderListFromDirectory(parentPath);
		CloudEntry folder = null;

		if (tmpFolderList != null) {
			for (CloudEntry tmpEntry : tmpFolderList) {
				if (tmpEntry.mName.toLowerCase().equals(folderName.toLowerCase())) {
					folder = tmpEntry;
					break;
				}
			}
		}

		return folder;
	}

	/**
	 * Pages through listFolder and listFolderContinue until hasMore is false. It keeps only files,
	 * optionally filtered by extension, and sorts them newest-modified first. The result is null
	 * only when listFolder itself returned null.
	 */
	private ArrayList<CloudEntry> getFileListFromDirectory(String path, String filenameExtension) throws DbxException {
		ArrayList<CloudEntry> entityList = null;
		ListFolderResult result = mApi.files().listFolder(path);
		if (result != null) {
			entityList = new ArrayList<CloudEntry>();
			if (result.getEntries() != null) {
				while (true) {
					for (Metadata entry : result.getEntries()) {
						if (entry instanceof FileMetadata) {
							CloudEntry cEntry = convertToCloudEntry(entry);
							// Splits on a literal dot, since split takes a regex. "scan.JPG" gives
							// ["scan","JPG"], which matches the filter "jpg"; a name with no dot
							// gives one element and is dropped whenever a filter is set.
							String[] tmpStrs = cEntry.mName.split("\\.");
							if (CloudUtils.checkValidString(filenameExtension)) {
								if (tmpStrs.length > 1 && tmpStrs[tmpStrs.length - 1].toLowerCase().equals(filenameExtension.toLowerCase())) {
									entityList.add(cEntry);
								}
							} else {
								entityList.add(cEntry);
							}
						}
					}

					if (!result.getHasMore()) {
						break;
					}

					// The cursor from the previous page makes the next request continue where that
					// page ended.
					result = mApi.files().listFolderContinue(result.getCursor());
				}
			}

			if (entityList.size() > 0) {
				// Sorted by the comparator on modified time, which convertToCloudEntry fills only
				// for files.
				Collections.sort(entityList, CloudComparators.MODIFIED_TIME_DESC);
			}
		}

		return entityList;
	}

	/**
	 * The same pagination as the file listing, but it keeps only folders and leaves them in server
	 * order.
	 */
	private ArrayList<CloudEntry> getFolderListFromDirectory(String path) throws DbxException {
		ArrayList<CloudEntry> entityList = null;
		ListFolderResult result = mApi.files().listFolder(path);
		if (result != null) {
			entityList = new ArrayList<CloudEntry>();
			if (result.getEntries() != null) {
				while (true) {
					for (Metadata entry : result.getEntries()) {
						if (entry instanceof FolderMetadata) {
							entityList.add(convertToCloudEntry(entry));
						}
					}

					if (!result.getHasMore()) {
						break;
					}

					result = mApi.files().listFolderContinue(result.getCursor());
				}
			}
		}

		return entityList;
	}

	/**
	 * Returns null for null metadata or for any kind other than a file or a folder. The name is
	 * taken from the last segment of the trimmed display path rather than from getName, so
	 * "/Docs/Scans" yields "Scans".
	 */
	private CloudEntry convertToCloudEntry(Metadata metadata) {
		CloudEntry cEntry = null;
		if (metadata != null) {
			if (metadata instanceof FolderMetadata) {
				FolderMetadata mEntry = (FolderMetadata) metadata;
				cEntry = new CloudEntry();
				cEntry.mServiceProvider = 6;
				cEntry.mType = "folder";
				cEntry.mPath = CloudUtils.trimPath(mEntry.getPathDisplay());
				String[] tmpStrs = cEntry.mPath.split("/");
				cEntry.mName = tmpStrs[tmpStrs.length - 1];
				cEntry.mId = null;
				cEntry.mFileSize = 0;
				cEntry.mDownloadUrl = null;
				cEntry.mCreatedTime = null;
				cEntry.mModifiedTime = null;
				// The hash is the SDK object's hashCode, so it changes whenever any metadata field
				// differs.
				cEntry.mHashCode = String.valueOf(mEntry.hashCode());
				cEntry.mThumbnailLink = null;
				cEntry.mDescription = null;
			} else if (metadata instanceof FileMetadata) {
				FileMetadata mEntry = (FileMetadata) metadata;
				cEntry = new CloudEntry();
				cEntry.mServiceProvider = 6;
				// The MIME type comes from the text after the last dot. With no dot, lastIndexOf
				// gives -1 and the whole name is looked up; an unknown extension leaves mType
				// null.
				cEntry.mType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						mEntry.getName().substring(mEntry.getName().lastIndexOf(".") + 1));
				cEntry.mPath = CloudUtils.trimPath(mEntry.getPathDisplay());
				String[] tmpStrs = cEntry.mPath.split("/");
				cEntry.mName = tmpStrs[tmpStrs.length - 1];
				cEntry.mId = null;
				// Keeps the size non-negative.
				cEntry.mFileSize = Math.max(0, mEntry.getSize());
				cEntry.mDownloadUrl = null;
				cEntry.mCreatedTime = null;
				cEntry.mModifiedTime = null;

				Date date = mEntry.getServerModified();
				if (date != null) {
					try {
						// Formats the server modification time in UTC. If formatting fails,
						// mModifiedTime stays null and the entry is still returned.
						cEntry.mModifiedTime = CloudUtils.changeDateFormat(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
					} catch (ParseException e) {
						e.printStackTrace();
						log("ParseException: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						log("Exception: " + e.getMessage());
					}
				}
				cEntry.mHashCode = String.valueOf(mEntry.hashCode());
				cEntry.mThumbnailLink = null;
				// The file revision is carried in mDescription.
				cEntry.mDescription = mEntry.getRev();
				cEntry.mAlternateLink = null;
			}
		}

		return cEntry;
	}

	/**
	 * Reports 0 with a CloudInfo when the account data is complete, otherwise -1 with a message
	 * and no payload.
	 */
	private class GetDriveInfoTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		/**
		 * Replaced by getDriveInfo's result, which may be null.
		 */
		private CloudInfo mCloudInfo = new CloudInfo();
		private String mReturnMessage = "";

		private GetDriveInfoTask(int aId, CloudListener aCloudListener) {
			mId = aId;
			mCloudListener = aCloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			try {
				mCloudInfo = getDriveInfo();
				if (mCloudInfo != null) {
					result = 0;
				} else {
					mReturnMessage = "Account info is null.";
				}
			} catch (DbxException e) {
				e.printStackTrace();
				mReturnMessage = "DbxException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");

			// Any code without a case here would produce no callback. doInBackground in this task
			// returns only 0 or -1.
			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudInfo);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	};

	/**
	 * Runs the filtered, sorted file listing for one folder.
	 */
	private class ListFilesTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mParentFolder;
		private String mFilenameExtensions;

		private ArrayList<CloudEntry> mCloudEntryList;

		private ListFilesTask(CloudEntry curFolder, String filenameExtensions, int aId, CloudListener aCloudListener) {
			mParentFolder = curFolder;
			mFilenameExtensions = filenameExtensions;
			mId = aId;
			mCloudListener = aCloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			try {
				// A null folder or a failed request ends in the catch blocks as -1. A null listing
				// still counts as 0, with a null list as the payload.
				mCloudEntryList = getFileListFromDirectory(mParentFolder.mPath, mFilenameExtensions);
				result = 0;
			} catch (DbxException e) {
				e.printStackTrace();
				mReturnMessage = "DbxException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");

			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntryList);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	};

	/**
	 * Finds one file by name, ignoring case, within a parent path.
	 */
	private class GetFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		private String mParentFolderPath;
		private String mFileName;

		private GetFileTask(String parentFolderPath, String fileName, int aId, CloudListener aCloudListener) {
			mParentFolderPath = parentFolderPath;
			mFileName = fileName;
			mId = aId;
			mCloudListener = aCloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			try {
				List<CloudEntry> cEntryList = getFileListFromDirectory(mParentFolderPath, null);
				if (cEntryList != null) {
					for (CloudEntry tmpEntry : cEntryList) {
						// The first case-insensitive match wins. When nothing matches the result
						// is still 0 and the payload is null.
						if (tmpEntry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
							mCloudEntry = tmpEntry;
							break;
						}
					}
					result = 0;
				} else {
					mReturnMessage = "Fail to get entry list.";
				}
			} catch (DbxException e) {
				e.printStackTrace();
				mReturnMessage = "DbxException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");

			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	};

	/**
	 * Downloads one remote file to a local path in ranged requests, forwarding the progress of the
	 * whole file to the listener.
	 */
	private class DownloadFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private String mTargetFilePath;
		private CloudEntry mSourceFile;

		private long mTotalSize;
		private long mCompletedSize;
		/**
		 * Bytes received within the current range. The progress callback keeps it up to date, and
		 * it is added to mCompletedSize after each range finishes.
		 */
		private long mChunkCompletedSize;

		private DownloadFileTask(String targetFilePath, CloudEntry sourceFile, int id, CloudListener cl) {
			mTargetFilePath = targetFilePath;
			mSourceFile = sourceFile;
			mId = id;
			mCloudListener = cl;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int result = -1;
			FileOutputStream fos = null;

			try {
				File file = new File(mTargetFilePath);
				// Creates the target if it is missing. If it cannot be created the task ends with
				// -1 and a message.
				if (file.exists() || file.createNewFile()) {
					// Checks the CloudEntry's recorded size, not the server size, against local
					// free space. When it does not fit, the result is -4 with an empty message.
					if (mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(file)) {
						// Opening the stream truncates an existing target, so old content is
						// replaced rather than appended to.
						fos = new FileOutputStream(file);
						DownloadBuilder dbxr = mApi.files().downloadBuilder(mSourceFile.mPath);

						// start() is used here only to read the file's metadata for its real size;
						// its connection is closed at once. The bytes come from the ranged requests below.
						DbxDownloader<FileMetadata> head = dbxr.start();
						FileMetadata target = head.getResult();
						head.close();
						mTotalSize = target.getSize();
						mCompletedSize = 0;

						// download in ranges of CHUNK_SIZE bytes
						while (mCompletedSize < mTotalSize) {
							// Each request starts at mCompletedSize and asks for up to CHUNK_SIZE
							// bytes, all written to the same stream in order. A 10 MiB file takes
							// ranges at 0, 4 MiB and 8 MiB, and the last range returns 2 MiB.
							dbxr.range(mCompletedSize, CHUNK_SIZE).download(new ProgressOutputStream(mTotalSize, fos, new ProgressOutputStream.Listener() {

								@Override
								public void progress(long downloadedBytes, long totalBytes) {
									mChunkCompletedSize = downloadedBytes;
									// The code treats downloadedBytes as the count within the
									// current range, so adding mCompletedSize gives overall
									// progress.
									long tmpCompletedSize = mCompletedSize + downloadedBytes;

									mCloudListener.onProgress(mId, tmpCompletedSize, totalBytes);
								}
							}));
							mCompletedSize += mChunkCompletedSize;
						}

						result = 0;
					} else {
						result = -4;
					}
				} else {
					mReturnMessage = "Target file does not exist.";
				}
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					} catch (Exception e) {
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			// Every code, including -4, is passed on with a null payload.
			mCloudListener.onReturn(mId, result, mReturnMessage, null);
			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads a file under 8 MiB in a single request, replacing any file already at the target
	 * path.
	 */
	private class UploadFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		private String mTargetFilePath;
		private String mSourceFilePath;

		private UploadFileTask(String targetFilePath, String sourceFilePath, int aId, CloudListener aCloudListener) {
			mTargetFilePath = targetFilePath;
			mSourceFilePath = sourceFilePath;
			mId = aId;
			mCloudListener = aCloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int result = -1;

			FileInputStream fis = null;

			try {
				File file = new File(mSourceFilePath);
				if (file.exists()) {
					// Needs the drive info to check the size limit. If it is unavailable, the task
					// fails with -1 and nothing is uploaded.
					CloudInfo tmpCloudInfo = getDriveInfo();
					if (tmpCloudInfo != null) {
						// Too large for the free space or the cap: -4 with an empty message.
						if (file.length() <= tmpCloudInfo.mMaxFileSize) {
							fis = new FileInputStream(file);

							FileMetadata entry = mApi.files().uploadBuilder(mTargetFilePath).withMode(WriteMode.OVERWRITE)
									.uploadAndFinish(new ProgressInputStream(file.length(), fis, new ProgressInputStream.Listener() {

										@Override
										public void progress(long uploadedBytes, long totalBytes) {
											mCloudListener.onProgress(mId, uploadedBytes, totalBytes);
										}
									}));

							// The uploaded file's metadata becomes the listener's payload.
							if (entry != null) {
								mCloudEntry = convertToCloudEntry(entry);
							}
							result = 0;
						} else {
							result = -4;
						}
					} else {
						mReturnMessage = "Fail to get drive info.";
					}
				} else {
					mReturnMessage = "File does not exist.";
				}
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					} catch (Exception e) {
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads a large file through an upload session in 8 MiB chunks, retrying within
	 * CHUNKED_UPLOAD_MAX_ATTEMPTS.
	 */
	private class chunkedUploadFile extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		private String mTargetFilePath;
		private String mSourceFilePath;

		private chunkedUploadFile(String targetFilePath, String sourceFilePath, int aId, CloudListener aCloudListener) {
			mTargetFilePath = targetFilePath;
			mSourceFilePath = sourceFilePath;
			mId = aId;
			mCloudListener = aCloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			File file = new File(mSourceFilePath);
			try {
				// Returns -4 when the file exceeds mMaxFileSize. If getDriveInfo returns null the
				// check is skipped and the upload goes ahead; an exception during the check gives
				// -1.
				CloudInfo tmpCloudInfo = getDriveInfo();
				if (tmpCloudInfo != null) {
					if (file.length() > tmpCloudInfo.mMaxFileSize) {
						return -4;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
				return -1;
			}
			long size = file.length();
			long uploaded = 0L;
			boolean sessionStarted = false;
			String sessionId = null;
			// Each attempt reopens the file and skips the bytes the server already has, so a retry
			// resumes rather than restarting.
			for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
				try (InputStream in = new FileInputStream(file)) {
					// if the last attempt was interrupted, skip ahead
					in.skip(uploaded);
					// start the upload session with the first chunk
					if (!sessionStarted) {
						// The session is started only once. Later attempts reuse sessionId and
						// append, so the first chunk is never sent twice.
						sessionId = mApi.files().uploadSessionStart().uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE).getSessionId();
						sessionStarted = true;
						uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
						mCloudListener.onProgress(mId, uploaded, size);
					}
					// The cursor offset has to equal the bytes the server holds; a mismatch comes
					// back as the incorrect-offset error handled below.
					UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);
					// upload the rest of the file
					while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
						mApi.files().uploadSessionAppendV2(cursor).uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE);
						uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
						mCloudListener.onProgress(mId, uploaded, size);
						cursor = new UploadSessionCursor(sessionId, uploaded);
					}
					long remaining = size - uploaded;
					// The commit replaces any existing file and stamps it with the local file's
					// modification time.
					CommitInfo commitInfo = CommitInfo.newBuilder(mTargetFilePath).withMode(WriteMode.OVERWRITE)
							.withClientModified(new Date(file.lastModified())).build();
					FileMetadata metadata = mApi.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(in, remaining);
					if (metadata != null) {
						mCloudEntry = convertToCloudEntry(metadata);
					}
					// Returning inside try-with-resources still closes the input stream.
					return 0;

				} catch (RetryException ex) {
					// wait as long as the server asks before retrying
					sleepQuietly(ex.getBackoffMillis());
					continue;
				} catch (NetworkIOException ex) {
					// Network failures retry at once from the last confirmed offset.
					continue;
				} catch (UploadSessionFinishErrorException ex) {
					// recover by re-attempting the finish at the correct offset
					if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
						uploaded = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
						continue;
					}
					return -1;
				} catch (DbxException ex) {
					// Any other SDK or IO failure ends the task with -1 and leaves mReturnMessage
					// empty.
					return -1;
				} catch (final IOException ex) {
					return -1;
				}
			}
			return -1;
		}

		/**
		 * An interrupt cuts the wait short and is swallowed, so the next attempt starts right
		 * away.
		 */
		private void sleepQuietly(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException ex) {
				// stop waiting when interrupted
				ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");
			mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
			super.onPostExecute(result);
		}
	}

	/**
	 * Deletes the entry's path. Any failure, including a missing path, becomes -1 with the
	 * exception message.
	 */
	private class DeleteFileTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mFile;

		private DeleteFileTask(CloudEntry file, int id, CloudListener cl) {
			mFile = file;
			mId = id;
			mCloudListener = cl;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int result = -1;

			try {
				mApi.files().delete(mFile.mPath);
				result = 0;
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");

			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	};

	/**
	 * Looks up one child folder by name. Not finding it is still 0, with a null payload.
	 */
	private class GetFolderTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		private String mParentFolderPath;
		private String mFolderName;

		private GetFolderTask(String parentFolderPath, String folderName, int aId, CloudListener aCloudListener) {
			mParentFolderPath = parentFolderPath;
			mFolderName = folderName;
			mId = aId;
			mCloudListener = aCloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			try {
				mCloudEntry = getFolder(mParentFolderPath, mFolderName);
				result = 0;
			} catch (DbxException e) {
				e.printStackTrace();
				mReturnMessage = "DbxException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");

			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			case -3:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	};

	/**
	 * Creates parentPath/folderName, but first walks the path to report -6 with the existing entry
	 * when every level is already there.
	 */
	private class CreateFolderTask extends AsyncTask<Void, Long, Integer> {
		private int mId;
		private CloudListener mCloudListener;
		private String mReturnMessage = "";
		private CloudEntry mCloudEntry = null;
		private String mParentFolderPath;
		private String mFolderName;

		private CreateFolderTask(String parentFolderPath, String folderName, int aId, CloudListener aCloudListener) {
			mParentFolderPath = parentFolderPath;
			mFolderName = folderName;
			mId = aId;
			mCloudListener = aCloudListener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;
			try {
				String path = mParentFolderPath + "/" + mFolderName;
				// The path starts with "/", so element 0 is empty and the walk starts at index 1.
				// For parent "/A" and name "B": ["", "A", "B"], checking "A" under the root "" and
				// then "B" under "/A".
				String[] pathFolders = path.split("/");

				// walk the path; if every level already exists, the folder is there already
				path = "";
				for (int i = 1; i < pathFolders.length; i++) {
					mCloudEntry = getFolder(path, pathFolders[i]);
					if (mCloudEntry != null) {
						path += "/" + pathFolders[i];

						if (i == pathFolders.length - 1) {
							// Every level exists. The existing folder is returned in mCloudEntry
							// and the server is not asked to create anything.
							return -6;
						}
					} else {
						mCloudEntry = null;
						// The walk stops at the first missing level, and the full path is then
						// passed to createFolder in one call.
						break;
					}
				}

				mCloudEntry = convertToCloudEntry(mApi.files().createFolder(mParentFolderPath + "/" + mFolderName));
				if (mCloudEntry != null) {
					// Forces the type to "folder" on the converted result.
					mCloudEntry.mType = "folder";
					result = 0;
				} else {
					mReturnMessage = "CloudEntry is null.";
				}
			} catch (CreateFolderErrorException e) {
				e.printStackTrace();
				mReturnMessage = "CreateFolderErrorException: " + e.getMessage();
			} catch (DbxException e) {
				e.printStackTrace();
				mReturnMessage = "DbxException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			log("[" + result + "][" + mReturnMessage + "]");

			switch (result) {
			case 0:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			// -6 carries the existing folder as its payload, unlike the -1 failure case.
			case -6:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			case -1:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			}

			super.onPostExecute(result);
		}
	};
}
