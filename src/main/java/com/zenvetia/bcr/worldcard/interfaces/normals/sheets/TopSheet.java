/*
 * Shows a grid of icon-and-label items in a focusable popup dropped below an anchor. The
 * constructor builds the grid, its adapter and the click handling once. show, dismiss and
 * isShowing only operate that same popup.
 */
package com.zenvetia.bcr.worldcard.interfaces.normals.sheets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Sheet of action icons with their names, in a grid of the given number of columns, dropping
 * down from an anchor view (the toolbar). Tapping an item closes the sheet and passes the item's
 * position to the listener.
 */
public class TopSheet {

    /**
     * Built once in the constructor; show may be called again after dismiss.
     */
    private final PopupWindow mPopupWindow;

    /**
     * The icon and name arrays are paired by index. The count comes from iconResIDs, so nameResIDs
     * must be at least as long.
     */
    public TopSheet(final Activity activity, LayoutInflater inflater, final int[] iconResIDs, final int[] nameResIDs,
                    int columns, final AdapterView.OnItemClickListener listener) {
        // 8 dp in pixels, used for both the grid padding and the padding of each item.
        final int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        GridView gridView = new GridView(activity);
        gridView.setNumColumns(columns);
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return iconResIDs.length;
            }

            @Override
            public Object getItem(int position) {
                // Returns the name's string resource id, boxed as an Integer.
                return nameResIDs[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Builds a new item view on each call; convertView is not reused.
                LinearLayout item = new LinearLayout(activity);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER);
                item.setPadding(padding, padding, padding, padding);
                ImageView icon = new ImageView(activity);
                icon.setImageResource(iconResIDs[position]);
                item.addView(icon);
                TextView name = new TextView(activity);
                name.setText(nameResIDs[position]);
                name.setTextColor(Color.DKGRAY);
                name.setGravity(Gravity.CENTER);
                item.addView(name);
                return item;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is closed before the listener runs, so anything the listener opens
                // does not appear under a showing sheet.
                dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });

        // Full width and content height. The last argument makes the popup focusable, so it takes
        // key input while shown.
        mPopupWindow = new PopupWindow(gridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // With a background set and outside touches enabled, a tap outside the sheet closes it.
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Shows the sheet below the anchor, moved down by yOffset pixels.
     */
    public void show(View anchor, int yOffset) {
        // An x offset of 0 keeps the sheet's left edge at the anchor's left edge.
        mPopupWindow.showAsDropDown(anchor, 0, yOffset);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }
}
