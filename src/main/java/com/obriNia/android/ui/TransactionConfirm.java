/*
 * Confirmation screen for a deposit or withdrawal: onCreate copies the request fields from the
 * intent extras, picks the transaction code and shows a summary in a scrolling text view. The
 * overrides are hooks of BasicActivity: btn0OnClick calls sendRequest, buildRequestData turns the
 * fields plus the current account in SystemHUB into a query string, and unpackDataToUI reads the
 * reply into an alert. Closing that alert finishes the activity. onCreate must have filled the
 * fields before buildRequestData reads them.
 */
package com.obriNia.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;

public class TransactionConfirm extends BasicActivity {

	protected int tranType;
	protected String currency;
	protected String method;
	protected String amount;
	protected String date;
	protected String account;
	/**
	 * Starts as "NEW" and is never reassigned here, so only tranType decides txnType in onCreate.
	 */
	protected String status = "NEW";
	protected String txnType;

	/**
	 * Compared against the int "type" extra.
	 */
	public static final int DEPOSIT = 0;
	public static final int DRAW = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScrollView sView = new ScrollView(this);
		TextView view = new TextView(this);
		sView.setBackgroundResource(R.drawable.listmenubackground);
		view.setTextSize(20);
		view.setTextColor(this.getResources().getColor(
				R.color.solid_darkbule4));
		sView.setPadding(20, 20, 0, 0);
		sView.addView(view);
		// btn1 is touched only after the base onCreate has run with the scroll view as content.
		super.onCreate(savedInstanceState, sView, null);
		btn1.setVisibility(View.GONE);
		isSendReqAtFirstShow = false;
		isEncryptData = true;
		Bundle extras = this.getIntent().getExtras();
		tranType = extras.getInt("type");
		currency = extras.getString("currency");
		method = extras.getString("method");
		amount = extras.getString("amount");
		date = extras.getString("date");
		account = extras.getString("account");

		// Deposit gives "APIRC" and withdrawal "APIRD"; any other type leaves txnType null.
		if ("NEW".equals(status) && tranType == DEPOSIT) {
			txnType = "APIRC";// 存款
		} else if ("NEW".equals(status) && tranType == DRAW) {
			txnType = "APIRD";// 取款
		}
		
		// For withdrawals the "method" extra is replaced, so ComDirect is always "WM".
		if(tranType == DRAW)
			method = "WM";

		// currency_name and bank are only shown, not stored or sent; any type other than DEPOSIT
		// is labelled as a withdrawal.
		String desc = "请确认您的操作：\n\n委托 ：" + (tranType == DEPOSIT ? "存款" : "取款")
				+ "\n币种：" + extras.getString("currency_name") + "\n金额：" + amount
				+ "\n银行：" + extras.getString("bank") + "\n帐号：" + account;

		view.setText(desc);
	}

	@Override
	public Object buildRequestData() {

		// Fields are joined as key=value pairs separated by &, and a null field appears as the
		// text null.
		return "tc_mfuncno=3505&tc_sfuncno=13&ClntCode="
				+ SystemHUB.curAccount.ClientCode + "&AcctType="
				+ SystemHUB.curAccount.AccountType + "&CCY=" + currency
				+ "&Amount=" + amount + "&Date=" + date + "&ComAcct=" + account
				+ "&ComDirect=" + method + "&TxnType=" + txnType + "&Session="
				+ SystemHUB.curAccount.Session;
	}

	@Override
	protected void unpackDataToUI(TCRS rs, boolean errorFlag) {
		// Set before the reply is checked, so the caller gets RESULT_OK with or without a returned
		// record.
		setResult(RESULT_OK);

		// A record gives the number in its first column; an empty reply asks the user to check
		// today's orders instead.
		if (!rs.IsEof()) {
			alertMsg = "委托已提交,资金存取编号为" + rs.getString(0);
		} else {
			alertMsg = "请务必在当日委托中查询确认";
		}
        showDialog(SHOW_ALERT_MESSAGE);
	}

	@Override
	protected void btn0OnClick() {
		sendRequest();
	}
	
	@Override
	protected void actionOnAlertDialogClick() {
		// Dismissing the alert ends the screen with the RESULT_OK set earlier.
		finish();
	}
}
