/*
 * Holds app-wide static state and helpers: initialize builds the shared worker queue, the settings
 * store, the config, encoder and color set from a Context, and several other members read those
 * statics, so it must run before them. Network requests go through buildConnection, which wraps a
 * builder, parser and notifier in a new ENOCommServ and hands it to the queue. Page navigation
 * maps an alias string to an activity class in genIntent, adding extras for the target. It also
 * counts traffic in the settings store, keeps a comma-separated stock list in a private file,
 * validates numeric input and tracks logged-in accounts.
 */
package com.obriNia.android.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.talvirex.ENOCoder.base64;
import com.talvirex.enotree.ENOTree;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.net.ENOCommServ;
import com.talvirex.kjava.net.NetNotifier;
import com.talvirex.kjava.system.ENOColorSet;
import com.talvirex.kjava.system.ENODataEncoder;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.config.SysConfig;
import com.obriNia.android.datatype.StockAccount;
import com.obriNia.android.ui.AccountLogin;
import com.obriNia.android.ui.BasicActivity;
import com.obriNia.android.ui.CancelConfirm;
import com.obriNia.android.ui.CancelOrderQuery;
import com.obriNia.android.ui.ChangeOrderEditor;
import com.obriNia.android.ui.ChangeOrderQuery;
import com.obriNia.android.ui.CommonRecordQuery;
import com.obriNia.android.ui.DateRangePicker;
import com.obriNia.android.ui.DepositNote;
import com.obriNia.android.ui.DrawApply;
import com.obriNia.android.ui.ListMenu;
import com.obriNia.android.ui.ModifyPassword;
import com.obriNia.android.ui.ShareQuery;
import com.obriNia.android.ui.StockTrading;
import com.obriNia.android.ui.TradeConfirm;
import com.obriNia.android.ui.TransactionConfirm;
import com.obriNia.android.utils.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class SystemHUB {
	public static final short JK_VERSION = 0x0100;
	public static final Object LCDUILock = new Object(),calloutLock=new Object();

	/**
	 * Created by initialize with a size of 2; every buildConnection overload submits to it, so
	 * calling one before initialize fails on a null queue.
	 */
	public static WorkQueue connectionPool;
	public static Context mCtx;
	public static byte[] YH_data;
	/**
	 * m_bfKey is filled lazily by getKey and then reused.
	 */
	public static String m_session, m_bfKey;
	public static Hashtable<Integer, ENOTree> m_activeMenu;
	public static ENOTree m_colTree;
	private static ENODataEncoder m_encoder;
	public static SysConfig config;

	public static final String LOGIN = "accountlogin", LISTMENU = "collist", // 现货交易
			BUY = "jsxj_mr", SELL = "jsxj_mc", HISTORY_QUERY = "jsxj_hisquery", // 历史成交查询
			TRADE_QUERY = "jsxj_tradequery", // 当日成交查询
			EXIT = "jsxj_tradeexit", TRADE_CONFIRM = "trade_confirm",
			TRANSACTION_CONFIRM = "confirm", // 交易确认
			CANCEL = "jsxj_cd", // 委托撤单
			CANCEL_CONFIRM = "cancel_confirm",
			CHANGE = "jsxj_gd", // 委托改单
			CHANGE_ORDER_EDITOR = "change_order_editor",
			CHANGE_PWD = "jsxj_xgmm", // 修改登录密码
			CAPITAL_QUERY = "jsxj_cxzj", SHARE_QUERY = "jsxj_cxgf",
			DRAW="jsxj_qk",// 取款申请
			DEPOSIT="jsxj_ck";//存款确认

	public static final int STOCK_LEN = 6;// 深市股票代码长度为6
	public static final int HKSTOCK_LEN = 5;// 港股代码长度为5
	public static int m_state_login = 0;
	public static String m_tradeInfo;
	public static String tradePwd;
	public static String clickTips,// 点击数字键盘时提示信息
						priceTips;
	public static Vector yybInfo;

	private static ENOColorSet m_cs = null;
	private static SysParameter m_param = null;

	// 存放已登录用户列表
	public static List<StockAccount> loginUserList = new ArrayList<StockAccount>();
	// 当前账户信息
	public static StockAccount curAccount = new StockAccount();
    public static String m_SoftID = "Andriod1.0_HK";
    public static String m_errPackage=null;
    public static boolean m_fSmallFont = false;
    
    public static boolean m_fMTK = false;
    public static int TempWidth = 0;
    
    public static int RequestState;
    //是否开启手机接收推送信息，默认为不开启
    public static boolean m_PMD_isReceive = false;
    public static int TickerStaus = 1;
    public static String TickerInfo = "";
    //是否在行情汇总画面开启自动刷新
    public static String isAutoRefresh="";
    //是否是从我的基金进入行情汇总的
    public static String isPopView="";
  	public static int repeatTimes = 0;
    public static float density = 1;// 屏幕密度（0.75 / 1.0 / 1.5）
    
    private static TCRS m_tFund = null;
    private static TCRS m_tFundHQ=null;
    private static TCRS m_tMaxType=null;
    private static TCRS m_tfhType =null;
    private static TCRS m_tFundComp= null;
    private static TCRS m_tStyle =null;
    public static boolean loginRefreshMenu=true;
    public static float SCALEDDENSITY = 1.0f;
    
	/**
	 * Does nothing for a null ctx. SysParameter must be built before FONTSIZE is read because its
	 * constructor loads the cached settings; the small-font flag is only ever set to true here, so
	 * any value other than "1" leaves the earlier flag as it was.
	 */
	public static void initialize(Context ctx) {
		if (ctx != null) {
			mCtx = ctx;
			connectionPool = new WorkQueue(2);
			m_param = new SysParameter(mCtx);
			config = new SysConfig(mCtx);
             if ("1".equals(m_param.getRecord(SysParameter.FONTSIZE))) {
                 m_fSmallFont = true;
             }   
			m_encoder = new ENODataEncoder();
			m_cs = new ENOColorSet();
			m_activeMenu = new Hashtable<Integer, ENOTree>();
		}
	}

	public static void println(String strMsg) {
		Log.i("DebugInfo", strMsg);
	}

	public static SysParameter getParameter() {
		return m_param;
	}

	public static ENOCommServ getCommServ() {
		return new ENOCommServ();
	}

	public static void buildConnection(ENOBodyBuilder builder,
			ENOBodyParser parser, NetNotifier notifier) {
		// Each call makes a fresh ENOCommServ, so concurrent requests share only the queue.
		ENOCommServ commServ = new ENOCommServ();
		// The short overloads use the normal encode type with resend on, the same defaults the major/sub
		// overload passes at the next method.
		commServ.setCommand(builder, parser, notifier,
				Constants.NORMALCODE, true);
		connectionPool.execute(commServ);
	}

	public static void buildConnection(ENOBodyBuilder builder,
			ENOBodyParser parser, NetNotifier notifier, byte encodeType,
			boolean resend) {
		ENOCommServ commServ = new ENOCommServ();
		commServ.setCommand(builder, parser, notifier, encodeType, resend);
		connectionPool.execute(commServ);
	}

	/**
	 * Delegates with Constants.NORMALCODE and resend true, the same defaults as the short overload
	 * above.
	 */
	public static void buildConnection(int major, int sub,
			ENOBodyBuilder builder, ENOBodyParser parser, NetNotifier notifier) {
		buildConnection(major, sub, builder, parser, notifier,
				Constants.NORMALCODE, true);
	}

	public static void buildConnection(int major, int sub,
			ENOBodyBuilder builder, ENOBodyParser parser,
			NetNotifier notifier, byte encodeType, boolean resend) {
		ENOCommServ commServ = new ENOCommServ();
		commServ.setCommand(major, sub, builder, parser, notifier, encodeType,
				resend);
		connectionPool.execute(commServ);
	}

	/**
	 * Unlike buildConnection, this only creates the service with the latch and does not queue it.
	 */
	public static ENOCommServ getCommServ(CountDownLatch counter) {
		return new ENOCommServ(counter);
	}

	/**
	 * Appends without a duplicate check, so the same account can appear twice in
	 * getLoginUsersInfo.
	 */
	public static void addLoginUserList(StockAccount account) {

		loginUserList.add(account);
	}

	public static ENODataEncoder getEncoder() {
		return m_encoder;
	}

	public static int getColor(int nType) {
		return m_cs.getColor(nType);
	}

	/**
	 * Drops the color set, settings and encoder and empties the login list; getColor, setFlux,
	 * getParameter and getEncoder fail or return null until initialize runs again.
	 */
	public static void exitApp() {
		Constants.isExitApp = true;
		m_cs = null;
		m_param = null;
		m_encoder = null;
		loginUserList.clear();
		loginRefreshMenu = true;

	}

	/**
	 * Builds the key once: 16 random ints from SecureRandom each go through
	 * base64.GET_BASE64_CHAR, and the 16 bytes become a string; later calls return the same cached
	 * value while m_bfKey stays set.
	 */
	public static String getKey() {
		if (m_bfKey == null) {
			byte[] buf = new byte[16];
			SecureRandom ran = new SecureRandom();
			for (int i = 0; i < 16; i++) {
				buf[i] = base64.GET_BASE64_CHAR(ran.nextInt());
			}
			m_bfKey = ENOUtils.bytes2Ascstr(buf);
		}
		return m_bfKey;

	}
//统计流量
	public static void setFlux(int size){
		String oldSize = m_param.getRecord(SysParameter.FLUX);
		try{
			int tempsize = Integer.parseInt(oldSize);
			tempsize+=size;
		m_param.saveRecord(SysParameter.FLUX, tempsize+"");
		}catch(Exception e){
			
		}
	}
	//流量清零
	public static boolean reFlux(){//流量清零
		// Resets the counter and records the reset time in type-1 format; returns false only if a
		// save throws.
		try{
			m_param.saveRecord(SysParameter.FLUX, "0");
			m_param.saveRecord(SysParameter.REFLUX_DATE, SystemHUB.getCurrentTime(1));
			return true;
		}catch(Exception e){
			return false;
		}
		
	}
	//得到当前系统时间
	public static String getCurrentTime(int type) {
		String str = "";
		int yy, ymonth, ydate, ihour, iminute;
		Calendar ca;
		ca = Calendar.getInstance();
		yy = ca.get(Calendar.YEAR);
		ihour = ca.get(Calendar.HOUR_OF_DAY);
		iminute = ca.get(Calendar.MINUTE);
		// Calendar.MONTH counts from 0, so January (0) becomes 1.
		ymonth = ca.get(Calendar.MONTH) + 1;
		ydate = ca.get(Calendar.DATE);
		switch (type) {
		case 1:
			str = yy + "-" + TimeFormate(ymonth) + "-" + TimeFormate(ydate)
					+ " " + TimeFormate(ihour) + ":" + TimeFormate(iminute);
			break;
		case 2:
			str = TimeFormate(ihour) + ":" + TimeFormate(iminute);
			break;
		}
		return str;
	}
	
	//将一位两位的形式都处理为两位
		public static String TimeFormate(int t) {
			String te = "00" + t;
			return te.substring(te.length() - 2, te.length());
		}
	
	/**
	 * Needs initialize to have set mCtx.
	 */
	public static final String getIMEI()
	{
		TelephonyManager telephonyManager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager.getDeviceId();
	}
	
	//----------------判断输入金额是否合法----------------
	public static boolean CheckPrice(String str){
		int dotCount=0;
		String number=".0123456789";
		for(int i=0;i<str.length();i++){
			if(number.indexOf(str.charAt(i))==-1)
				return false;
			else{
			 if(str.charAt(i)=='.')
				dotCount++;
			 }
		}
		return (dotCount<=1);
	}
	//--------------判断输入的是否是数字---------------
	public static boolean  checkOrderNumber(String str){
		String number="0123456789";
		for(int i=0;i<str.length();i++){
			if(number.indexOf(str.charAt(i))==-1)
				return false;
			
		}
		return true;
	}

	/**
	 * This and the following TCRS setters and getters just hold the last value set in a static,
	 * null until set.
	 */
	public static final void setFundList(TCRS v_tcrs) {
		m_tFund = v_tcrs;
	}

	public static final TCRS getFundList() {
		return m_tFund;
	}
	
	public static final void setFundHQ(TCRS v_tcrs){
		m_tFundHQ=v_tcrs;
	}
	
	public static final TCRS getFundHQ(){
		return m_tFundHQ;
	}
	public static final void setMaxType(TCRS v_tcrs){
		m_tMaxType=v_tcrs;
	}
	public static final TCRS getMaxType(){
		return m_tMaxType;
	}
	public static final void setFhType(TCRS v_tcrs){
		m_tfhType = v_tcrs;
	}
	public static final TCRS getFhType(){
		return m_tfhType;
	}
	public static final void setFundComp(TCRS v_tcrs){
		m_tFundComp=v_tcrs;
	}
	public static final TCRS getFundComp(){
		return m_tFundComp;
	}
	public static final void setFundStyle(TCRS v_tcrs){
	 m_tStyle  = v_tcrs;}
	public static final TCRS getFundStyle(){
		return m_tStyle ;
	}
	public static void switchToWnd(String strPageAlias, int uid, String title,
			String requrl, Context ctx) {
		switchToWnd(strPageAlias, uid, title, requrl, ctx, null);
	}	
	
	/**
	 * Builds the intent via genIntent, attaches extras (null from the shorter overload) under
	 * Constants.EXTRAS and starts it from ctx.
	 */
	public static void switchToWnd(String strPageAlias, int uid, String title,
			String requrl, Context ctx, Bundle extras) {

		Intent intent = genIntent(strPageAlias, uid, title, requrl, ctx);
		intent.putExtra(Constants.EXTRAS, extras);
		ctx.startActivity(intent);
	}
	/**
	 * Every intent gets the alias, uid, request url and title; the alias picks the activity class,
	 * BUY and SELL share StockTrading with a direction extra, and TRADE_QUERY and CAPITAL_QUERY
	 * both open CommonRecordQuery. An unknown alias or EXIT sets no class, and EXIT only adds
	 * "exit" as true.
	 */
	public static Intent genIntent(String strPageAlias, int uid, String title,
			String requrl, Context ctx) {

		Intent intent = new Intent();
		// 页面别名
		intent.putExtra(BasicActivity.ALIAS, strPageAlias);
		// 页面id
		intent.putExtra(BasicActivity.UID, uid);
		// 资源url
		intent.putExtra(BasicActivity.REQ_URL, requrl);
		// 窗口标题
		intent.putExtra(BasicActivity.WIN_TITLE, title);
		if (LOGIN.equals(strPageAlias)) {
			intent.setClass(ctx, AccountLogin.class);
		} else if (LISTMENU.equals(strPageAlias)) {
			intent.setClass(ctx, ListMenu.class);
		} else if (BUY.equals(strPageAlias)) {
			intent.setClass(ctx, StockTrading.class);
			intent.putExtra(StockTrading.TRADE_DIRECTION, StockTrading.BUY);
		} else if (SELL.equals(strPageAlias)) {
			intent.setClass(ctx, StockTrading.class);
			intent.putExtra(StockTrading.TRADE_DIRECTION, StockTrading.SELL);
		} else if (TRADE_CONFIRM.equals(strPageAlias)) {
			intent.setClass(ctx, TradeConfirm.class);
		} else if (CANCEL.equals(strPageAlias)) {
			intent.setClass(ctx, CancelOrderQuery.class);
		} else if (TRADE_QUERY.equals(strPageAlias)) {
			intent.setClass(ctx, CommonRecordQuery.class);
		} else if (SHARE_QUERY.equals(strPageAlias)) {
			intent.setClass(ctx, ShareQuery.class);
		} else if (CAPITAL_QUERY.equals(strPageAlias)) {
			intent.setClass(ctx, CommonRecordQuery.class);
		} else if (CHANGE.equals(strPageAlias)) {
			intent.setClass(ctx, ChangeOrderQuery.class);
		} else if (CHANGE_ORDER_EDITOR.equals(strPageAlias)) {
			intent.setClass(ctx, ChangeOrderEditor.class);
		} else if (CANCEL_CONFIRM.equals(strPageAlias)) {
			intent.setClass(ctx, CancelConfirm.class);
		} else if (CHANGE_PWD.equals(strPageAlias)) {
			intent.setClass(ctx, ModifyPassword.class);
		} else if (HISTORY_QUERY.equals(strPageAlias)) {
			intent.setClass(ctx, DateRangePicker.class);
		} else if (DEPOSIT.equals(strPageAlias)) {//存款确认
			intent.setClass(ctx, DepositNote.class);
		} else if (DRAW.equals(strPageAlias)) {//取款申请
			intent.setClass(ctx, DrawApply.class);
		}else if (TRANSACTION_CONFIRM.equals(strPageAlias)) {
			intent.setClass(ctx, TransactionConfirm.class);
		} else if (EXIT.equals(strPageAlias)) {
			intent.putExtra("exit", true);			
		}
		//以下一条固定，订制类交易赋-1
		intent.putExtra("l", "0");
		return intent;
	}

	/**
	 * parent must not be null since parent.obj is read; when its WebCol page name is "openfund",
	 * "trademenu" or "sgb", "l" becomes "l", and alias "tradeexit" sets "-1" last so it wins over
	 * both.
	 */
	public static Intent genIntent(String strPageAlias, int uid, String title,
			String requrl, Context ctx, ENOTreeNode parent) {

		Intent intent = genIntent(strPageAlias, uid, title, requrl, ctx);
		WebCol webcol = (WebCol) parent.obj;
		if (webcol != null) {
			if ("openfund".equals(webcol.m_strPageName)) {// 开放式基金菜单为自定义交易，需要回退到上一级
				intent.putExtra("l", "l");
			} else if ("trademenu".equals(webcol.m_strPageName)) {// 新股申购
				intent.putExtra("l", "l");
			} else if ("sgb".equals(webcol.m_strPageName)) {// 申购宝
				intent.putExtra("l", "l");
			}

		}
		if ("tradeexit".equals(strPageAlias)) {
			intent.putExtra("l", "-1");
		}

		return intent;
	}

	/**
	 * 添加自选股
	 */
	public static void addStockCode(String stkCode, Context ctx) {
		String strStock = readSelectedStock(ctx);
		if (stkCode == null) {
			Toast.makeText(ctx, R.string.stock_add_fail, Toast.LENGTH_LONG)
					.show();
		}
		// 已存在的股票代码
		else if (("," + strStock + ",").contains("," + stkCode + ",")) {
			Toast.makeText(ctx, R.string.exist_stock_code, Toast.LENGTH_LONG)
					.show();
		} else {
			strStock = strStock + "," + stkCode;
			saveSelectedStock(strStock, ctx);
			Toast.makeText(ctx, R.string.stock_add_success, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * 删除自选股
	 */
	public static void delStockCode(String stkCode, Context ctx) {
		String strStock = readSelectedStock(ctx);
		if (!("," + strStock + ",").contains("," + stkCode + ",")) {
			Toast.makeText(ctx, R.string.stock_code_not_exsit,
					Toast.LENGTH_LONG).show();
		} else {
			// 如果该代码是第一条自选股
			if ((strStock + ",").startsWith(stkCode + ",")) {
				strStock = strStock.substring(Math.min(strStock.length(), stkCode.length() + 1));
			} else {
				// Example: "600000,000001" plus a trailing comma, with ",000001," replaced by ",",
				// leaves "600000,", and dropping the last character gives "600000".
				strStock = (strStock + ",").replace("," + stkCode + ",", ",");
				strStock = strStock.substring(0, strStock.length() - 1);
			}
			saveSelectedStock(strStock, ctx);
			Toast.makeText(ctx, R.string.stock_del_success, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Overwrites stocklist.txt in app-private storage with the whole list in the platform default
	 * charset; a failure only shows its message as a toast.
	 */
	public static void saveSelectedStock(String stockList, Context ctx) {
		try {
			FileOutputStream fos = ctx.openFileOutput("stocklist.txt",
					Context.MODE_PRIVATE);
			fos.write(stockList.getBytes());
			fos.close();
		} catch (Exception e) {
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 取自选股
	 */
	public static String readSelectedStock(Context ctx) {
		// Reads one byte at a time and casts each to char, so only single-byte text round-trips;
		// on any failure, including a missing file, it shows a toast and returns "empty".
		try {
			FileInputStream stream = ctx.openFileInput("stocklist.txt");
			StringBuffer sb = new StringBuffer();
			while (true) {
				int c = stream.read();
				if (c == -1) {
					break;
				}
				sb.append((char) c);
			}
			stream.close();
			return sb.toString();
		} catch (Exception e) {
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
			return "empty";
		}

	}
	/**
	 * Returns null, not an empty array, when nobody is logged in; otherwise one
	 * "ClientName(ClientCode)" label per account in list order.
	 */
	public static CharSequence[] getLoginUsersInfo(){
		CharSequence[] acctNameList;
		if(loginUserList.size()<1)
			return null;
		acctNameList= new CharSequence[loginUserList.size()];
		for(int i=0;i<loginUserList.size();i++){
			StockAccount account = loginUserList.get(i);
			acctNameList[i] = account.ClientName+"("+account.ClientCode+")";
		}
		return acctNameList;
	}
}
