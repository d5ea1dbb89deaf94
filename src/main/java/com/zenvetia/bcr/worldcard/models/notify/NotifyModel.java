package com.zenvetia.bcr.worldcard.models.notify;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

/**
 * One reminder (a Notify row) and the card it is about.
 */
public class NotifyModel {
	public String mNotifyID;
	public String mNotifyCardID;
	public String mNotifyValue;
	public String mCreateDate;
	public int mNotifyType;
	public CardModel mCardModel;
}
