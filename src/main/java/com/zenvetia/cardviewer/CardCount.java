package com.zenvetia.cardviewer;

import java.io.Serializable;

/**
 * Image files of one card in the viewer. mWhichShow: 0 the virtual image made from the card's
 * fields, 1 the front (mPositiveCard), 2 the back (mNegativeCard).
 */
public class CardCount implements Serializable {
    public String mVirtualCard;
    public String mPositiveCard;
    public String mNegativeCard;
    public int mWhichShow;

    public CardCount(String virtualPath, String frontPath, String backPath, int whichShow) {
        mVirtualCard = virtualPath;
        mPositiveCard = frontPath;
        mNegativeCard = backPath;
        mWhichShow = whichShow;
    }
}
