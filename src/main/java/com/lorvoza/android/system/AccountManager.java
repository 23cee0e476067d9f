package com.lorvoza.android.system;

import android.content.Context;
import android.database.Cursor;

/** The remembered trade accounts, over DBHelper's account table; one row per fund account. */
public class AccountManager {
	public DBHelper db;

	public AccountManager(Context ctx) {
		db = new DBHelper(ctx).open();
	}

	/** Remembers an account, replacing the row of the same fund account. */
	public void addAccount(String name, String account, String ctrName, String ctrCode, String accType, String fundId) {
		db.delAccRecordByFundId(fundId);
		db.createAccRecord(text(account), text(name), text(ctrName), text(ctrCode), text(accType), text(fundId));
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	/** Columns _id, account, name, ctrname, ctrcode, acctype, fundid; on the first row. */
	public Cursor fetchAllAccRecords() {
		return db.fetchAllAccRecords();
	}

	public void removeAccount(String fundId) {
		db.delAccRecordByFundId(fundId);
	}
}
