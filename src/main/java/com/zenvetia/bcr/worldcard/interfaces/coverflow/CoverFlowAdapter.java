/*
 * Feeds a cover-flow gallery with one entry per card. Each entry shows the card's stored image
 * scaled to a fixed cover size, or a generated card image when none loads. The cover size is fixed
 * once from the screen width in the constructor. putItem rebuilds the entries from a card list and
 * picks an index letter for each card from the sort-field and index-language preferences. getView
 * draws an entry by card ID and queries the database only when the image file is missing or fails
 * to load.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CoverFlowAdapter extends BaseAdapter {
    private Context mContext;
    private List<Item> mItems = new ArrayList<>();
    /**
     * Cover pixel sizes, computed once and passed to the bitmap loader in getView.
     */
    private int mCoverWidth;
    private int mCoverHeight;

    public static class Item {
        public int mViewType;
    }

    public static final int TYPE_ENTRY = 0;

    /**
     * Holds the texts and index letter for one card; getView uses only the ID and the primary
     * text.
     */
    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        public String mLetter;
        public boolean mIsUnverified;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText, String letter, boolean isUnverified) {
            mViewType = TYPE_ENTRY;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mLetter = letter;
            mIsUnverified = isUnverified;
        }
    }

    public CoverFlowAdapter(Context context) {
        mContext = context;
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The width is the screen width times 0.34375, made even, and the height keeps a 7:11
        // ratio. For a 1080-pixel-wide screen, 1080 × 0.34375 = 371.25 truncates to 371, which is
        // odd, so 370; the height is 370 × 7 / 11 = 235.45, truncated to 235.
        mCoverWidth = (int) (point.x * (0.5f - 0.15625f));
        if (mCoverWidth % 2 == 1) {
            mCoverWidth--;
        }
        mCoverHeight = (int) (mCoverWidth * 7.0f / 11.0f);
    }

    /**
     * Same as getItem but typed; getItemCount mirrors getCount.
     */
    public com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowAdapter.Item getItemCard(int pos) {
        return mItems.get(pos);
    }

    public int getItemCount() {
        return mItems.size();
    }

    /**
     * A null or empty list clears the entries. Otherwise the new entries are built in a local list
     * while the card list's lock is held and are swapped in only at the end.
     */
    public void putItem(LinkedList<CardModel> cardModels) {
        if (cardModels != null && cardModels.size() > 0) {
            synchronized (cardModels) {
                // Sort fields 0 and 1 get an index letter per card and 2 to 5 leave it empty. Any
                // other value yields no entries, so the adapter ends up empty.
                int sortField = AppPreferenceManager.getSortField(mContext);
                int indexLangID = CardModelManager.getSortLangFromIndexMode(mContext);
                List<EntryItem> items = new ArrayList<>();
                String letter = "";
                switch (sortField) {
                    case 0:
                    case 1: {
                        for (CardModel cardModel : cardModels) {
                            // A missing letter becomes "#" and is also written back into the card
                            // model.
                            if (cardModel.mLetter != null && !cardModel.mLetter.isEmpty()) {
                                switch (indexLangID) {
                                    // For index language 2, a leading hiragana character is looked
                                    // up with JPFindVoice using the app's data directory, and the
                                    // first character of its reading is mapped through
                                    // getHiraganaIndex. If the lookup fails or the reading is
                                    // empty, the uppercased letter is used.
                                    case 2: {
                                        char temp = cardModel.mLetter.charAt(0);
                                        if (temp >= 0x3041 && temp <= 0x3093) {  // Hiragana range
                                            char out_cRead[] = new char[1025];
                                            int jpResult = JNISDK_PHONETIC.JPFindVoice(new char[]{cardModel.mLetter.charAt(0)}, out_cRead,
                                                    (mContext.getApplicationInfo().dataDir + File.separator).getBytes(), (byte) 0);
                                            if (jpResult == 1) {
                                                // The unwritten part of the 1025-char buffer holds
                                                // NUL characters, which trim removes because it
                                                // strips every char at or below U+0020.
                                                String phoneticResult = String.valueOf(out_cRead).trim();
                                                if (phoneticResult != null && !phoneticResult.isEmpty()) {
                                                    letter = "" + CardModelManager.getHiraganaIndex(phoneticResult.charAt(0));
                                                } else {
                                                    letter = cardModel.mLetter.toUpperCase();
                                                }
                                            } else {
                                                letter = cardModel.mLetter.toUpperCase();
                                            }
                                        } else {
                                            letter = cardModel.mLetter.toUpperCase();
                                        }
                                        break;
                                    }
                                    case 5: {
                                        char temp = cardModel.mLetter.charAt(0);
                                        // For index language 5, a first character other than '#'
                                        // whose code is at most that of '0' is replaced by its
                                        // decimal code: '!' becomes "33" and '0' becomes "48".
                                        if (temp != '#' && temp <= '0') {
                                            letter = String.valueOf((int) temp);
                                        } else {
                                            letter = cardModel.mLetter.toUpperCase();
                                        }
                                        break;
                                    }
                                    default: {
                                        letter = cardModel.mLetter.toUpperCase();
                                        break;
                                    }
                                }
                            } else {
                                letter = "#";
                                cardModel.mLetter = "#";
                            }
                            items.add(new EntryItem(cardModel.mID,
                                    cardModel.mDisplayName, cardModel.mDisplayCompany,
                                    cardModel.mDisplayJobTitle, letter, false));
                        }
                    }
                    break;
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        for (CardModel cardModel : cardModels) {
                            // letter is still "" here, so these entries carry no index letter.
                            items.add(new EntryItem(cardModel.mID,
                                    cardModel.mDisplayName, cardModel.mDisplayCompany,
                                    cardModel.mDisplayJobTitle, letter, false));
                        }
                    }
                    break;
                }
                mItems.clear();
                for (EntryItem item : items) {
                    mItems.add(item);
                }
            }
        } else {
            mItems.clear();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        Bitmap bitmapResult = null;
        // Recycled views keep their ViewHolder in the tag; a new view is inflated with its label
        // hidden.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_coverflow, null);

            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.label);
            holder.text.setVisibility(View.GONE);
            // The image view's id comes from the com.zenvetia.mapmanager R class, not from this
            // app's R.
            holder.image = (ImageView) view.findViewById(com.zenvetia.mapmanager.R.id.image);
            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        String fullCardPath;
        // A position past the current entries returns the view unchanged, still showing whatever
        // it held before.
        if (position < mItems.size()) { // The position may be out of range.
            EntryItem entryItem = (EntryItem) mItems.get(position);
            if (entryItem != null) {
                String uuid = entryItem.mCardID;

                fullCardPath = ImageManager.getCardImagePath(uuid, true);
                if (FileUtil.isFileExists(fullCardPath)) {
                    bitmapResult = BitmapUtil.loadClearBitmapForCoverFlow(fullCardPath, mCoverWidth, mCoverHeight);
                }
                // A null result from the loader, even for an existing file, also leads to the
                // generated image.
                if (bitmapResult == null) {
                    // The full card is read from the database only on this fallback path, to draw
                    // the generated card image.
                    CardModel cardModel = DBManager.mCard.queryCompletedCard(mContext, uuid);
                    holder.image.setImageBitmap(ImageManager.createFakeCardImage(mContext, ((Activity) mContext).getLayoutInflater(), cardModel, true));
                } else {
                    holder.image.setImageBitmap(bitmapResult);
                }
                // The text is set even though the label was hidden at inflation.
                holder.text.setText(entryItem.mPrimaryText);
            }
        }
        return view;
    }

    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }
}
