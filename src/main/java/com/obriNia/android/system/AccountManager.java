/*
 * Keeps the list of saved login accounts through DBHelper, opening the database before and closing
 * it after each single operation. addAccount looks the account number up and either updates the
 * matching row or inserts a new one, so repeat logins update the existing row. curLoginAcc is a
 * static field shared by all callers and is not touched by these methods.
 */
package com.obriNia.android.system;

import android.content.Context;
import android.database.Cursor;

/**
 * 目标：写入账户，移除账户，查看所有账户
 */
public class AccountManager {
	/**
	 * 当前登录的账号
	 */
	public static String curLoginAcc = null;
	
	private DBHelper mDBHelper;
	
	/**
	 * 构造函数
	 * @param ctx
	 */
	public AccountManager(Context ctx) {
		mDBHelper = new DBHelper(ctx);
	}

	/**
	 * 添加一个登录帐号,已存在则更新
	 * @param account 账号
	 * @param loginTime 最近登录时间
	 * @return
	 */
	public boolean addAccount(String name, String account, String ctrName, String ctrCode, String accType, String loginTime) {
		boolean ret = false;

		mDBHelper.open();
		
		Cursor cursor = mDBHelper.fetchAccRecordByAccNum(account);
		// A non-null cursor with rows means the account exists; both paths return whether the
		// database reported a change.
		if (cursor!=null && cursor.getCount()>0) {
			ret = mDBHelper.updateAccRecord(account, name, ctrName, ctrCode, accType, loginTime);
		} else {
			ret = mDBHelper.createAccRecord(account, name, ctrName, ctrCode, accType, loginTime);			
		}
		if (cursor != null)
			cursor.close();

		mDBHelper.close();

		return ret;
	}

	/**
	 * 移除一个登录帐号
	 * @param account 账号
	 * @return
	 */
	public boolean removeAccount(String account) {
		boolean ret = false;

		mDBHelper.open();
		
		ret = mDBHelper.delAccRecordByAccNum(account);
		
		mDBHelper.close();

		return ret;
	}

	/**
	 * 移除所有存储帐户
	 * @return
	 */
	public boolean removeAllAccounts() {
		boolean ret = false;

		mDBHelper.open();
		
		ret = mDBHelper.delAccRecords();
		
		mDBHelper.close();

		return ret;
	}

	/**
	 * 查找已登录的账户
	 * @return 已登录的账户数组
	 */
	public Cursor fetchAllAccRecords() {
		Cursor ret = null;

		mDBHelper.open();
		
		ret = mDBHelper.fetchAllAccRecords();

		mDBHelper.close();

		return ret;
	}
}
