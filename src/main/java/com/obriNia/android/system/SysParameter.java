/*
 * Keeps the app's numbered settings in a static in-memory table backed by a database through
 * DBHelper, and also stores byte blobs for menus, pages and configs plus per-account seed and
 * factor records. The constructor must run first: it loads setting ids 1 to 30 into m_dataStore,
 * writing defaults where needed, and that table is shared by all instances. getRecord reads only
 * that table, while saveRecord writes both the table and the database. Each method that reaches
 * the database opens DBHelper and closes it before returning.
 */
package com.obriNia.android.system;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obriNia.android.utils.Constants;

import java.util.Hashtable;

public class SysParameter {
	private DBHelper	mDBHelper;
	
	/**
	 * Defaults by position: entry i is the default for field id i+1, so the constants below (1 to
	 * 30) index it with an offset of one; entry 20 (FSDJPARAM) defaults to empty.
	 */
	private static final String[] m_strDefault = {
			"hq1.quotes.example"/* 1:服务器地址 */,
			"8002"/* 2:服务器端口 */,
			"3"/* 3:连接方式:1 wap 2 http 3 socket */,
			""/* 4:签到用户名 */,
			""/* 5:签到密码 */,
			"0",/* 6.自动签到 */
            "0001",/* 7.默认市场 */
            "Z"/* 8.默认账户类型 */,
            ""/* 9.默认证券账号 */,
            "1",/* 10.n分钟自动刷新 */
            "20",/* 11.刷新等待时间 */
            "1.0.0.0.2",/* 12.底层版本 */
			"0",/* 13.系统内置公告ID*/
			""/*14.默认交易单元*/,
			""/*15.默认交易单元名称*/,
			"0",/*16.文字大小*/
			"1"/*17.系统颜色*/,
			""/*18.手机号*/,
			""/*19.词语验证码*/,
			"",
			"0"/*21.流量*/,
			""/*22.流量起算时间*/,
			"1"/*23.是否有推送信息*/,
			"1"/*24.是否有自动刷新位置*/,
			"1"/*25.是否支持数据压缩*/,
			""/*26.是否是从我的基金进入行情汇总*/,
			""/*27.当前展示柜台名称*/,
			""/*28.既展示又切换的柜台*/,
			""/*29.动态口令所用的账户数*/,
			""/*30.已绑定账号的手机串号*/
	};

	/**
	 * Field ids for getRecord, setRecord and saveRecord; each equals its default's array position
	 * plus one, e.g. SERVER_PORT = 2 reads m_strDefault[1].
	 */
	public static final int SERVER_ADDRESS = 1,
							SERVER_PORT = 2,
							CONNECT_TYPE = 3,
							SIGN_USERNAME = 4,
							SIGN_PASSWORD = 5,
							AUTO_SIGNIN = 6,
							DEFAULT_SC = 7,
							DEFAULT_ZHLX = 8,
							DEFAULT_ZJZH = 9,
							AUTO_REFRESH = 10,
							REFRESH_WAIT = 11,
							CONT_VERSION = 12,
							NOTICE_ID = 13,
							DEFAULT_YYB = 14,
							DEFAULT_YYBNAME = 15,
							FONTSIZE = 16,
							COLORSET = 17,
							PHONENUM = 18,
							CHECKWORD = 19,
							FSDJPARAM = 20,
							FLUX=21,
							REFLUX_DATE=22,
							PMD=23,
							SAVEACCOUNT=24,
							SUPCOMPRESS=25,
							MYFUND=26,
							SELECTED_CTR_NAME=27,
							SELECTED_CTR_CODE=28,
							DYN_CODE_ACCNT_NUM=29,
							DYN_CODE_SEED=30;
	/**
	 * Static, so every SysParameter instance and every caller sees the same cached strings; the
	 * constructor fills it and setRecord and saveRecord change it.
	 */
	public static Hashtable<Integer, String> m_dataStore = new Hashtable<Integer, String>();
	
    /**
     * Field ids for the blobs read by getMenus, getPages and getConfigs; these are looked up in
     * the system records, not in the setting ids above.
     */
    public static final int menus = 1,
    					    pages = 2,
    					    configs = 3;    
	/* 构造函数 */
    public SysParameter(Context ctx) {
        mDBHelper = new DBHelper(ctx);
        mDBHelper.open();
        // Field ids run from 1 to m_strDefault.length, so a new setting needs both a default
        // appended here and a constant with the next id.
        for ( int i = 0; i < m_strDefault.length; ++i ) {
            // Example: a stored empty port gets "8002" written and cached, while an empty user
            // name stays empty because its default is also empty; any non-empty stored value is
            // kept over the default.
            String rowContent = mDBHelper.fetchSettingRecordByFieldId(i + 1);
            // 记录不存在，或记录为空而默认值不为空时，写入默认值
            if ( rowContent == null || ( ("".equals(rowContent)) && (!"".equals(m_strDefault[i])) ) ) {
                mDBHelper.createSettingRecord(i + 1, m_strDefault[i]);
                m_dataStore.put(i + 1, m_strDefault[i]);
            }
            else {
                m_dataStore.put(i + 1, rowContent);
            }
        }
        mDBHelper.close();
    }
    /**
     * Walks the cursor from its current position to the end, logging column 1 as an int and column
     * 2 via getBlob; the cursor is left past its last row and is not closed here.
     */
    public static void printCursor(Cursor c) {
    	while (c.moveToNext()) {
			Log.i("DebugInfo","Row" + c.getInt(1) + " " + c.getBlob(2));
		}
    }

