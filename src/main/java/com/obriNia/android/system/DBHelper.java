package com.obriNia.android.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obriNia.android.utils.Constants;

/**
 * 数据存储
 */
public class DBHelper
{
	public static final String KEY_ROWID = "_id";
	public static final String KEY_FIELDID = "fieldid";
	public static final String KEY_VALUE = "value";

	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_LOGIN_TIME = "logintime";
	public static final String KEY_NAME = "name";
	public static final String KEY_CTR_NAME = "ctrname";
	public static final String KEY_CTR_CODE = "ctrcode";
	public static final String KEY_ACC_TYPE = "acctype";
	
	public static final String KEY_ACCOUNT_LIST = "accountlist";
	public static final String KEY_SEED = "seed";
	public static final String KEY_FACTOR = "factor";
	public static final String KEY_PHONE_NUM = "phonenum";

	private static final String TAG = "DbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE_SETTING = "create table "
			+ "guosensetting" + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_FIELDID + " integer not null, "
			+ KEY_VALUE + " text not null);";
	private static final String DATABASE_CREATE_DYN_COD = "create table "
		+ "guosendyncod" + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_ACCOUNT + " text not null, "
		+ KEY_ACCOUNT_LIST + " text not null, " + KEY_SEED + " blob not null, "
		+ KEY_FACTOR + " integer not null, " + KEY_PHONE_NUM + " text not null);";
	private static final String DATABASE_CREATE_ACC = "create table "
		+ "guosenaccount" + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_ACCOUNT + " text not null, "
		+ KEY_NAME + " text not null, " + KEY_CTR_NAME + " text not null, "
		+ KEY_CTR_CODE + " text not null, " + KEY_ACC_TYPE + " text not null, " + KEY_LOGIN_TIME + " text not null);";
	private static final String DATABASE_CREATE_SYS = "create table "
		+ "guosensys" + " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_FIELDID + " integer not null, "
		+ KEY_VALUE + " blob not null);";

	private static final String DATABASE_NAME = "guosen_hk";
	public static final String DATABASE_TBL_SYS = "guosensys";
	public static final String DATABASE_TBL_DYN_COD = "guosendyncod";
	public static final String DATABASE_TBL_SETTING = "guosensetting";
	public static final String DATABASE_TBL_ACC = "guosenaccount";
	/**
	 * Raising this makes onUpgrade run on existing installs, which drops and recreates several
	 * tables along with their data.
	 */
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The first three creates are guarded because onUpgrade leaves guosensetting and
			// guosenaccount in place, so their create then fails, is logged and skipped. guosensys
			// is always dropped first, so its create is unguarded and a failure there propagates.
			try
			{
				db.execSQL(DATABASE_CREATE_SETTING);
			}
			catch (Exception e)
			{
				Log.i("debug", e.getMessage());
			}
			//Create the dyn cod table
			try
			{
				db.execSQL(DATABASE_CREATE_DYN_COD);
			}
			catch (Exception e)
			{
				Log.i("debug", e.getMessage());
			}
			//Create the account table
			try
			{
				db.execSQL(DATABASE_CREATE_ACC);
			}
			catch (Exception e)
			{
				Log.i("debug", e.getMessage());
			}

			db.execSQL(DATABASE_CREATE_SYS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS guosensys");
			// DROP TABLE IF EXISTS does nothing when the table is absent.
			db.execSQL("DROP TABLE IF EXISTS guosenconfig");
			db.execSQL("DROP TABLE IF EXISTS guosendyncod");
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public DBHelper(Context ctx)
	{
		this.mCtx = ctx;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance of the database. If it cannot be created, throw an exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DBHelper open() throws SQLException
	{
		// Closing any previous helper first means calling open() twice in a row does not leave the
		// earlier connection open.
		if (mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
		}
		
		mDbHelper = new DatabaseHelper(mCtx);
		// Creates the file and runs onCreate or onUpgrade on first use, and throws if the database
		// cannot be opened.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDbHelper.close();
	}

	/**
	 * 设定表
	 * @param fieldid
	 * @param value
	 * @return
	 */
	public long createSettingRecord(int fieldid, String value)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FIELDID, fieldid);
		initialValues.put(KEY_VALUE, value);
		// Returns the new row id, or -1 if the insert fails. fieldid has no unique constraint, so
		// inserting the same fieldid twice gives two rows.
		return mDb.insert(DATABASE_TBL_SETTING, null, initialValues);
	}

