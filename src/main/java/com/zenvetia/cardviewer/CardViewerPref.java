package com.zenvetia.cardviewer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "CARDVIEWER" extra: the cards the viewer pages through, handed back when it closes.
 */
public class CardViewerPref implements Serializable {
    public ArrayList<CardCount> mPath;

    public CardViewerPref(ArrayList<CardCount> path) {
        mPath = path;
    }
}
