/*
 * Amends an existing order in a form filled from the launching Intent's extras, where the user
 * enters a new price and quantity. The price buttons step the price by an increment that
 * Utils.NumInterval derives from the original price. btn0, or Enter in the quantity field,
 * validates the quantity before sending, and isFinish decides whether dismissing the alert closes
 * the screen. On a reply the screen returns RESULT_OK, so ChangeOrderQuery reloads its list.
 */
package com.obriNia.android.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.utils.Utils;

public class ChangeOrderEditor extends BasicActivity {

String stkCode;
String stkName;
String tradeFlg;
String tradeNum;
String tradePrice;
String quoteMethod;
String minChangeUnit;
String orderNo;
EditText adjustPriceEditText;
EditText adjustNumEditText;
/**
 * It is set true only when a reply arrives; validation alerts keep it false, so dismissing them
 * leaves the form open for correction.
 */
boolean isFinish=false;

@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState,R.layout.change_order_editor,null);
btn1.setVisibility(View.GONE);
isSendReqAtFirstShow=false;
isEncryptData = true;
Bundle extras=getIntent().getExtras();
stkCode=extras.getString("stock_code");
stkName=extras.getString("stock_name");
tradeFlg=extras.getString("trade_flag");
tradeNum=extras.getString("trade_num");
tradePrice=extras.getString("trade_price");
quoteMethod=extras.getString("quote_method");
orderNo=extras.getString("order_no");

// The increment is computed once from the original price and is reused by the label and both step
// buttons.
minChangeUnit=Utils.NumInterval(tradePrice);

TextView tradePriceUnitTxt=(TextView)findViewById(R.id.textView14);
tradePriceUnitTxt.setText("(价格最小变动单位为："+minChangeUnit +"元)");

EditText stkCodeEditText=(EditText)findViewById(R.id.editText1);
EditText stkNameEditText=(EditText)findViewById(R.id.editText2);
EditText tradeFlgEditText=(EditText)findViewById(R.id.editText9);
EditText tradeNumEditText=(EditText)findViewById(R.id.editText7);
EditText tradePriceEditText=(EditText)findViewById(R.id.editText6);
EditText quoteMethodEditText=(EditText)findViewById(R.id.editText3);
EditText orderNoEditText=(EditText)findViewById(R.id.editText8);
adjustPriceEditText=(EditText)findViewById(R.id.editText4);
adjustNumEditText=(EditText)findViewById(R.id.editText5);
// Releasing Enter in the quantity field submits just as btn0 does; returning false lets the key
// event continue to other handling.
adjustNumEditText.setOnKeyListener(new View.OnKeyListener(){
@Override
public boolean onKey(View v, int keyCode, KeyEvent event) {
if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER){
	btn0OnClick();
}
return false;
}	
});
stkCodeEditText.setText(stkCode);
stkNameEditText.setText(stkName);
tradeFlgEditText.setText(tradeFlg);
tradeNumEditText.setText(tradeNum);
tradePriceEditText.setText(tradePrice);
quoteMethodEditText.setText(quoteMethod);
orderNoEditText.setText(orderNo);
// The new price starts at the original price, so the step buttons begin from it.
adjustPriceEditText.setText(tradePrice);

Button raisePriceBtn=(Button) findViewById(R.id.button2);
Button reducePriceBtn=(Button) findViewById(R.id.button3);

raisePriceBtn.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
// Passes +1 with minChangeUnit so Utils.changeValByInterval adjusts the price field's text upward;
// the reduce button below passes -1.
Utils.changeValByInterval(adjustPriceEditText,1,minChangeUnit);
}
});
reducePriceBtn.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
Utils.changeValByInterval(adjustPriceEditText,-1,minChangeUnit);
}
});

}
@Override
public Object buildRequestData() {
// The quantity is read from the field at send time, after btn0OnClick has checked it.
String queryStr="tc_mfuncno=3505&tc_sfuncno=15"
                +"&OrderNo="+orderNo
                +"&AmendBy="+SystemHUB.curAccount.ClientCode
                +"&Session="+SystemHUB.curAccount.Session
                +"&Source="+SystemHUB.curAccount.Source
                +"&Qty="+adjustNumEditText.getText().toString()
                +"&AcctType="+SystemHUB.curAccount.AccountType;
// A quote method containing "LL" sends the entered price with instruction LL, giving for example
// "&Price=12.35&OrderInstruction=LL"; any other method sends price 0 with AO.
if(quoteMethod.contains("LL"))
	queryStr+="&Price="+adjustPriceEditText.getText().toString()+"&OrderInstruction=LL";
else
	queryStr+="&Price=0"+"&OrderInstruction=AO";
	
return queryStr;
}

@Override
protected void unpackDataToUI(TCRS rs,boolean isReqSent) {
isFinish=true;
alertMsg="委托已提交,请务必在当日委托中查询确认";
showDialog(SHOW_ALERT_MESSAGE);
// The result is set after the dialog is shown and is delivered when the alert click calls finish.
setResult(RESULT_OK);
}
@Override
protected void actionOnAlertDialogClick() {
	// Validation alerts leave isFinish false, so the form stays open.
	if(isFinish){
		this.finish();
	}
}

@Override
protected void btn0OnClick() {
String newQtyStr=adjustNumEditText.getText().toString();
if(newQtyStr.length()==0){
	isFinish=false;
	alertMsg=getResources().getString(R.string.illegal_data);
	showDialog(SHOW_ALERT_MESSAGE);
}else{
 // If the original quantity is 1000, a new quantity of 500 or 1000 is sent, while 1500 shows the
 // warning instead.
 int oldQty=Integer.valueOf(tradeNum);
 int newQty=Integer.valueOf(newQtyStr);
 if(oldQty<newQty){
	 isFinish=false;
	 alertMsg=getResources().getString(R.string.change_tade_num_warn);
		showDialog(SHOW_ALERT_MESSAGE);
 }else{
	sendRequest();
 }
}
}

}
