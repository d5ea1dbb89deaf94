package com.zenvetia.cloudstorage;

/**
 * Result of a cloud call. onReturn runs on the main thread (from a task's onPostExecute), except
 * for logout, which calls it at once. onProgress runs on the worker thread.
 * Return codes: 0 success, -1 failure, -2 cancelled or not authorised, -4 not enough space,
 * -5 source missing, -6 folder already exists, -7 list failure.
 */
public interface CloudListener {

	void onReturn(int id, int returnCode, String message, Object result);

	void onProgress(int id, long current, long total);
}
