package com.obriNia.android.ui;

public class HistoryQuery extends CommonRecordQuery
{
	@Override
	public Object buildRequestData()
	{
		// Extends the parent request with the date range taken from the intent extras "s" and "e".
		return super.buildRequestData() + "&DateFrom=" + getIntent().getExtras().getString("s") + "&DateTo=" + getIntent().getExtras().getString("e");
	}
}
