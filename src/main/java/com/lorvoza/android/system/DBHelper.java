package com.lorvoza.android.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wrapper around the SQLite database "lorvoza". It holds four tables: settings (text values),
 * system data (blob values), dynamic-code records and accounts. open() must be called before any
 * other method, because mDb and mDbHelper stay null until then.
 */
public class DBHelper {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_FIELDID = "fieldid";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_NAME = "name";
    public static final String KEY_CTR_NAME = "ctrname";
    public static final String KEY_CTR_CODE = "ctrcode";
    public static final String KEY_ACC_TYPE = "acctype";
    public static final String KEY_FUND_ID = "fundid";
    public static final String KEY_ACCOUNT_LIST = "accountlist";
    public static final String KEY_SEED = "seed";
    public static final String KEY_FACTOR = "factor";

    public static final String TAG = "DbAdapter";	//for Debug
    public static final String DATABASE_NAME = "lorvoza";
    public static final String DATABASE_TBL_SYS = "guosensys";
    public static final String DATABASE_TBL_SETTING = "guosensetting";
    public static final String DATABASE_TBL_DYN_COD = "guosendyncod";
    public static final String DATABASE_TBL_ACC = "guosenaccount";
    /**
     * Raising this value makes onUpgrade drop and recreate every table, so all stored settings,
     * system data, accounts and seeds are lost.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * Database creation sql statement
     */
    public static final String DATABASE_CREATE_SETTING =
       "create table guosensetting (_id integer primary key autoincrement, "
     + "fieldid integer not null, value text not null);";
    
    public static final String DATABASE_CREATE_SYS =
        "create table guosensys (_id integer primary key autoincrement, "
      + "fieldid integer not null, value blob not null);";
    
    public static final String DATABASE_CREATE_DYN_COD =
        "create table guosendyncod (_id integer primary key autoincrement, "
      + "account text not null, accountlist text not null, seed blob not null, factor integer not null);";
    
    public static final String DATABASE_CREATE_ACC =
        "create table guosenaccount (_id integer primary key autoincrement, "
     + "account text not null, name text not null, ctrname text not null, "
     + "ctrcode text not null, acctype text not null, fundid text not null);";
    
    public DatabaseHelper mDbHelper;
    public SQLiteDatabase mDb;

    public Context mCtx;
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DBHelper(Context ctx) {
        mCtx = ctx;
    }
    
    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DBHelper open() throws SQLException {
        // getWritableDatabase runs onCreate on first use and onUpgrade when the stored version is
        // lower than DATABASE_VERSION. Either path can throw.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Calling this before open() throws, because mDbHelper is still null.
        mDbHelper.close();
    }
    
