package com.zenvetia.fileexplorer;

import android.os.AsyncTask;

/**
 * A thumbnail task still running for a list row, kept so it can be cancelled when its view is
 * reused.
 */
public class FERecordTask {
	public int position;
	public AsyncTask<?, ?, ?> asyncTask;

	public FERecordTask(int position, AsyncTask<?, ?, ?> task) {
		this.position = position;
		this.asyncTask = task;
	}
}
