/*
 * Collects a deposit note (amount, date, currency, method, bank and account) and passes it to the
 * confirmation screen. The server reply arrives in parserData. It is split into three record sets
 * for currency, method and bank. These fill the spinners and stay as fields, so later selections
 * and the submit click can move their cursors to the chosen row. Picking a bank copies its account
 * number into the account field, and the date button opens a picker that starts at today.
 * btn0OnClick validates the form and starts the confirmation activity; a RESULT_OK from that
 * activity closes this screen.
 */
package com.obriNia.android.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DepositNote extends BasicActivity {
	protected EditText amountEditText;
	protected EditText dateEditText;
	protected EditText accountEditText;
	protected Spinner currencySpinner;
	protected Spinner methodSpinner;
	protected Spinner bankSpinner;
	/**
	 * These stay null until unpackDataToUI handles a reply without an error. Spinner positions
	 * index straight into them because each adapter is built in record order.
	 */
	protected TCRS currencyRes;
	protected TCRS methodRes;
	protected TCRS bankRes;
	/**
	 * Matched in onCreateDialog; any other id falls through to the base class.
	 */
	protected final int SHOW_DATE_PICKER=0;
	/**
	 * These are set only in onCreate, from Calendar, so monthInt is zero-based, which is what
	 * DatePickerDialog expects.
	 */
	private int yearInt;
	private int monthInt;
	private int dayInt;
		 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.deposit_note, null);
		isEncryptData=true;
		amountEditText=(EditText)findViewById(R.id.editText2);
		dateEditText=(EditText)findViewById(R.id.editText3);
		accountEditText=(EditText)findViewById(R.id.editText6);
		currencySpinner=(Spinner)findViewById(R.id.spinner1);
		methodSpinner=(Spinner)findViewById(R.id.spinner2);
		bankSpinner=(Spinner)findViewById(R.id.spinner3);
		Button dateBtn=(Button)findViewById(R.id.button1);
	    //日期默认值为今天
		Date date = new Date();
		// Uses the same yyyyMMdd layout that onDateSet writes, so the field looks the same whether
		// or not the user picks a date.
		SimpleDateFormat formater = new SimpleDateFormat();
		formater.applyPattern("yyyyMMdd");
		dateEditText.setText(formater.format(date));
	    
		dateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(SHOW_DATE_PICKER);
			}

		});
	    // ArrayAdapter item ids equal positions, so moveTo(id) lands on the matching bank row. The
	    // listener can only fire once unpackDataToUI has set an adapter, and by then bankRes is
	    // assigned.
	    bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
						bankRes.moveTo((int)id);
						accountEditText.setText(bankRes.getString("AccountNumber"));
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		  });
		/**
         * 获取当前的日期
         */
        final Calendar c = Calendar.getInstance();
        yearInt = c.get(Calendar.YEAR);
        monthInt = c.get(Calendar.MONTH);
        dayInt = c.get(Calendar.DAY_OF_MONTH);
	}
	@Override
	protected void parserData(byte[] responseData,boolean errorFlag) {
		// On a failed request the activity reports RESULT_CANCELED to its caller and shows the
		// alert dialog.
		if(errorFlag){
			setResult(RESULT_CANCELED);
			showDialog(SHOW_ALERT_MESSAGE);
		}
		else{
			// Splits the reply from offset 0 into several record sets. unpackDataToUI expects them
			// in the order currency, method, bank.
			TCRS[] rs = TCRS.buildMRS(responseData,0);
			unpackDataToUI(rs);
		}
	}

	protected void unpackDataToUI(TCRS[] rs) {
		currencyRes=rs[0];
		// Only the currency set's error flag is checked, and its message is the one shown on
		// failure.
		if(!currencyRes.IsError()){
			methodRes=rs[1];
			bankRes=rs[2];
			// Each array is sized by its record count and filled by walking the cursor to EOF.
			// Every cursor therefore ends at EOF, which is why later reads call moveTo first.
			String[] currencyStrings=new String[currencyRes.getRecords()];
			int i=0;
			String[] methodStrings=new String[methodRes.getRecords()];
			int j=0;
			String[] bankStrings=new String[bankRes.getRecords()];
			int k=0;
			while(!currencyRes.IsEof()){
				currencyStrings[i++]=currencyRes.getUniString("CCYDesc");
				currencyRes.moveNext();
			}
			while(!methodRes.IsEof()){
				methodStrings[j++]=methodRes.getUniString("Description");
				methodRes.moveNext();
			}
			while(!bankRes.IsEof()){
				bankStrings[k++]=bankRes.getUniString("BankDesc");
				bankRes.moveNext();
			}
			//创建一个ArrayAdapter对象
			ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, currencyStrings);
			currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			currencySpinner.setAdapter(currencyAdapter);
			ArrayAdapter<String> methodAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, methodStrings);
			methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			methodSpinner.setAdapter(methodAdapter);
			ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, bankStrings);
			bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bankSpinner.setAdapter(bankAdapter);
			
		}
		else{
			alertMsg=currencyRes.getErrMsg();
			showDialog(SHOW_ALERT_MESSAGE);
		}
	}


	/**
	 * The single-record variant has no work to do here, because this screen's reply is handled as
	 * several record sets.
	 */
	@Override
	protected void unpackDataToUI(TCRS rs, boolean errorFlag) {}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case SHOW_DATE_PICKER:
			// Built with the stored start date; chosen dates come back through mDateSetListener.
			return new DatePickerDialog(this,
				mDateSetListener,
	                    yearInt, monthInt, dayInt);
		}
		return super.onCreateDialog(id);
	}
	    
	    private DatePickerDialog.OnDateSetListener 
	    mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {
	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth) {
	    	// monthOfYear is zero-based, so 1 is added. For example, monthOfYear 2 and dayOfMonth
	    	// 5 append "03" and "05".
	    	dateEditText.setText(String.valueOf(year) + 
	                pad(monthOfYear + 1) + 
	                pad(dayOfMonth));
	            
	    }
	};
	  /**
     * 
     *小于10时补0
     */
    private static String pad(int c) {
        // Left-pads single digits, for example 7 becomes "07", so month and day always take two
        // characters.
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
	@Override
	protected void btn0OnClick() {
		float amount;
		try {
			// Empty or non-numeric text throws NumberFormatException. It is mapped to 0, which
			// then fails the amount check below.
			amount=Float.valueOf(amountEditText.getText().toString());
		} catch (NumberFormatException e) {
			amount=0;
		}
		if(amount<=0){
			alertMsg=getResources().getString(R.string.illegal_deposit_amount);
			showDialog(SHOW_ALERT_MESSAGE);
		}
		else if(methodRes==null){
			// The currency, method and bank lists did not load, so the note is incomplete.
			alertMsg=getResources().getString(R.string.illegal_data);
			showDialog(SHOW_ALERT_MESSAGE);
		}
		else{
			// Loading left each cursor at EOF, so each is moved to the spinner's selected position
			// before fields are read.
			currencyRes.moveTo(currencySpinner.getSelectedItemPosition());
			methodRes.moveTo(methodSpinner.getSelectedItemPosition());
			bankRes.moveTo(bankSpinner.getSelectedItemPosition());
			// Currency and method go to the confirmation screen as codes, while bank and
			// currency_name go as display text.
			Intent in=SystemHUB.genIntent(SystemHUB.TRANSACTION_CONFIRM, 0, "存款通知确认", "", this);
			in.putExtra("type", TransactionConfirm.DEPOSIT);
			in.putExtra("currency", currencyRes.getString("CCY"));
			in.putExtra("method", methodRes.getString("Type"));
			in.putExtra("bank", bankRes.getUniString("BankDesc"));
			in.putExtra("amount", amountEditText.getText().toString());
			in.putExtra("date", dateEditText.getText().toString());
			in.putExtra("account", accountEditText.getText().toString());
			in.putExtra("currency_name", currencyRes.getUniString("CCYDesc"));
			startActivityForResult(in, 0);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed result closes this screen; a cancelled result leaves the form open for
		// editing.
		if(resultCode==RESULT_OK){
			finish();
		}
	}
}
