package com.zenvetia.cloudstorage;

import java.io.Serializable;

/**
 * A file or folder in cloud storage. Dropbox entries carry mPath, Google Drive entries mId.
 * Times are UTC strings in the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
 */
public class CloudEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public int mServiceProvider;
	/** "folder", or the MIME type of a file. */
	public String mType;
	public String mPath;
	public String mName;
	public String mId;
	public long mFileSize;
	public String mDownloadUrl;
	public String mCreatedTime;
	public String mModifiedTime;
	public String mHashCode;
	public String mThumbnailLink;
	public String mDescription;
	public String mAlternateLink;

	public CloudEntry() {
	}
}
