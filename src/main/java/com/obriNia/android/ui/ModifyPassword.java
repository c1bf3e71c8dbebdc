/*
 * Runs a password change form: btn0OnClick checks the fields locally and sends the request only
 * when the old password is non-empty, the new one is at least 8 characters and the confirmation
 * matches. buildRequestData puts both passwords into the request string, and isEncryptData is set
 * for the request. Every failure and the success show the same alert, and isFinish decides whether
 * dismissing it closes the screen.
 */
package com.obriNia.android.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;

public class ModifyPassword extends BasicActivity
{
	EditText oldPwdEditText;
	EditText newPwdEditText;
	EditText confirmPwdEditText;
	boolean isFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.modify_password, null);
		isEncryptData = true;

		btn1.setVisibility(View.GONE);
		isSendReqAtFirstShow = false;
		
		oldPwdEditText = (EditText) findViewById(R.id.editText1);
		newPwdEditText = (EditText) findViewById(R.id.editText2);
		confirmPwdEditText = (EditText) findViewById(R.id.editText3);
	}

	@Override
	public Object buildRequestData()
	{
		// Passwords are URI-encoded so '&' or '=' cannot break the key=value string: "a&b" becomes
		// "a%26b".
		return "tc_mfuncno=3505&tc_sfuncno=10&ClntCode=" + SystemHUB.curAccount.ClientCode + "&OldPassword=" + Uri.encode(oldPwdEditText.getText().toString()) + "&NewPassword=" + Uri.encode(newPwdEditText.getText().toString()) + "&Session=" + SystemHUB.curAccount.Session;
	}

	@Override
	protected void unpackDataToUI(TCRS rs, boolean errorFlag)
	{
		// Setting isFinish means that dismissing the success alert closes the form.
		isFinish = true;
		alertMsg = getResources().getString(R.string.pwd_modify_success);
		showDialog(SHOW_ALERT_MESSAGE);
	}

	@Override
	protected void btn0OnClick()
	{
		String oldPwd = oldPwdEditText.getText().toString();
		String newPwd = newPwdEditText.getText().toString();
		String confirmPwd = confirmPwdEditText.getText().toString();
		
		if("".equals(oldPwd))
		{
			isFinish = false;
			alertMsg = getResources().getString(R.string.input_old_pwd);
			showDialog(SHOW_ALERT_MESSAGE);
		}
		else
		{
			// Only the new password's length is checked, counted in chars: "abc12345" (8) passes
			// and "abc1234" (7) fails.
			if (newPwd.length() < 8)
			{
				isFinish = false;
				alertMsg = getResources().getString(R.string.pwd_requirement);
				showDialog(SHOW_ALERT_MESSAGE);
			}
			else
			{
				if (!newPwd.equals(confirmPwd))
				{
					isFinish = false;
					alertMsg = getResources().getString(R.string.pwd_not_same);
					showDialog(SHOW_ALERT_MESSAGE);
				}
				else
				{
					sendRequest();
				}
			}
		}
	}
	
	/**
	 * The form closes only after success; validation alerts leave it open for correction.
	 */
	protected void actionOnAlertDialogClick()
	{
		if(isFinish)
		{
			finish();
		}
	}
}
