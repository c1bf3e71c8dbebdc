package com.obriNia.android.ui;

public class HistoryQuery extends CommonRecordQuery
{
	@Override
	public Object buildRequestData()
	{
		// Extends the parent request with the date range taken from the intent extras STARTDATE and ENDDATE.
		return super.buildRequestData() + "&DateFrom=" + getIntent().getExtras().getString(DateRangePicker.STARTDATE) + "&DateTo=" + getIntent().getExtras().getString(DateRangePicker.ENDDATE);
	}
}
