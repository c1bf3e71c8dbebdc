/*
 * Runs start-up login as a state machine held in m_nState. The first connection requests a session
 * and sends an RSA-encrypted client key, plus an MD5 login digest built from the stored phone
 * number and check word. The reply supplies the session, the latest version and server settings.
 * From there it either opens the account login screen, marks the user for registration, or
 * schedules a second connection after one second to download menu and configuration data, which
 * saveSystemMenu stores. buildRequestData and unpackDataToUI both branch on m_nState, so the state
 * must be set before each buildConnection call. Helpers also rewrite the device's APN entries.
 */
package com.obriNia.android.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.talvirex.ENOCoder.Hex;
import com.talvirex.ENOCoder.RSA;
import com.talvirex.kjava.net.ENOCommServ;
import com.talvirex.kjava.system.ENOTimeout;
import com.talvirex.kjava.system.TimeoutNotify;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.config.SysConfig;
import com.obriNia.android.system.SysParameter;
import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.utils.APNMatchTools;
import com.obriNia.android.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class GuosenLogon extends BasicActivity implements TimeoutNotify {
	/**
	 * The normal path is init, then getSession_reqOK, getSession_OK, login_reqOK and login_OK;
	 * error and to_regist end the flow.
	 */
	private final static int _state_error=-1;
	private final static int _state_init=0;
	private final static int _state_getSession_reqOK=1;
	private final static int _state_getSession_OK=2;
	private final static int _state_login_reqOK=3;
	private final static int _state_login_OK=4;
	private final static int _state_to_regist=5;
	private String nonRegisteredInfo="";
	private String regPhoneNum;
	private String m_pwd;
	private boolean isRegistered;
	private String m_nvInfo;
	/**
	 * Static and set from the session reply. saveSystemMenu stores it as CONT_VERSION, so the
	 * session reply must come first.
	 */
	public static String lastVer ;
	private int m_nState;
	private String helpInfo="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.logon, null);
		btn0.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		SystemHUB.SCALEDDENSITY=dm.density;
		btn1.setText("关于");
	}
	@Override
	public void onStart(){
		// Resetting to init on every start makes startRequest open a fresh session request.
		m_nvInfo = null;
		m_nState = _state_init;
		try{
			regPhoneNum = SystemHUB.getParameter().getRecord(SysParameter.PHONENUM);
			m_pwd = SystemHUB.getParameter().getRecord(SysParameter.CHECKWORD);
		}catch(Exception e){}
		if(regPhoneNum == null || regPhoneNum.equals("") || m_pwd == null ||m_pwd.equals(""))
		{
			isRegistered = false;
		}else{
			isRegistered = true;
		}
		if(SystemHUB.getParameter().getRecord(SysParameter.CONNECT_TYPE).compareTo("0")==0)
			showMessage(R.string.first_logon_promot);
		super.onStart();
	}
	
	@Override
	public void onTimeoutNotify(int id) {
		// Acts only in getSession_OK, the state set just before wakeupAfter schedules this
		// callback. The state advances before buildConnection so buildRequestData builds the menu
		// request.
		if(m_nState == _state_getSession_OK){
			SystemHUB.RequestState = 1;
			m_nState = _state_login_reqOK;
			SystemHUB.buildConnection(100, 2, this,this,this,Constants.ENCRYPTCODE,true);//Login
		}
	}
	@Override
	public Object buildRequestData()
	{
		String strRtn="";
		if(m_nState == _state_getSession_reqOK)//请求Key
		{ //将key用RSA加密
			// The client key is RSA-encrypted with the loaded public key and hex-encoded. If the
			// key fails to load, an empty request string is returned.
			String strKey = SystemHUB.getKey();
			RSA enc=new RSA();	
			if(enc.loadPublicKey())
			{
				byte[] b_req=strKey.getBytes();
				byte[] b_edata=enc.encode(b_req);
				strRtn = "userKey=" + Hex.encode(b_edata);
				// The command registered with ENOCommServ holds only the key and soft name, not
				// the login type or credentials.
				ENOCommServ.setLoginCmd(strRtn + "&softName=" + SystemHUB.m_SoftID);
				strRtn += "&loginType=" + (isRegistered?"1":"0");
				// loginPwd is the MD5 of phone number followed by check word. If either is null,
				// concatenation inserts the text "null".
				strRtn += "&loginID=" + regPhoneNum +"&loginPwd="+ENOUtils.str2MD5(regPhoneNum+m_pwd);

			}
		}else if(m_nState == _state_login_reqOK) //请求菜单
		{
			String strVersion = SystemHUB.getParameter().getRecord(SysParameter.CONT_VERSION);
			// Plain string comparison that never sends a content version lower than the
			// application's own version.
			if(strVersion.compareTo(SysConfig.getSysVer()) < 0) {
				strVersion = SysConfig.getSysVer();
			}
			strRtn = "&curver="+strVersion+"&lastver="+lastVer;
		}
		return strRtn;
	}
	@Override
	protected void startRequest() {
		// Has the same effect as makeRequest: only the init state starts the session request.
		if(m_nState == _state_init) {//如果是第一次启动，请求Key
			SystemHUB.RequestState = 1;
			m_nState = _state_getSession_reqOK;
			SystemHUB.buildConnection(100, 1, this,this,this);//获取session
			
		}
	}
	
	public static boolean saveSystemMenu( byte[] data )
	{
		boolean saveSuccess = true;
		// Sets recorded as "sys.menu" get type 1, "sys.conf" get type 3, and all others type 2.
		// Every error-free set is saved even if another set failed, but CONT_VERSION is updated
		// only when all succeed.
		TCRS rtns[] = TCRS.buildMRS(data,0);
		for (int i = 0; i < rtns.length; i++){
			if ( !rtns[i].IsError() ){
				byte[] n_data = rtns[i].getData();
				int dataType = 2;
				if(rtns[i].getRecordInfo().equals("sys.menu"))
					dataType = 1;
				else if(rtns[i].getRecordInfo().equals("sys.conf"))
					dataType = 3;
				SystemHUB.getParameter().saveSystemData(dataType, n_data);
			}else{
				SystemHUB.println(rtns[i].getErrMsg());
				saveSuccess = false;
			} 
		}
		if(saveSuccess) {
			SystemHUB.getParameter().saveRecord(SysParameter.CONT_VERSION, lastVer );			
		}
		
		return saveSuccess;
	}
	
	public void makeRequest()
	{
		if(m_nState == _state_init)//如果是第一次启动，请求Key
		{
			SystemHUB.RequestState = 1;
			m_nState = _state_getSession_reqOK;
			SystemHUB.buildConnection(100, 1, this,this,this);//首次登陆查询Key
		}
	}
	@Override
	protected void btn1OnClick() {
		showMessage("版本号："+SysConfig.getSysVer());
	}
	@Override
	protected void btn2OnClick() {
		SystemHUB.switchToWnd("cssz", 0, "参数设置", "", this);
	}
	@Override
	protected void setBtnsText() {
		super.setBtnsText();
		btn0.setText("令牌");
		btn2.setText(R.string.btn_setting);
	}
	@Override
	protected void btn3OnClick() {
		SystemHUB.exitApp();
		finish();
	}
	public static class APN {
		String id;
		String apn;
		String type;
	}

	/**
	 * Points at the telephony carriers provider; every APN helper reads and updates rows through
	 * this URI.
	 */
	private Uri uri = Uri.parse("content://telephony/carriers");

	/**
	 * Writes APNMatchTools.matchAPN of each row's apn and type back to the same row, matched by
	 * _id.
	 */
	public void openAPN() {
		List<APN> list = getAPNList();
		for (APN apn : list) {
			ContentValues cv = new ContentValues();
			cv.put("apn", APNMatchTools.matchAPN(apn.apn));
			cv.put("type", APNMatchTools.matchAPN(apn.type));
			getContentResolver().update(uri, cv, "_id=?", new String[] { apn.id });
		}
	}
	public void closeAPN() {
		List<APN> list = getAPNList();
		for (APN apn : list) {
			ContentValues cv = new ContentValues();
			// Same as openAPN, but "mdev" is appended to both values.
			cv.put("apn", APNMatchTools.matchAPN(apn.apn)+"mdev");
			cv.put("type", APNMatchTools.matchAPN(apn.type)+"mdev");
			getContentResolver().update(uri, cv, "_id=?", new String[] { apn.id });
		}
	}

	private List<APN> getAPNList()
	{
		String tag = "Main.getAPNList()";
		String[] projection = { "_id,apn,type,current" };
		// A null cursor gives an empty list, so the open and close helpers then update nothing.
		Cursor cr = getContentResolver().query(uri, projection, null, null, null);
		List<APN> list = new ArrayList<APN>();
		while(cr != null && cr.moveToNext())
		{
			Log.d( tag, cr.getString(cr.getColumnIndex("_id")) +"  "+cr.getString(cr.getColumnIndex("apn"))+"  "+cr.getString(cr.getColumnIndex("type"))+"  "+cr.getString(cr.getColumnIndex("current"))  );
			APN entry = new APN();
			entry.id = cr.getString(cr.getColumnIndex("_id"));
			entry.apn = cr.getString(cr.getColumnIndex("apn"));
			entry.type = cr.getString(cr.getColumnIndex("type"));
			list.add(entry);
		}
		if(cr != null)
		{
			cr.close();
		}
		return list;
	}
	@Override
	protected void unpackDataToUI(TCRS rs, boolean errorFlag) {
		boolean registed=true;
		SystemHUB.RequestState = 2;
		if(m_nState == _state_getSession_reqOK)
		{	
			byte isOK = rs.getByte("isok");
			
			SystemHUB.m_session = rs.toString("session");
			
			// An empty session ends the flow in the error state with an alert.
			if("".equals(SystemHUB.m_session))
			{
				m_nState = _state_error;
				alertMsg = getResources().getString(R.string.session_failed);
				showDialog(SHOW_ALERT_MESSAGE); 
			}else{
				lastVer = rs.toString("prd_soft_versn");
				nonRegisteredInfo = rs.getUniString("reginfo");
				helpInfo=rs.toString("help");
				SystemHUB.isPopView = rs.toString("popmsg");
				SystemHUB.isAutoRefresh = rs.toString("refresh");
				String newAddress = rs.toString("servurl");
				// The server address changes only when the reply carries a non-empty one.
				if(newAddress != null && !newAddress.equals(""))
				{
					ENOCommServ.setServerAddress(newAddress);
				}
				String sVer = SystemHUB.getParameter().getRecord(SysParameter.CONT_VERSION);
				// Registration needs both stored credentials and an isok byte of 1 from the
				// server.
				registed = isRegistered&&(isOK == 1);
				String compVer;
				// When no content version is stored, the application version is used for the
				// comparisons below.
				if("".equals(sVer)) compVer=SysConfig.getSysVer();
				else compVer=sVer;
				// Debug builds, and registered users with no stored content version, always
				// download menus.
				if(SysConfig.isDebug()||(registed&&"".equals(sVer)))
				{
					m_nState = _state_getSession_OK;
					ENOTimeout.wakeupAfter(this, -1, 1000);
				}
				else if(lastVer.substring(0, 3).compareTo(compVer.substring(0, 3))>0)
				{	
					m_nvInfo = rs.toString("prd_updateinfo");
					if(m_nvInfo != null) {
						m_nvInfo.length();
					}
					m_nState = _state_getSession_OK;
					ENOTimeout.wakeupAfter(this, -1, 1000);

				}else if(!registed)
				{	
					// Unregistered users stop here in to_regist; nothing further is requested.
					m_nState = _state_to_regist;
				}else if(SystemHUB.getParameter().getMenus()== null || 
						lastVer.substring(6).compareTo(compVer.substring(6)) > 0)
				{	
					m_nState = _state_getSession_OK;
					ENOTimeout.wakeupAfter(this, -1, 1000);
				}
				else
				{
					
					// Versions match and menus exist, so the screen goes straight to account login
					// and closes itself.
					m_nState = _state_login_OK;
					showMessage(R.string.login_success);
					startActivity(SystemHUB.genIntent(SystemHUB.LOGIN, 0, getResources().getString(R.string.account_login), "", this));
					finish();
				}
			}
		}else if( m_nState == _state_login_reqOK)
		{
			// Reads the raw reply from responseData rather than rs, since the menu reply holds
			// several record sets.
			boolean saveSuccess = saveSystemMenu( responseData );
			if( saveSuccess ){
				m_nState = _state_login_OK;
				showMessage(R.string.login_success);

				startActivity(SystemHUB.genIntent(SystemHUB.LOGIN, 0, getResources().getString(R.string.account_login), "", this));
				finish();
			}else{
				// A failed save leaves CONT_VERSION unchanged and stops in the error state.
				m_nState = _state_error;
				showMessage(R.string.wrong_config);
			}
		}
		
	}
}
