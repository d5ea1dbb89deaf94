package com.zenvetia.mapmanager;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Hashtable;

/**
 * Info window of a marker: its title, its snippet and the contact's round avatar. The avatar path
 * is looked up by the map's marker id; without one the avatar is hidden.
 */
public class ContactInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private Activity mActivity;
	private int mInfoWindowDrawableID;
	private Hashtable<String, String> mMarkerAvatarPathTable;

	public ContactInfoWindowAdapter(Activity activity, int infoWindowDrawableID, Hashtable<String, String> markerAvatarPathTable) {
		mActivity = activity;
		mInfoWindowDrawableID = infoWindowDrawableID;
		mMarkerAvatarPathTable = markerAvatarPathTable;
	}

	/**
	 * With no background drawable set (0), null keeps the map's default window frame around
	 * getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		if (mInfoWindowDrawableID <= 0) {
			return null;
		}
		View view = getInfoContents(marker);
		view.setBackgroundResource(mInfoWindowDrawableID);
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.map_info_window, null);
		((TextView) view.findViewById(R.id.textView_MarkerTitle)).setText(marker.getTitle());

		TextView snippet = (TextView) view.findViewById(R.id.textView_MarkerSnippet);
		snippet.setText(marker.getSnippet());
		snippet.setVisibility(MapUtil.checkStringValid(marker.getSnippet()) ? View.VISIBLE : View.GONE);

		ImageView avatar = (ImageView) view.findViewById(R.id.imageView_MarkerAvatar);
		String path = mMarkerAvatarPathTable.get(marker.getId());
		Drawable drawable = null;
		if (MapUtil.checkStringValid(path)) {
			int size = mActivity.getResources().getDimensionPixelSize(R.dimen.map_info_window_avatar_size);
			drawable = MapUtil.loadCroppedDrawable(path, size, size, mActivity.getResources());
		}
		if (drawable != null) {
			avatar.setImageDrawable(drawable);
		} else {
			avatar.setVisibility(View.GONE);
		}
		return view;
	}
}
