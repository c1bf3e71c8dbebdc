/*
 * Lists orders through CommonRecordQuery; tapping a row opens ChangeOrderEditor with that row's
 * fields, and the list is reloaded when the editor returns RESULT_OK.
 */
package com.obriNia.android.ui;

import android.content.Intent;
import android.view.View;

import com.obriNia.android.system.SystemHUB;

public class ChangeOrderQuery extends CommonRecordQuery {

@Override
public void onClick(View v) {
// The view's tag holds the row index, and moveTo selects that record so the getters read its
// fields.
int row=(Integer)v.getTag();
responseData.moveTo(row);
Intent intent = SystemHUB.genIntent(SystemHUB.CHANGE_ORDER_EDITOR, 0, "修改委托单","",this);
intent.putExtra("stock_code", responseData.getString("Instrument"));
intent.putExtra("stock_name", responseData.getUniString("InstrName"));
intent.putExtra("trade_flag", responseData.getUniString("BuySell"));
intent.putExtra("trade_num", responseData.getString("Qty"));
intent.putExtra("trade_price", responseData.getString("Price"));
intent.putExtra("quote_method", responseData.getUniString("OInstr"));
intent.putExtra("order_no", responseData.getString("OrderNo"));
startActivityForResult(intent,0);
}

protected void onActivityResult(int requestCode, int resultCode, Intent data) {
super.onActivityResult(requestCode, resultCode, data);
// The page at the current curPosition is reloaded to show the amended order.
if(resultCode==RESULT_OK)
  sendRequest();
}

}
