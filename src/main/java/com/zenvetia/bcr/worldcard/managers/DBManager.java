/*
 * Holds one static instance of each table class, created when DBManager is first loaded. Callers
 * reach the tables through these fields instead of creating their own instances.
 */
package com.zenvetia.bcr.worldcard.managers;

import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Mapping;
import com.zenvetia.bcr.worldcard.managers.database.Notify;

/**
 * The database table objects. Their members are static and share one connection.
 */
public class DBManager {
	public static Card mCard = new Card();
	public static Group mGroup = new Group();
	public static Batch mBatch = new Batch();
	public static Mapping mMapping = new Mapping();
	public static Notify mNotify = new Notify();
}
