/*
 * Shows saved accounts in a one-line list: each cursor row is inflated from
 * android.R.layout.simple_list_item_1 and its column 1 string goes into text1. getItem hands back
 * that same string instead of the cursor, so callers get the account text directly.
 */
package com.obriNia.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * 已保存账号的下拉列表，游标第1列为账号
 */
public class AccountListAdapter extends CursorAdapter {
	private static final int COL_ACCOUNT = 1;

	public AccountListAdapter(Context context, Cursor cursor) {
		// Flags 0 registers no auto-requery or content observer; CursorAdapter also needs the
		// cursor to carry an _id column.
		super(context, cursor, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(COL_ACCOUNT));
	}

	/**
	 * 返回该行的账号
	 */
	@Override
	public Object getItem(int position) {
		Cursor cursor = (Cursor) super.getItem(position);
		return cursor == null ? null : cursor.getString(COL_ACCOUNT);
	}
}
