package com.zenvetia.cloudstorage;

/**
 * The account name and space of a cloud storage, in bytes.
 */
public class CloudInfo {

	public int mServiceProvider;
	public String mDisplayName;
	public long mTotalSpace;
	public long mUsedSpace;
	/** The largest file that can be uploaded now. */
	public long mMaxFileSize;

	public CloudInfo() {
	}
}
