/*
 * Builds a withdrawal application. It requests the client's banks and per-currency balances using
 * the current account's client code, account type and session, then fills two spinners from the
 * reply. Choosing a currency shows its position and drawable amount, and choosing a bank shows its
 * account number. btn0OnClick checks the entered amount against the drawable amount before opening
 * the confirmation screen, and RESULT_OK from that screen closes this one. isFinish decides
 * whether dismissing an alert also closes the activity: load failures set it, validation failures
 * clear it.
 */
package com.obriNia.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;

import java.math.BigDecimal;

@SuppressWarnings("unchecked")
public class DrawApply extends BasicActivity {
	protected EditText drawableAmountEditText;
	protected EditText balanceEditText;
	protected EditText accountEditText;
	protected EditText amountEditText;
	protected Spinner currencySpinner;
	protected Spinner bankSpinner;
	protected TCRS currencyRes;
	protected TCRS bankRes;
	/**
	 * Read by actionOnAlertDialogClick when an alert is dismissed.
	 */
	protected boolean isFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.draw_application, null);
		isEncryptData=true;
		currencySpinner=(Spinner)findViewById(R.id.spinner1);
		bankSpinner=(Spinner)findViewById(R.id.spinner3);
		amountEditText=(EditText)findViewById(R.id.editText6);
		accountEditText=(EditText)findViewById(R.id.editText2);
		balanceEditText=(EditText)findViewById(R.id.editText3);
		drawableAmountEditText=(EditText)findViewById(R.id.editText1);
		// Both listeners fire only after unpackDataToUI sets adapters, so bankRes and currencyRes
		// are already assigned. They also leave each cursor on the selected row, which btn0OnClick
		// relies on.
		bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					bankRes.moveTo((int)id);
					accountEditText.setText(bankRes.getString("AccountNumber"));
				}
				public void onNothingSelected(AdapterView<?> parent) {}
		  });
		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
				currencyRes.moveTo((int) id);
				balanceEditText.setText(currencyRes.getString("Position"));
				drawableAmountEditText.setText(currencyRes.getString("DrawableAmount"));
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	@Override
	public Object buildRequestData() {
		// Appends the client code, account type and session of SystemHUB.curAccount to reqURL as
		// query parameters.
		return reqURL+"&ClntCode="+SystemHUB.curAccount.ClientCode+"&AcctType="+SystemHUB.curAccount.AccountType
			+"&Session="+SystemHUB.curAccount.Session;
	}
	@Override
	protected void parserData(byte[] responseData,boolean errorFlag) {
		if(errorFlag){
			isFinish=true;
			setResult(RESULT_CANCELED);
			showDialog(SHOW_ALERT_MESSAGE);
		}
		else{
			TCRS[] rs = TCRS.buildMRS(responseData,0);
			unpackDataToUI(rs);
		}
	}
	private void unpackDataToUI(TCRS[] rs) {
		// The bank set comes first and the currency set second. Only the bank set's error flag
		// decides between success and the alert.
		bankRes=rs[0];
		if(!bankRes.IsError()){
			currencyRes=rs[1];
			int i=0;
			String[] bankStrings=new String[bankRes.getRecords()];
			while(!bankRes.IsEof()){
				bankStrings[i++]=bankRes.getUniString("BankDesc");
				bankRes.moveNext();
			}
			// The index is reused for the second array, so it must be reset to 0.
			i=0;
			String[] currencyStrings=new String[currencyRes.getRecords()];
			while(!currencyRes.IsEof()){
				currencyStrings[i++]=currencyRes.getUniString("CCYDesc");
				currencyRes.moveNext();
			}
			ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, currencyStrings);
			currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			currencySpinner.setAdapter(currencyAdapter);
			ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, bankStrings);
			bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bankSpinner.setAdapter(bankAdapter);
		}
		else{
			isFinish=true;
			alertMsg=bankRes.getErrMsg();
			showDialog(SHOW_ALERT_MESSAGE);
		}
	}
	
	@Override
	protected void unpackDataToUI(TCRS rs, boolean errorFlag) {}
	@Override
	protected void btn0OnClick() {
		String amountString=amountEditText.getText().toString();
		String drawableAmountString=drawableAmountEditText.getText().toString();
		BigDecimal amount;
		try {
			// Any parse failure, including empty text, gives 0. An unreadable drawable amount
			// therefore also becomes 0, so any positive request fails the second check.
			amount = new BigDecimal(amountString);
		} catch (Exception e) {
			amount=new BigDecimal(0);
		}
		BigDecimal drawableAmount;
		try {
			drawableAmount = new BigDecimal(drawableAmountString);
		} catch (Exception e) {
			drawableAmount=new BigDecimal(0);
		}
		// Rejects zero and negatives, for example "0.00" or "-5".
		if(amount.floatValue()<=0){
			isFinish=false;
			alertMsg=getResources().getString(R.string.illegal_draw_amount_0);
			showDialog(SHOW_ALERT_MESSAGE);
		}
		else if(amount.compareTo(drawableAmount)>0){
			isFinish=false;
			alertMsg=getResources().getString(R.string.illegal_draw_amount_1);
			showDialog(SHOW_ALERT_MESSAGE);
		}
		else{
			// There is no moveTo here; currency and bank values come from the rows the selection
			// listeners last moved the cursors to.
			Intent in=SystemHUB.genIntent(SystemHUB.TRANSACTION_CONFIRM, 0, "取款申请确认", "", this);
			in.putExtra("type", TransactionConfirm.DRAW);
			in.putExtra("currency", currencyRes.getString("CCY"));
			in.putExtra("bank", bankRes.getUniString("BankDesc"));
			in.putExtra("amount", amountEditText.getText().toString());
			in.putExtra("account", accountEditText.getText().toString());
			in.putExtra("currency_name", currencyRes.getUniString("CCYDesc"));
			startActivityForResult(in, 0);
		}
	}
	@Override
	protected void actionOnAlertDialogClick() {
		// Closes only after load failures, where isFinish was set true. Validation alerts leave
		// the form open.
		if(isFinish)finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			finish();
		}
	}
}
