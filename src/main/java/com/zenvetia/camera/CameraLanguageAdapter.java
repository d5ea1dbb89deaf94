/*
 * Shows a list of string resource ids in a list view: each row is a TextView in white on the
 * camera background, built once and then reused through convertView.
 */
package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;

import java.util.ArrayList;

/**
 * The recognition languages in the camera's language list, one name a row.
 */
public class CameraLanguageAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<Integer> mLanguage;

	public CameraLanguageAdapter(Context context, ArrayList<Integer> languageResIDs) {
		mContext = context;
		mLanguage = languageResIDs;
	}

	@Override
	public int getCount() {
		return mLanguage.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is the resource id itself, not its text.
		return mLanguage.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row gets its fixed look once; on reuse only the text is set again.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(mContext);
			textView.setMinHeight((int) mContext.getResources().getDimension(R.dimen.camera_lang_item_minHeight));
			textView.setGravity(Gravity.CENTER_VERTICAL);
			// The padding is in raw pixels, so its size on screen changes with the screen density.
			textView.setPadding(24, 0, 24, 0);
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundColor(mContext.getResources().getColor(R.color.camera_background));
		}
		// setText(int) looks the id up as a string resource, so the list must hold string resource
		// ids or the lookup throws.
		textView.setText(mLanguage.get(position));
		return textView;
	}
}
