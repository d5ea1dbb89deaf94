/*
 * Runs an ordered list of TipsWindow popups one after another. play sets dismiss listeners so that
 * dismissing a pending window marks it executed and shows the next one in the list. Dismissing the
 * last window instead sends an R.id.click_tips message to the handler, when one was given. play
 * then shows the first window not yet executed.
 */
package com.zenvetia.tipsmanager;

import android.os.Handler;
import android.os.Message;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class TipsManager {
	private ArrayList<TipsWindow> tipsWindowList = new ArrayList<TipsWindow>();
	private Handler mHandler;

	public TipsManager() {}

	public TipsManager(Handler handler) {
		mHandler = handler;
	}

	public void add(TipsWindow tw) {
		tipsWindowList.add(tw);
	}

	public void remove(TipsWindow tw) {
		tipsWindowList.remove(tw);
	}

	public void remove(int index) {
		tipsWindowList.remove(index);
	}

	public void removeAll() {
		tipsWindowList.clear();
	}

	public void insert(TipsWindow tw, int index) {
		tipsWindowList.add(index, tw);
	}

	/**
	 * Returns the live list, so changes made through it affect the next play.
	 */
	public ArrayList<TipsWindow> getTipsWindowList() {
		return tipsWindowList;
	}

	public void play() {
		TipsWindow needShowTips = null;
		for (int i = 0; i < tipsWindowList.size(); i++) {
			final int index = i;
			final int tmp = i + 1;
			// Chain each pending tip to show the next one when dismissed;
			// the last one notifies the handler instead.
			if (i + 1 < tipsWindowList.size()) {
				if (!tipsWindowList.get(i).getAlreadyExecuted()) {
					tipsWindowList.get(i).setOnDismissListener(
							new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									tipsWindowList.get(index).setAlreadyExecuted(true);
									// index and tmp are looked up when the dismiss happens, so
									// list changes after play shift which windows are marked and
									// shown.
									tipsWindowList.get(tmp).show();
								}
							});
				}
			} else if (!tipsWindowList.get(i).getAlreadyExecuted()) {
				tipsWindowList.get(i).setOnDismissListener(
						new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								Message msg = new Message();
								msg.what = R.id.click_tips;
								if (mHandler != null) {
									mHandler.sendMessage(msg);
								}
								tipsWindowList.get(index).setAlreadyExecuted(true);
								
							}
						});
			}
		}

		// Picks the first window whose flag is still false; if every window has run, nothing is
		// shown.
		for (int i = 0; i < tipsWindowList.size(); i++) {
			if (needShowTips == null
					&& !tipsWindowList.get(i).getAlreadyExecuted()) {
				needShowTips = tipsWindowList.get(i);
			}

		}
		if (needShowTips != null) {
			needShowTips.show();
		}
	}

}
