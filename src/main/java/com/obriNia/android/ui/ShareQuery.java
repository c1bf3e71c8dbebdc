/*
 * Adds a trade menu to a record query: tapping a row view reads the row index from its tag, moves
 * responseData to that row and keeps its "Instrument" value, then shows a two-item menu. Choice 0
 * or 1 opens the buy or sell screen with that code passed as "stk_code".
 */
package com.obriNia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;

public class ShareQuery extends CommonRecordQuery
{
	protected String stkCode;

	protected final int TRADE_MENU = 1;

	protected Dialog onCreateDialog(int id)
	{
		if (id == TRADE_MENU)
		{
			return new AlertDialog.Builder(ShareQuery.this).setTitle(R.string.choose_oper).setItems(R.array.trade_operations, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					onMenuItemClick(dialog, which);
				}
			}).create();
		}
		return super.onCreateDialog(id);
	}

	protected void onMenuItemClick(DialogInterface dialog, int which)
	{
		String reqURL = "tc_mfuncno=3505";
		Intent intent;
		switch (which)
		{
			case 0:
				// Buy and sell share the main function number and differ only in tc_sfuncno, 2 and
				// 3; other indexes do nothing.
				intent = SystemHUB.genIntent(SystemHUB.BUY, 0, "买入", reqURL + "&tc_sfuncno=2", this);
				intent.putExtra("stk_code", stkCode);
				startActivity(intent);
				break;
			case 1:
				intent = SystemHUB.genIntent(SystemHUB.SELL, 1, "卖出", reqURL + "&tc_sfuncno=3", this);
				intent.putExtra("stk_code", stkCode);
				startActivity(intent);
				break;
		}
	}

	public void onClick(View v)
	{
		// The view's tag must hold the row index as an Integer.
		int row = (Integer) v.getTag();
		responseData.moveTo(row);
		stkCode = responseData.getString("Instrument");
		showDialog(TRADE_MENU);
	}
}
