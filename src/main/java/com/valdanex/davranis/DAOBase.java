package com.valdanex.davranis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Base of the DAO classes: opens and closes the journey database through DatabaseHandler.
 * The database file lives in the app's "drivedDir" folder under the name that the online backup
 * restores (StartupGuide.downloadOnlineUserDb, Utility.decryptDatabase).
 */
public abstract class DAOBase {
	// Above 23, the last version that DatabaseHandler.onUpgrade handles
	protected final static int VERSION = 24;
	public final static String NAME = "decryptedDB";

	protected SQLiteDatabase mDb = null;
	protected DatabaseHandler mHandler = null;

	public DAOBase(Context pContext) {
		mHandler = new DatabaseHandler(pContext, getDatabaseFile(pContext).getAbsolutePath(), null, VERSION);
	}

	public static File getDatabaseFile(Context pContext) {
		return new File(pContext.getDir("drivedDir", Context.MODE_PRIVATE), NAME);
	}

	public SQLiteDatabase open() {
		mDb = mHandler.getWritableDatabase();
		return mDb;
	}

	public void close() {
		mDb.close();
	}
}
