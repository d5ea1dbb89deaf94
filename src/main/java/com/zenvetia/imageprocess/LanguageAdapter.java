/*
 * Shows each entry of the list as a name row. Every entry is a string resource ID, not text. The
 * adapter only reads the list it was given, so the caller decides the order.
 */
package com.zenvetia.imageprocess;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The recognition languages in the editor's language list, one name a row.
 */
public class LanguageAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<Integer> mLanguage;

	public LanguageAdapter(Context context, ArrayList<Integer> languageResIDs) {
		mContext = context;
		mLanguage = languageResIDs;
	}

	@Override
	public int getCount() {
		return mLanguage.size();
	}

	@Override
	public Object getItem(int position) {
		return mLanguage.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the ID, since entries carry no IDs of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		// Styling runs only when a new view is made; a recycled row keeps its style and only gets
		// new text.
		if (textView == null) {
			textView = new TextView(mContext);
			textView.setMinHeight((int) mContext.getResources().getDimension(R.dimen.imageprocess_language_listview_size_5dp));
			// The padding is in raw pixels, not dp.
			textView.setPadding(24, 0, 24, 0);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.WHITE);
			textView.setBackgroundColor(mContext.getResources().getColor(R.color.new_background_language));
		}
		// The Integer unboxes to int, so setText(int) looks the value up as a string resource.
		textView.setText(mLanguage.get(position));
		return textView;
	}
}
