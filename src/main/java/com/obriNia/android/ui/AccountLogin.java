/*
 * Login screen built on BasicActivity. It sends one encrypted request made from the account and
 * password fields. A failure shows the alert and allows another try. A success records the session
 * and account details in SystemHUB, saves the account locally if the box is ticked, opens the
 * column list unless the intent says not to, and then finishes. On creation it also turns the menu
 * stream from SystemHUB's parameters into the column tree. Saved accounts are offered in a
 * drop-down under the account field. canSend lets only one login request be in flight at a time.
 */
package com.obriNia.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talvirex.enotree.ENOTree;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.adapter.AccountListAdapter;
import com.obriNia.android.config.SysConfig;
import com.obriNia.android.datatype.StockAccount;
import com.obriNia.android.system.AccountManager;
import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 登录页面
 */
public class AccountLogin extends BasicActivity implements AdapterView.OnItemClickListener 
{
	protected EditText accountTxt;
	protected EditText accountPwdTxt;
	protected CheckBox saveAccountCheckBox;
	protected Button confirmBtn;
	protected boolean isSaveAccount = false;
	
	public static final String START_NEW_ACTIVITY = "new_act";
	
	private AccountManager accMan;
	private AccountListAdapter accAdapter;
	private ListView accListView;
	private PopupWindow accPopWin;
	private boolean canSend = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		accMan = new AccountManager(this);
		
