package com.zenvetia.cloudstorage.dropbox;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it and reports the running count against the given total.
 * Closing it does not close the wrapped stream, which the caller keeps writing to.
 */
public class ProgressOutputStream extends FilterOutputStream {

	public interface Listener {
		void progress(long downloadedBytes, long totalBytes);
	}

	private final long mTotalBytes;
	private final Listener mListener;
	private long mWrittenBytes = 0;

	public ProgressOutputStream(long totalBytes, OutputStream out, Listener listener) {
		super(out);
		mTotalBytes = totalBytes;
		mListener = listener;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		count(1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count(len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	private void count(long n) {
		mWrittenBytes += n;
		mListener.progress(mWrittenBytes, mTotalBytes);
	}
}