	/**
	 * Delete the setting records with the given value
	 * 
	 * @param settingName
	 *            value of the records to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteSettingRecordByVal(String settingName)
	{
		// String.valueOf turns a null argument into the text "null", so it matches rows holding
		// that text instead of throwing.
		return mDb.delete(DATABASE_TBL_SETTING, KEY_VALUE + "=?", new String[] { String.valueOf(settingName) }) > 0;
	}
	
	/**
	 * Return a Cursor over the list of all setting records in the database
	 * 
	 * @return Cursor over all setting records
	 */
	public Cursor fetchAllSettingRecords()
	{
		return mDb.query(DATABASE_TBL_SETTING, new String[]
		{ KEY_ROWID, KEY_FIELDID, KEY_VALUE }, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the setting record that matches the given rowId
	 * 
	 * @param rowId
	 *            id of record to retrieve
	 * @return Cursor positioned to matching record, if found
	 */
	public Cursor fetchSettingRecord(long rowId) throws SQLException
	{
		// moveToFirst on an empty cursor returns false and leaves it unpositioned, so callers must
		// check getCount() before reading. The caller closes the returned cursor.
		Cursor mCursor =
		mDb.query(true, DATABASE_TBL_SETTING, new String[]
		{ KEY_ROWID, KEY_FIELDID, KEY_VALUE }, KEY_ROWID + "=" + rowId, null,
		null, null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Return the value of the setting record with the given fieldid
	 * 
	 * @param fieldId
	 *            fieldid of record to retrieve
	 * @return the value, or null if not found
	 */
	public String fetchSettingRecordByFieldId(int fieldId) throws SQLException
	{
		String ret = null;
		
		Cursor mCursor = mDb.query(true, DATABASE_TBL_SETTING, new String[]
		                           { KEY_ROWID, KEY_FIELDID, KEY_VALUE }, KEY_FIELDID + "=" + fieldId, null,
		                           null, null, null, null);
		if (mCursor != null)
		{
			// With duplicate fieldids the first row returned wins. Index 2 is KEY_VALUE by the
			// projection order. The cursor is closed here, so only the string leaves this method.
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				ret = mCursor.getString(2);
				
			}
			mCursor.close();
			mCursor = null;
		}
		
		return ret;
	}
	
	/**
	 * Update the fieldid of the setting record with the given rowId; value is not written
	 * 
	 * @param rowId
	 *            id of record to update
	 * @param fieldid
	 *            fieldid to set
	 * @param value
	 * @return true if the record was successfully updated, false otherwise
	 */
	public boolean updateSettingRecord(long rowId, int fieldid, String value)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_FIELDID, fieldid);
		return mDb.update(DATABASE_TBL_SETTING, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Update the value of the setting records with the given fieldid
	 * 
	 * @param fieldid
	 *            fieldid of records to update
	 * @param value
	 *            value to set
	 * @return true if the record was successfully updated, false otherwise
	 */
	public boolean updateSettingRecord(int fieldid, String value)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_VALUE, value);
		// Updates every row with this fieldid and returns false when none exists. It never
		// inserts, so a new fieldid needs createSettingRecord first.
		return mDb.update(DATABASE_TBL_SETTING, args, KEY_FIELDID + "=" + fieldid, null) > 0;
	}
	
	/**
	 * 系统表
	 * @param fieldid
	 * @param value
	 * @return
	 */
	public long createSystemRecord(int fieldid, byte[] value)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FIELDID, fieldid);
		initialValues.put(KEY_VALUE, value);
		// Same rules as the setting table: it returns the new row id or -1, and duplicate fieldids
		// are allowed. The value is stored as a blob.
		return mDb.insert(DATABASE_TBL_SYS, null, initialValues);
	}

	/**
	 * Delete the system record with the given rowId
	 * 
	 * @param rowId
	 *            id of record to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteSystemRecord(long rowId)
	{
		return mDb.delete(DATABASE_TBL_SYS, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Return a Cursor over the list of all system records in the database
	 * 
	 * @return Cursor over all system records
	 */
	public Cursor fetchAllSystemRecords()
	{
		return mDb.query(DATABASE_TBL_SYS, new String[]
		{ KEY_ROWID, KEY_FIELDID, KEY_VALUE }, null, null, null, null, null);
	}
	
	/**
	 * Return a Cursor over the fieldids of all system records in the database
	 * 
	 * @return Cursor over all fieldids
	 */
	public Cursor fetchAllSystemRecordsId()
	{
		return mDb.query(DATABASE_TBL_SYS, new String[]
		{ KEY_FIELDID }, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the system record that matches the given rowId
	 * 
	 * @param rowId
	 *            id of record to retrieve
	 * @return Cursor positioned to matching record, if found
	 */
	public Cursor fetchSystemRecord(long rowId) throws SQLException
	{
		Cursor mCursor =
		mDb.query(true, DATABASE_TBL_SYS, new String[]
		{ KEY_ROWID, KEY_FIELDID, KEY_VALUE }, KEY_ROWID + "=" + rowId, null,
		null, null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Return the value of the system record with the given fieldid
	 * 
	 * @param fieldId
	 *            fieldid of record to retrieve
	 * @return the value, or null if not found
	 */
	public byte[] fetchSystemRecordByFieldId(int fieldId) throws SQLException
	{
		byte[] ret = null;
		
		Cursor mCursor = mDb.query(true, DATABASE_TBL_SYS, new String[]
		                           {KEY_ROWID, KEY_FIELDID, KEY_VALUE}, KEY_FIELDID + "=" + fieldId, null,
		                           null, null, null, null);
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				ret = mCursor.getBlob(2);
			}
			mCursor.close();
			mCursor = null;
		}
		
		return ret;
	}
	
	/**
	 * Update the fieldid of the system record with the given rowId; value is not written
	 * 
	 * @param rowId
	 *            id of record to update
	 * @param fieldid
	 *            fieldid to set
	 * @param value
	 * @return true if the record was successfully updated, false otherwise
	 */
	public boolean updateSystemRecord(long rowId, int fieldid, byte[] value)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_FIELDID, fieldid);
		return mDb.update(DATABASE_TBL_SYS, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Update the value of the system records with the given fieldid
	 * 
	 * @param fieldid
	 *            fieldid of records to update
	 * @param value
	 *            value to set
	 * @return true if the record was successfully updated, false otherwise
	 */
	public boolean updateSystemRecord(int fieldid, byte[] value)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_VALUE, value);
		// As with settings, false means no row had this fieldid and nothing was written.
		return mDb.update(DATABASE_TBL_SYS, args, KEY_FIELDID + "=" + fieldid, null) > 0;
	}

	/** Table guosendyncod */
	public boolean createAccDynCodRecord(String account, String accountList, byte[] seed, int factor)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ACCOUNT, account);
		initialValues.put(KEY_ACCOUNT_LIST, accountList);
		initialValues.put(KEY_SEED, seed);
		initialValues.put(KEY_FACTOR, factor);
		// The phone number column takes the same parameter record that fetchAllDynCodRecords
		// filters on, so a row is visible only while that record is unchanged. The column is not
		// null, so a null record makes the insert fail and return false.
		initialValues.put(KEY_PHONE_NUM, SystemHUB.getParameter().getRecord(SysParameter.PHONENUM));
		return mDb.insert(DATABASE_TBL_DYN_COD, null, initialValues) > 0;
	}

	/**
	 * Return a Cursor over the dyn pwd records of the current phone number
	 * 
	 * @return Cursor over dyn pwd records
	 */
	public Cursor fetchAllDynCodRecords() throws SQLException
	{
		Cursor mCursor =
		mDb.query(true, DATABASE_TBL_DYN_COD, new String[]
		{ KEY_ROWID, KEY_ACCOUNT, KEY_ACCOUNT_LIST, KEY_SEED, KEY_FACTOR }, KEY_PHONE_NUM + " = ?",
		new String[] { String.valueOf(SystemHUB.getParameter().getRecord(SysParameter.PHONENUM)) }, null,
		null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the dyn pwd record whose account list contains the given account
	 * 
	 * @param account
	 *            account to look for
	 * @return Cursor positioned to matching record, or null if not found
	 */
	public Cursor fetchDynCodRecordByAccount(String account)
	{
		Cursor ret = null;
		
		// LIKE with % on both sides matches any row whose account list contains the argument as a
		// substring. A short value can therefore match several rows, and only the first is
		// positioned.
		Cursor mCursor = mDb.query(true, DATABASE_TBL_DYN_COD, new String[]
		                           {KEY_ACCOUNT, KEY_SEED, KEY_FACTOR}, KEY_ACCOUNT_LIST + " like ?",
		                           new String[] { "%" + account + "%" },
		                           null, null, null, null);
		if (mCursor != null)
		{
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				// The cursor is returned open and positioned on the first row, and the caller must
				// close it. Null means no match.
				ret = mCursor;
			} else {
				mCursor.close();
			}
		}
		
		return ret;
	}

	/**
	 * Delete the dyn pwd records whose account list contains the given account
	 * 
	 * @param account
	 *            account to look for
	 * @return true if deleted, false otherwise
	 */
	public boolean delDynCodRecordByAccount(String account)
	{
		// Uses the same substring match, so one call can delete several rows.
		return mDb.delete(DATABASE_TBL_DYN_COD, KEY_ACCOUNT_LIST + " like ?", new String[] { "%" + account + "%" }) > 0;
	}
	
	/**
	 * Delete all dyn pwd records
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean delDynCodRecords()
	{
		return mDb.delete(DATABASE_TBL_DYN_COD, null, null) > 0;
	}
	
	/**
	 * Set a new seed for the dyn pwd records whose account list contains the given account, and reset the factor to 1
	 * 
	 * @param account
	 * @param seed
	 * @return true if the dyn pwd was successfully updated, false otherwise
	 */
	public boolean updateAccountSeed(String account, byte[] seed)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_SEED, seed);
		// A new seed always restarts the factor at 1.
		args.put(KEY_FACTOR, Constants.INIT_FACTOR);
		return mDb.update(DATABASE_TBL_DYN_COD, args, KEY_ACCOUNT_LIST + " like ?", new String[] { "%" + account + "%" }) > 0;
	}

	/**
	 * Set the factor of the dyn pwd records whose account list contains the given account
	 * 
	 * @param account
	 * @param factor
	 * @return true if the dyn pwd was successfully updated, false otherwise
	 */
	public boolean updateAccountFactor(String account, int factor)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_FACTOR, factor);
		// Uses the same substring match: every row whose account list contains account gets this
		// factor.
		return mDb.update(DATABASE_TBL_DYN_COD, args, KEY_ACCOUNT_LIST + " like ?", new String[] { "%" + account + "%" }) > 0;
	}
	
	/** Table guosenaccount */
	public boolean createAccRecord(String account, String name, String ctrName, String ctrCode, String accType, String loginTime)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ACCOUNT, account);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_CTR_NAME, ctrName);
		initialValues.put(KEY_CTR_CODE, ctrCode);
		initialValues.put(KEY_ACC_TYPE, accType);
		initialValues.put(KEY_LOGIN_TIME, loginTime);
		// The account column has no uniqueness constraint. AccountManager.addAccount looks for an
		// existing row before calling this.
		return mDb.insert(DATABASE_TBL_ACC, null, initialValues) > 0;
	}

	/**
	 * Update the account record with the given account number using the values passed in
	 * 
	 * @param account the account number
	 * @param name
	 * @param ctrName
	 * @param ctrCode
	 * @param accType account type
	 * @param loginTime last login time
	 * @return true if the account was successfully updated, false otherwise
	 */
	public boolean updateAccRecord(String account, String name, String ctrName, String ctrCode, String accType, String loginTime)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_CTR_NAME, ctrName);
		args.put(KEY_CTR_CODE, ctrCode);
		args.put(KEY_ACC_TYPE, accType);
		args.put(KEY_LOGIN_TIME, loginTime);
		args.put(KEY_NAME, name);
		// The account number is the key and is not itself changed, and every row with it is
		// updated.
		return mDb.update(DATABASE_TBL_ACC, args, KEY_ACCOUNT + " = ?", new String[] { String.valueOf(account) }) > 0;
	}

	/**
	 * Delete the account record with the given account number
	 * 
	 * @param account the account number
	 * @return true if deleted, false otherwise
	 */
	public boolean delAccRecordByAccNum(String account)
	{
		return mDb.delete(DATABASE_TBL_ACC, KEY_ACCOUNT + " = ?", new String[] { String.valueOf(account) }) > 0;
	}
	
	/**
	 * Delete all account records
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean delAccRecords()
	{
		// Returns false when the table was already empty.
		return mDb.delete(DATABASE_TBL_ACC, null, null) > 0;
	}
	
	/**
	 * Return a Cursor over the list of all account in the data, latest login first
	 * 
	 * @return Cursor over account
	 */
	public Cursor fetchAllAccRecords() throws SQLException
	{
		// Login times are ordered as text, so they must use a format whose string order matches
		// time order.
		Cursor mCursor =
		mDb.query(true, DATABASE_TBL_ACC, new String[]
		{ KEY_ROWID, KEY_ACCOUNT, KEY_NAME, KEY_CTR_NAME, KEY_CTR_CODE, KEY_ACC_TYPE, KEY_LOGIN_TIME}, null, null, null,
		null, KEY_LOGIN_TIME + " desc", null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Return a Cursor positioned at the account that matches the given account number
	 * 
	 * @param account
	 *            the account number
	 * @return Cursor positioned to matching account, if found
	 */
	public Cursor fetchAccRecordByAccNum(String account) throws SQLException
	{
		Cursor mCursor =
		mDb.query(true, DATABASE_TBL_ACC, new String[]
		{ KEY_ROWID, KEY_ACCOUNT, KEY_NAME, KEY_CTR_NAME, KEY_CTR_CODE, KEY_ACC_TYPE, KEY_LOGIN_TIME }, KEY_ACCOUNT + " = ?",
		new String[] { String.valueOf(account) }, null,
		null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
}
