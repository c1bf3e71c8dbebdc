/*
 * Shows a read-only summary of one order, taken from the launching Intent's extras, and sends a
 * cancel request for that order number when the user presses btn0. The summary is one TextView
 * built in code, and the request carries the current account's client code and session. Once
 * unpackDataToUI runs, it sets RESULT_OK and shows an alert, and clicking the alert finishes the
 * screen, which lets CancelOrderQuery reload its list.
 */
package com.obriNia.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;

public class CancelConfirm extends BasicActivity {

String stkCode;
String stkName;
String tradeFlg;
String tradeNum;
String tradePrice;
String quoteMethod;
String minChangeUnit;
String orderNo;

@Override
protected void onCreate(Bundle savedInstanceState) {
TextView tv = new TextView(this);
tv.setBackgroundResource(R.drawable.listmenubackground);
tv.setTextSize(20);
tv.setTextColor(getResources().getColor(R.color.solid_darkbule4));
tv.setPadding(20, 20, 0, 0);
// The TextView is handed to the base onCreate as the screen content; its text is filled in only
// after the extras are read below.
super.onCreate(savedInstanceState,tv,null);
// The request is not sent on first show; only btn0OnClick sends it.
isSendReqAtFirstShow=false;
isEncryptData = true;
btn1.setVisibility(View.GONE);

// The keys must match those CancelOrderQuery.onClick puts; a missing key gives null, which string
// concatenation prints as "null".
Bundle extras=getIntent().getExtras();
stkCode=extras.getString("stock_code");
stkName=extras.getString("stock_name");
tradeFlg=extras.getString("trade_flag");
tradeNum=extras.getString("trade_num");
tradePrice=extras.getString("trade_price");
quoteMethod=extras.getString("quote_method");
orderNo=extras.getString("order_no");

// tradeFlg serves both as the trade type and as the prefix of the price and quantity labels.
String tips = "请确认撤销以下委托：\n\n"
	           +"交易类型："+tradeFlg+"\n"
	           +"证券代码："+stkCode+"\n"
	           +"证券名称："+stkName+"\n"
	           +"报价方式："+quoteMethod+"\n"
	           +tradeFlg+"价格："+tradePrice+"元\n"
	           +tradeFlg+"数量："+tradeNum+"股\n"
	           +"委托编号："+orderNo;
tv.setText(tips);
}

@Override
public Object buildRequestData() {
return "tc_mfuncno=505&tc_sfuncno=22"
       +"&OrderNo="+orderNo
       +"&AmendBy="+SystemHUB.curAccount.ClientCode
       +"&Session="+SystemHUB.curAccount.Session;
}

@Override
protected void unpackDataToUI(TCRS rs,boolean isReqSent) {
// RESULT_OK is what makes CancelOrderQuery.onActivityResult reload the list.
setResult(RESULT_OK);
alertMsg = getResources().getString(R.string.cancel_request_submitted);
 showDialog(SHOW_ALERT_MESSAGE);
}

@Override
protected void actionOnAlertDialogClick() {
finish();
}

@Override
protected void btn0OnClick() {
sendRequest();
}


}