		//初始化活动窗口，并从INTENT接收传递的参数
		super.onCreate(savedInstanceState, R.layout.accountlogin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
		
		// These flags are set after super.onCreate but before onStart runs. This way onStart sends
		// nothing, and the login waits for the user, using encrypted data and no resend.
		isSendReqAtFirstShow = false;
		isResend = false;
		isEncryptData = true;
		// This replaces the URL that the base onCreate read from the intent extras.
		reqURL = Utils.genReqStr(3505, 1);
		
		//账号文本框
		accountTxt = (EditText)findViewById(R.id.login_edit_account);
		
		//密码文本框
		accountPwdTxt = (EditText)findViewById(R.id.login_edit_pwd);
		
		//保存账号选框
		saveAccountCheckBox = (CheckBox)findViewById(R.id.login_cb_saveacc);
		
		//收起列表
		ImageButton imgBtn = (ImageButton)findViewById(R.id.ImageButton02);
		imgBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				popMatchWin();
			}
			
		});
		
		// The cursor stays open for as long as the adapter uses it, and onDestroy closes it.
		Cursor cursor = accMan.fetchAllAccRecords();
		accAdapter = new AccountListAdapter(this, cursor);
		
		//存在账号记录
		if (cursor.getCount() > 0)
		{
			//获得首条账号记录并显示
			cursor.moveToFirst();
			// If saved records exist, column 1 of the first row is shown in the account field.
			accountTxt.setText(cursor.getString(1));
		}
		
		//响应回车键 执行登录动作
		accountPwdTxt.setOnKeyListener(new android.view.View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Reacting only to ACTION_UP makes one Enter press send once instead of twice.
				// Returning false lets the key event continue to normal handling.
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
						btn0OnClick();
				}
				return false;
			}
		});
		
		confirmBtn = (Button)findViewById(R.id.login_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				btn0OnClick();
			}
			
		});
		// This label is set after the base onCreate, so it overrides the text from setBtnsText.
		btn1.setText("关于");
		// This must come after super.onCreate, which reloads SystemHUB's parameters when they are
		// null.
		parseMenuData(SystemHUB.getParameter().getMenus());
	}

	@Override
	protected void onDestroy() {
		// The saved-account cursor feeds the drop-down for the screen's whole life.
		accAdapter.getCursor().close();
		super.onDestroy();
	}

	@Override
	public Object buildRequestData() {
		// Joins reqURL with the account and password fields, each percent-encoded so that '&' or '='
		// in them stays part of the value.
		return reqURL + "&ClntCode=" + Uri.encode(accountTxt.getText().toString()) + "&Password=" + Uri.encode(accountPwdTxt.getText().toString());
	}

	@Override
	protected void parserData(byte[] responseData, boolean errorFlag) {
		if (errorFlag)
		{
			// alertMsg already holds the error text stored by parseRequestData. canSend is reset
			// so the user can try again.
			setResult(RESULT);
			showDialog(SHOW_ALERT_MESSAGE);
			canSend = true;
			return;
		}
		
		//解析网络传送的数据
		TCRS[] rs = TCRS.buildMRS(responseData,0);
		
		//检查返回包是否正常
		if (rs[0].IsError() || rs[0].IsEof())
		{
			//无数据可显示
			if (rs[0].getRecords() == 0)
				alertMsg = getResources().getString(R.string.no_record);
			
			//有错误返回
			else
				alertMsg = rs[0].getErrMsg();
			
			setResult(RESULT);
			showDialog(SHOW_ALERT_MESSAGE);
			canSend = true;
		}
		
		else
		{
			//解析应答包，并将明细填入相应控件中
			unpackDataToUI(rs[0], errorFlag);
		}
	}

	@Override
	protected void unpackDataToUI(TCRS rs, boolean errorFlag) 
	{
		//保存记录
		SystemHUB.curAccount.Session = rs.toString("Session"); 				// 会话标识
		SystemHUB.curAccount.ClientCode = rs.toString("ClntCode");   		// 客户账号
		SystemHUB.curAccount.ClientName = rs.toString("ClntName");   		//填充客户姓名
		SystemHUB.curAccount.AccountType = rs.toString("AcctType");   		//填充账户类型
		SystemHUB.priceTips = rs.toString("PriceTips");			// 委托方向价格提示
		SystemHUB.clickTips = rs.toString("ClickTips"); 		// 点卖出和点买入提示
		SystemHUB.curAccount.Source = "6";
		//存储当前账户信息
		StockAccount curAcc = new StockAccount();
		curAcc.copy(SystemHUB.curAccount);
		// Any earlier entry with the same client code is removed, so a repeat login replaces it
		// instead of adding a second one. The break is needed because the for-each loop would
		// throw ConcurrentModificationException after a removal.
		for(StockAccount al : SystemHUB.loginUserList){
			if(al.ClientCode.equals(curAcc.ClientCode)){
				SystemHUB.loginUserList.remove(al);
				break;
			}
				
		}
		SystemHUB.loginUserList.add(curAcc);
		
		//判断用户是否选择保存登录信息
		if (saveAccountCheckBox.isChecked())
		{
			//获取系统当前的时间
			Date date = new Date();
			// The pattern gives 14 digits from year down to seconds, so these strings sort in time
			// order as plain text.
			SimpleDateFormat formater = new SimpleDateFormat();
			formater.applyPattern("yyyyMMddHHmmss");
			String timeStamp = formater.format(date);
			
			//添加用户数据到数据库
			accMan.addAccount(rs.toString("ClntName"), rs.toString("ClntCode"), "", "", rs.toString("AcctType"), timeStamp);
		}
		
		//启动目标窗口
		try{
			Bundle bundle = getIntent().getExtras();
			// A missing flag, or no extras at all, defaults to true, so the column list opens.
			if (bundle == null || bundle.getBoolean(START_NEW_ACTIVITY, true)) {
				Intent intent = SystemHUB.genIntent(
						SystemHUB.LISTMENU, -1, getResources().getString(R.string.app_name), "",this);
				startActivity(intent);
			}
			// The screen finishes whether or not the list opened, which removes the login screen
			// from the back stack.
			finish();
		}catch (Exception e) {
			// On this path canSend stays false.
			alertMsg = getResources().getString(R.string.load_menu_failed);
			showDialog(SHOW_ALERT_MESSAGE);
		}		
	}
	
	/**
	 * canSend is cleared before sending. Only the error paths in parserData set it back; success
	 * finishes the screen.
	 */
	protected void btn0OnClick()
	{
		if (canSend)
		{
			canSend = false;
			sendRequest();
		}
	}
	
	@Override
	protected void btn1OnClick() {
    	showMessage("版本号："+SysConfig.getSysVer());
	}
	
	/**
	 * Each record gives uid, parent uid, name, link, image id and property. The link is split at
	 * its first '?', so "list?id=7" becomes page "list" with params "id=7", and "list" becomes
	 * page "list" with empty params.
	 */
	public void parseMenuData(byte[] menusStream)
	{
		try {
			TCRS rs = new TCRS(menusStream);
			SystemHUB.m_colTree = new ENOTree();
			// The root gets uid -1 before any records are inserted.
			SystemHUB.m_colTree.getRootNode().nUID = -1;
			
			while (!rs.IsEof()) 
			{
				WebCol col = new WebCol();
				int nUID = rs.getInt(0);
				int nPID = rs.getInt(1);
				col.m_strWCName = rs.toString(2);
				String link = rs.toString(3);
				
				String pageName = "";
				String pageParam = "";
				int index = link.indexOf("?");
				
				pageName = index == -1 ? link : link.substring(0, index);
				pageParam = index == -1 ? "" : link.substring(index + 1);
				
				col.m_strPageName = pageName; // 功能项请求地址
				col.m_strPageParam = pageParam; // 功能项请求参数
				col.m_menuImg = rs.toString(4); // 图片标识
				col.m_nProperty = rs.getShortInt(5);
				
				SystemHUB.m_colTree.InsertObject(nUID, nPID, col);
				rs.moveNext();
			}
			// The tree is built once, after every record has been inserted.
			SystemHUB.m_colTree.BuildTree(null);
		} catch (Exception err) {
			// Any failure while reading the stream ends up here. The message shows in the alert,
			// and the tree keeps whatever was inserted so far.
			alertMsg = "Parser exception: " + err.getMessage();
			showDialog(SHOW_ALERT_MESSAGE);
		}
	}
	
	/**
	 * 弹出或收起下拉列表
	 */
	protected void popMatchWin()
	{
		// The popup is created on first use, when the account field has been laid out and its
		// width is known.
		if (accPopWin == null) {
			initMatchPopWin();
		}

		if (!accPopWin.isShowing()) 
		{
			//设置下拉列表的高度
			accPopWin.setHeight((int)(accAdapter.getCount() * SystemHUB.SCALEDDENSITY * 55));
			
			//设置下拉列表的位置
			accPopWin.showAsDropDown(accountTxt);
		}
		else {
			accPopWin.dismiss();
		}

		
	}
	
	/**
	 * 根据数据源加载条目列表
	 */
	private void initMatchPopWin() 
	{
		accListView = new ListView(this);
		
		//背景透明
		accListView.setCacheColorHint(Color.TRANSPARENT);
		accListView.setAdapter(accAdapter);
		accListView.setOnItemClickListener(this);
		
		
		accPopWin = new PopupWindow(accListView, accountTxt.getWidth(), (int)(accAdapter.getCount() * SystemHUB.SCALEDDENSITY * 10));
		// A background together with setFocusable(true) lets an outside touch or the back key
		// dismiss the popup.
		accPopWin.setBackgroundDrawable(new BitmapDrawable());
		accPopWin.setFocusable(true);
		accPopWin.update();
	}
	
	/**
	 * 点击下拉列表时，传递被选项的值到账号输入框中
	 */
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long rowId) 
	{
		//接收被点击的列表项值
		String s = (String) adapterView.getAdapter().getItem(position);
		
		//将被点击的列表项值传递到相应输入框
		accountTxt.setText(s);
		
		//收起下拉列表
		accPopWin.dismiss();
	}
	
}
