/*
 * Wraps an upload source so that each successful read reports the running byte count to the
 * listener, on the reading thread.
 */
package com.zenvetia.cloudstorage.dropbox;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it and reports the running count against the given total.
 */
public class ProgressInputStream extends FilterInputStream {

	public interface Listener {
		void progress(long uploadedBytes, long totalBytes);
	}

	private final long mTotalBytes;
	private final Listener mListener;
	private long mReadBytes = 0;

	public ProgressInputStream(long totalBytes, InputStream in, Listener listener) {
		super(in);
		mTotalBytes = totalBytes;
		mListener = listener;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// The value -1 marks the end of the stream and is not counted.
		if (b != -1) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// FilterInputStream's read(byte[]) calls this method, so both array reads are counted
		// here.
		int n = super.read(b, off, len);
		// Zero or -1 reads leave the count unchanged.
		if (n > 0) {
			count(n);
		}
		return n;
	}

	private void count(long n) {
		mReadBytes += n;
		mListener.progress(mReadBytes, mTotalBytes);
	}
}
