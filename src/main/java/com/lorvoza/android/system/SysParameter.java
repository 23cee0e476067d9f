package com.lorvoza.android.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvoza.android.config.SysConfig;

/**
 * The numbered setting records and the stored system data, over DBHelper. A record that was never
 * saved reads as its default, never as null.
 */
public class SysParameter {
	public DBHelper db;

	public SysParameter(Context ctx) {
		db = new DBHelper(ctx).open();
	}

	public static String getDefault(int n) {
		switch (n) {
		case 1:
			return SysConfig.getServerAdd();
		case 2:
			return SysConfig.getServerPort();
		case 8:
			return "Z";
		case 11:
			return "1";
		case 12:
			return "10";
		case 17:
			return "0";
		case 21:
			return "&needDJ=false";
		case 22:
		case 26:
			return "0";
		default:
			return "";
		}
	}

	public synchronized String getRecord(int n) {
		String v = db.fetchSettingRecordByFieldId(n);
		return v == null ? getDefault(n) : v;
	}

	public synchronized void saveRecord(int n, String v) {
		if (v == null)
			v = "";
		if (!db.updateSettingRecord(n, v))
			db.createSettingRecord(n, v);
	}

	/** The stored menu record set (system data 1), or null before the first fetch. */
	public synchronized byte[] getMenus() {
		return db.fetchSystemRecordByFieldId(1);
	}

	/** The stored configuration record set (system data 3: ranking markets, classes and sorts). */
	public synchronized byte[] getConfigs() {
		return db.fetchSystemRecordByFieldId(3);
	}

	/** The token seed of an account: columns account, seed, factor, on the first row; null when none. */
	public synchronized Cursor getAccSeedFactor(String account) {
		return db.fetchDynCodRecordByFieldId(account);
	}

	/** All stored token seeds: columns _id, account, accountlist, seed, factor. */
	public synchronized Cursor getAllDynCodRecords() {
		return db.fetchAllDynCodRecords();
	}

	/** Stores a new token seed of account for the ids in accountList, with counter 1. */
	public synchronized boolean saveAccountSeed(String account, String accountList, byte[] seed) {
		return db.updateAccountSeed(accountList, seed) || db.createAccDynCodRecord(account, accountList, seed, 1);
	}

	/** Sets the token counter of the seed row of account (the account column). */
	public synchronized void saveDynCodFactor(String account, int factor) {
		ContentValues v = new ContentValues();
		v.put(DBHelper.KEY_FACTOR, factor);
		db.mDb.update(DBHelper.DATABASE_TBL_DYN_COD, v, DBHelper.KEY_ACCOUNT + " = ?", new String[] { account });
	}

	public synchronized void delDynCodRecordByFieldId(String account) {
		db.delDynCodRecordByFieldId(account);
	}

	/** Stores system data 1 (sys.menu), 2 (other sets) or 3 (sys.conf). */
	public synchronized void saveSystemData(int id, byte[] data) {
		if (!db.updateSystemRecord(id, data))
			db.createSystemRecord(id, data);
	}
}