    //---insert a setting into the database---
    public long createSettingRecord(int nFieldId, String sValue)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FIELDID, nFieldId);
        initialValues.put(KEY_VALUE, sValue);
        // Returns the new row id, or -1 when the insert fails. A null sValue causes that by
        // breaking the not-null value column.
        return mDb.insert(DATABASE_TBL_SETTING, null, initialValues);
    }
    
    //---insert a system data into the database---
    public long createSystemRecord(int nFieldId, byte[] arrBytes)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FIELDID, nFieldId);
        initialValues.put(KEY_VALUE, arrBytes);
        return mDb.insert(DATABASE_TBL_SYS, null, initialValues);
    }
    
    //---insert an account record into the database---
    public boolean createAccRecord(String sAccount, String sName, String sCtrName, String sCtrCode, String sAccType, String sFundId)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT, sAccount);
        initialValues.put(KEY_NAME, sName);
        initialValues.put(KEY_CTR_NAME, sCtrName);
        initialValues.put(KEY_CTR_CODE, sCtrCode);
        initialValues.put(KEY_ACC_TYPE, sAccType);
        initialValues.put(KEY_FUND_ID, sFundId);

        // All six columns are not null, so any null argument makes this return false.
        return (mDb.insert(DATABASE_TBL_ACC, null, initialValues) > 0);
    }
    
    //---insert an account related dynamic code record into the database---
    public boolean createAccDynCodRecord(String sAccount, String sAccountList, byte[] arrSeed, int nFactor)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACCOUNT, sAccount);
        initialValues.put(KEY_ACCOUNT_LIST, sAccountList);
        initialValues.put(KEY_SEED, arrSeed);
        initialValues.put(KEY_FACTOR, nFactor);
        
        // Seed and account texts are not null here either. Several rows may share an account list,
        // because nothing here enforces uniqueness.
        return (mDb.insert(DATABASE_TBL_DYN_COD, null, initialValues) > 0);
    }
    
    //---deletes all account records---
    public boolean delAccRecords() 
    {
        return (mDb.delete(DATABASE_TBL_ACC, null, null) > 0);
    }
    
    //---deletes account record by fund id---
    public boolean delAccRecordByFundId(String sFundId) 
    {
        return (mDb.delete(DATABASE_TBL_ACC, KEY_FUND_ID + " = ?", new String[] {String.valueOf(sFundId)}) > 0);
    }
    
    //---deletes all dynamic code records---
    public boolean delDynCodRecords()
    {
    	return (mDb.delete(DATABASE_TBL_DYN_COD, null, null) > 0);
    }
    
    //---deletes dynamic code records whose account list contains the given id---
    public boolean delDynCodRecordByFieldId(String sFundId)
    {
    	// Substring match: a row matches when its account list contains sFundId anywhere, so one
    	// call can delete several rows.
    	return (mDb.delete(DATABASE_TBL_DYN_COD, KEY_ACCOUNT_LIST + " like ?", new String[] {"%" + sFundId + "%"}) > 0);
    }
    
    //---deletes a setting particular record---
    public boolean deleteSettingRecordByVal(String sFieldVal)
    {
    	return (mDb.delete(DATABASE_TBL_SETTING, KEY_VALUE + "=?", new String[] {String.valueOf(sFieldVal)}) > 0);
    }
    
    //---deletes a particular system record---
    public boolean deleteSystemRecord(long rowId) {
        return (mDb.delete(DATABASE_TBL_SYS, KEY_ROWID + "=" + rowId, null) > 0);
    }
    
	//---retrieves all the account records---
	public Cursor fetchAllAccRecords() throws SQLException
	{
	    // Distinct query, moved to the first row. On an empty table that move fails, so check
	    // getCount() before reading. The caller owns the cursor and must close it.
	    Cursor mCursor = mDb.query(true, DATABASE_TBL_ACC, new String[] {KEY_ROWID, KEY_ACCOUNT, 
	            KEY_NAME, KEY_CTR_NAME, KEY_CTR_CODE, KEY_ACC_TYPE, KEY_FUND_ID},
	            null,
	            null, null, null, null, null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}
	
	//---retrieves account records by fund id---
	public Cursor fetchAccRecordByFundId(String sFundId) throws SQLException
	{
	    Cursor mCursor = mDb.query(true, DATABASE_TBL_ACC, new String[] {KEY_ROWID, KEY_ACCOUNT, 
	            KEY_NAME, KEY_CTR_NAME, KEY_CTR_CODE, KEY_ACC_TYPE, KEY_FUND_ID},
	            KEY_FUND_ID + " = ?",
	            new String[] {String.valueOf(sFundId)}, null, null, null, null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}
	
	//---retrieves all the dynamic code records---
	public Cursor fetchAllDynCodRecords() throws SQLException
	{
	    Cursor mCursor = mDb.query(true, DATABASE_TBL_DYN_COD, new String[] {KEY_ROWID, KEY_ACCOUNT, 
	    		KEY_ACCOUNT_LIST, KEY_SEED, KEY_FACTOR},
	            null,
	            null, null, null, null, null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}
	
	//---retrieves dynamic code records whose account list contains the given id---
	public Cursor fetchDynCodRecordByFieldId(String sFundId)
	{
        // Unlike the other fetch methods, this returns null rather than an empty cursor when
        // nothing matches. Columns are account, seed and factor at indexes 0, 1 and 2, with no
        // _id. It uses the same substring match as delDynCodRecordByFieldId.
        Cursor mCursor = mDb.query(true, DATABASE_TBL_DYN_COD, new String[] {KEY_ACCOUNT, KEY_SEED, KEY_FACTOR},
        		KEY_ACCOUNT_LIST + " like ?",
        		new String[] {"%" + sFundId + "%"}, null, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
        	mCursor.moveToFirst();
        	return mCursor;
        }
        if (mCursor != null) mCursor.close();
        return null;
	}
	
    //---retrieves all the settings---
    public Cursor fetchAllSettingRecords()
    {
        // This cursor is not moved and starts before the first row. The caller must move it and
        // close it.
        return mDb.query(DATABASE_TBL_SETTING, new String[] {KEY_ROWID, KEY_FIELDID, KEY_VALUE},
        				null,
        				null, null, null, null);
    }
	
    //---retrieves all the system data---
    public Cursor fetchAllSystemRecords()
    {
        return mDb.query(DATABASE_TBL_SYS, new String[] {KEY_ROWID, KEY_FIELDID, KEY_VALUE},
        				null,
        				null, null, null, null);
    }
    
    public Cursor fetchAllSystemRecordsId()
    {
    	return mDb.query(DATABASE_TBL_SYS, new String[] {KEY_FIELDID},
    					 null,
    					 null, null, null, null);
    }
    
    //---retrieves a particular setting---
    public Cursor fetchSettingRecord(long rowId) throws SQLException 
    {
        Cursor mCursor = mDb.query(true, DATABASE_TBL_SETTING, new String[] {KEY_ROWID, KEY_FIELDID, KEY_VALUE},
        						    KEY_ROWID + "=" + rowId,
        							null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //---retrieves a particular setting by field id---
    public String fetchSettingRecordByFieldId(int nFieldId) throws SQLException 
    {
        // Returns the value of the first matching row only, or null when no row has this field id.
        Cursor mCursor = mDb.query(true, DATABASE_TBL_SETTING, new String[] {KEY_ROWID, KEY_FIELDID, KEY_VALUE},
        							KEY_FIELDID + "=" + nFieldId,
        							null, null, null, null, null);
        try {
            if (mCursor != null && mCursor.getCount() > 0) {
            	mCursor.moveToFirst();
            	return mCursor.getString(2);
            }
            return null;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }
    
    //---retrieves a particular system data---
    public Cursor fetchSystemRecord(long rowId) throws SQLException 
    {
        Cursor mCursor =
                mDb.query(true, DATABASE_TBL_SYS, new String[] {KEY_ROWID, KEY_FIELDID, KEY_VALUE},
                        KEY_ROWID + "=" + rowId,
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //---retrieves a particular system data by field id---
    public byte[] fetchSystemRecordByFieldId(int nFieldId) throws SQLException 
    {
        // Returns the blob of the first matching row, or null when none match.
        Cursor mCursor =
                mDb.query(true, DATABASE_TBL_SYS, new String[] {KEY_ROWID, KEY_FIELDID, KEY_VALUE},
                        KEY_FIELDID + "=" + nFieldId,
                        null, null, null, null, null);
        try {
            if (mCursor != null && mCursor.getCount() > 0) {
            	mCursor.moveToFirst();
            	return mCursor.getBlob(2);
            }
            return null;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    //---updates the field id of a setting---
    //---update it by row id---
    public boolean updateSettingRecord(long rowId, int nFieldId, String sValue)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_FIELDID, nFieldId);
        return (mDb.update(DATABASE_TBL_SETTING, args, KEY_ROWID + "=" + rowId, null) > 0);
    }
    
    //---update it by field id---
    public boolean updateSettingRecord(int nFieldId, String sValue)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_VALUE, sValue);
        // Changes every row with this field id. It returns false when no such row exists and
        // inserts nothing in that case.
        return (mDb.update(DATABASE_TBL_SETTING, args, KEY_FIELDID + "=" + nFieldId, null) > 0);
    }
    
    //---updates the field id of a system data---
    //---update it by row id---
    public boolean updateSystemRecord(long rowId, int nFieldId, byte[] arrBytes) {
        ContentValues args = new ContentValues();
        args.put(KEY_FIELDID, nFieldId);
        return (mDb.update(DATABASE_TBL_SYS, args, KEY_ROWID + "=" + rowId, null) > 0);
    }
    
    //---update it by field id---
    public boolean updateSystemRecord(int nFieldId, byte[] arrBytes) {
        ContentValues args = new ContentValues();
        args.put(KEY_VALUE, arrBytes);
        // Same rule as the setting update: every row with this field id is changed, and false
        // means nothing matched.
        return (mDb.update(DATABASE_TBL_SYS, args, KEY_FIELDID + "=" + nFieldId, null) > 0);
    }
    
    //---update factor---
    public boolean updateAccountFactor(String sAccountString, int nFactor)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_FACTOR, nFactor);
        // Every row whose account list contains sAccountString gets the new factor.
        return (mDb.update(DATABASE_TBL_DYN_COD, args, KEY_ACCOUNT_LIST + " like ?", new String[] {"%" + sAccountString + "%"}) > 0);
    }
    
    //---update seed & factor---
    public boolean updateAccountSeed(String sAccountString, byte[] arrSeed)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_SEED, arrSeed);
        // Storing a new seed always restarts the factor at 1.
        args.put(KEY_FACTOR, 1);
        return (mDb.update(DATABASE_TBL_DYN_COD, args, KEY_ACCOUNT_LIST + " like ?", new String[] {"%" + sAccountString + "%"}) > 0);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_SETTING);
            db.execSQL(DATABASE_CREATE_SYS);
            db.execSQL(DATABASE_CREATE_DYN_COD);
            db.execSQL(DATABASE_CREATE_ACC);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Every table is dropped, including guosenconfig, which onCreate no longer creates,
            // before the current schema is rebuilt.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TBL_SETTING);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TBL_SYS);
            db.execSQL("DROP TABLE IF EXISTS guosenconfig");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TBL_DYN_COD);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TBL_ACC);
            onCreate(db);
        }
    }    
}