    /**
     * Reads only the cache, never the database; returns null for an id the constructor did not
     * load and setRecord never set.
     */
    public String getRecord(int index) {
        return m_dataStore.get(index);
    }

    /**
     * Changes only the cache, so the value is lost on restart unless saveRecord is used.
     */
    public void setRecord(int index, String s) {
        m_dataStore.put(index, s);
    }

    /**
     * The cache is updated before the database write, so getRecord returns the new value even when
     * this returns false. A missing row is created (true when the new row id is above 0); an
     * existing row is updated and the helper's result returned.
     */
    public boolean saveRecord(int index, String s) {
        setRecord(index, s);
    	boolean returnValue = false;
        mDBHelper.open();
    	String rowContent = mDBHelper.fetchSettingRecordByFieldId(index);
		if ( rowContent == null ) {
			long l = mDBHelper.createSettingRecord(index, s);
			mDBHelper.close();
			returnValue = l > 0;
		}
		else {
			returnValue = mDBHelper.updateSettingRecord(index, s);
			mDBHelper.close();
		}
    	return returnValue;
    }
    
    /**
     * Deletes matching rows in the database only; m_dataStore keeps any cached entry with that
     * value.
     */
    public void delRecordByVal(String val){
    	mDBHelper.open();
    	mDBHelper.deleteSettingRecordByVal(val);
    	mDBHelper.close();
    }
    //首页3个初始化菜单数据
	public void saveSystemData(int fieldId,byte[] content){
		boolean isExist = false;
		mDBHelper.open();
		Cursor c = mDBHelper.fetchAllSystemRecordsId();
        while(c.moveToNext()){
        	if ( fieldId == c.getInt(0) ) {
        		isExist = true;
        		break;
        	}
        }
        if(isExist){
        	mDBHelper.updateSystemRecord(fieldId,content);
        }else{	
        	mDBHelper.createSystemRecord(fieldId, content);
        }
        c.close();
		mDBHelper.close();			
	}
	/**
	 * Returns whatever fetchSystemRecordByFieldId gives for the menus id; getPages and getConfigs
	 * below do the same for their ids.
	 */
	public byte[] getMenus(){
		mDBHelper.open();
		byte[] res = mDBHelper.fetchSystemRecordByFieldId(menus);
		mDBHelper.close();
		return res;
	}
	public byte[] getPages(){
		mDBHelper.open();
		byte[] res = mDBHelper.fetchSystemRecordByFieldId(pages);
		mDBHelper.close();
		return res;
	}
	public byte[] getConfigs(){
		mDBHelper.open();
		byte[] res = mDBHelper.fetchSystemRecordByFieldId(configs);
		mDBHelper.close();
		return res;
	}
	
	
	/**
	 * Opens the helper, fetches, and closes the helper before handing the cursor back;
	 * getAccSeedFactor below follows the same order for one account.
	 */
	public Cursor getAllDynCodRecords(){
		mDBHelper.open();
		Cursor c = mDBHelper.fetchAllDynCodRecords();
		mDBHelper.close();
		return c;
	}
	public Cursor getAccSeedFactor(String account){
		mDBHelper.open();
		Cursor c = mDBHelper.fetchDynCodRecordByAccount(account);
		mDBHelper.close();
		return c;
	}
	
	/**
	 * Changes the stored factor for the account through DBHelper and returns its result.
	 */
	public boolean updateAccountFactor(String account,int factor){
		mDBHelper.open();
		boolean res = mDBHelper.updateAccountFactor(account, factor);
		mDBHelper.close();
		return res;
	}
	
	public boolean delDynCodRecordByAccount(String account){
		mDBHelper.open();
		boolean res = mDBHelper.delDynCodRecordByAccount(account);
		mDBHelper.close();
		return res;
	}
	/**
	 * Looks up by accountList: with a null cursor or no rows it creates a record with currentUser,
	 * the seed and Constants.INIT_FACTOR; otherwise it replaces only the seed, so the existing
	 * factor stays.
	 */
	public boolean saveAccountSeed(String accountList,String currentUser,byte[] accnt_seed){
		boolean res = false;
		mDBHelper.open();
		Cursor c = mDBHelper.fetchDynCodRecordByAccount(accountList);
		if(null ==c || c.getCount() <=0 ){
			res = mDBHelper.createAccDynCodRecord(currentUser, accountList, accnt_seed, Constants.INIT_FACTOR);
		}else{
			res = mDBHelper.updateAccountSeed(accountList, accnt_seed);
		}
		if (c != null)
			c.close();
		mDBHelper.close();
		return res;
	}
}
