/*
 * Runs a paged record query: the request is reqURL plus account fields and a paging offset, and
 * the reply fills a CommonStockQueryRecordTable. btn0 and btn2 page backward and forward by
 * changing curPosition and calling sendRequest. unpackDataToUI then enables or disables them from
 * total_num. Subclasses override onClick to act on a tapped row.
 */
package com.obriNia.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.component.CommonStockQueryRecordTable;
import com.obriNia.android.system.SystemHUB;

public class CommonRecordQuery extends BasicActivity implements View.OnClickListener,View.OnLongClickListener {

protected CommonStockQueryRecordTable queryRecordTable;
/**
 * This is the offset of the first record on the page, moved in steps of pageSize.
 */
protected int curPosition=0;
protected int pageSize=20;
protected TCRS responseData;
protected String fixColName;
protected String signFieldName;
protected String positionFieldName;
protected String m_strPostionLast;
protected String undisplayFieldsList;

@Override
protected void onCreate(Bundle savedInstanceState) {
queryRecordTable=new CommonStockQueryRecordTable(this);
super.onCreate(savedInstanceState, queryRecordTable.getView(), null);
isEncryptData = true;
initVar();
queryRecordTable.setOnClickListener(this);
queryRecordTable.setOnLongClickListener(this);

fixColName="InstrName";

btn2.setVisibility(View.VISIBLE);
}
	
protected void initVar(){
	signFieldName=null;
	positionFieldName=null;
	
	// The sign, position and unlist values come from reqURL's query parameters; position falls
	// back to "poststr" when absent or empty.
	signFieldName=ENOUtils.getURLParam(reqURL,"sign");
	positionFieldName=ENOUtils.getURLParam(reqURL,"position");
	if(positionFieldName==null||"".equals(positionFieldName))	
		positionFieldName="poststr";
	undisplayFieldsList=ENOUtils.getURLParam(reqURL,"unlist");
}


@Override
public Object buildRequestData() {
   // The offset and page size are always sent as "poststr" and "count", whatever positionFieldName
   // holds.
   return reqURL
 		          +"&ClntCode="+SystemHUB.curAccount.ClientCode
 		          +"&AcctType="+SystemHUB.curAccount.AccountType
 		          +"&Session="+SystemHUB.curAccount.Session
 		          +"&"+"poststr"+"="+curPosition
 		          +"&"+"count"+"="+pageSize;
} 


@Override
protected void unpackDataToUI(TCRS rs, boolean isReqSent) {
responseData=rs;
// If total_num is missing or not a number, total stays at Integer.MAX_VALUE and next stays
// enabled.
int total=Integer.MAX_VALUE;
try{
total=Integer.valueOf(rs.getString("total_num"));
}catch(Exception ex){}

if(curPosition==0){
btn0.setEnabled(false);
btn0.setTextColor(Color.GRAY);
}
else{
btn0.setEnabled(true);
btn0.setTextColor(Color.WHITE);
}

// With total 45 and pageSize 20, curPosition 40 gives 45<=60, which disables next, while
// curPosition 20 gives 45<=40 being false, which keeps it enabled.
if(total<=curPosition+pageSize){
btn2.setEnabled(false);
btn2.setTextColor(Color.GRAY);
}else{
btn2.setEnabled(true);
btn2.setTextColor(Color.WHITE);
}

queryRecordTable.setData(rs, fixColName, signFieldName,positionFieldName,m_strPostionLast,undisplayFieldsList);
}

@Override
public boolean onLongClick(View v) {
	return false;
}


@Override
public void onClick(View v) {
	
}
@Override
protected void setBtnsText() {
btn0.setText(R.string.btn_pre);
btn1.setText(R.string.btn_1);
btn2.setText(R.string.btn_next);
btn3.setText(R.string.btn_3);
}

@Override
protected void btn0OnClick() {
// The button stays disabled until unpackDataToUI evaluates it again.
btn0.setEnabled(false);
if(curPosition>0){
 // For example, curPosition 20 goes to 0; the clamp keeps the offset from becoming negative.
 curPosition=curPosition-pageSize;
 curPosition=curPosition<0?0:curPosition;
 sendRequest();
}


}

@Override
protected void btn2OnClick() {
btn2.setEnabled(false);
// The offset advances without checking total, relying on btn2 being disabled on the last page.
curPosition=curPosition+pageSize;
sendRequest();

}

}
