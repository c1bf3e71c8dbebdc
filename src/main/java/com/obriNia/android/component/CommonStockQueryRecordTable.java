/*
 * Renders a record set as a grid inside a HorizontalScrollView nested in a vertical ScrollView, so
 * getView scrolls both ways. setData rebuilds everything on each call. It picks the visible
 * columns and adds a bold header of field descriptions. It then adds one row per record, tagged
 * with the record index and wired to the listeners stored earlier.
 */
package com.obriNia.android.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talvirex.utils.TCRS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查询结果表格：表头为字段说明，每条记录一行，行的tag为记录序号
 */
public class CommonStockQueryRecordTable {
	private Context mCtx;
	private ScrollView mView;
	private TableLayout mTable;
	/**
	 * The listeners are read when setData builds rows, so setting them later does not reach rows
	 * already shown.
	 */
	private View.OnClickListener mClickListener;
	private View.OnLongClickListener mLongClickListener;

	public CommonStockQueryRecordTable(Context ctx) {
		mCtx = ctx;
		mTable = new TableLayout(ctx);
		HorizontalScrollView hScroll = new HorizontalScrollView(ctx);
		hScroll.addView(mTable);
		mView = new ScrollView(ctx);
		mView.addView(hScroll);
	}

	public View getView() {
		return mView;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}

	/**
	 * 显示记录集
	 * @param rs 记录集
	 * @param fixColName 排在第一列的字段
	 * @param signFieldName 其值大于零时整行红色、小于零时绿色的字段
	 * @param positionFieldName 定位字段，不显示
	 * @param lastPosition 上次的定位值
	 * @param undisplayFields 不显示的字段，逗号分隔
	 */
	public void setData(TCRS rs, String fixColName, String signFieldName, String positionFieldName,
			String lastPosition, String undisplayFields) {
		mTable.removeAllViews();
		List<String> hidden = new ArrayList<String>();
		// The list is split on commas without trimming, so "a, b" hides "a" and " b".
		if (undisplayFields != null) {
			hidden.addAll(Arrays.asList(undisplayFields.split(",")));
		}
		// The position field is hidden in every case, even when undisplayFields is null.
		hidden.add(positionFieldName);

		List<Integer> cols = new ArrayList<Integer>();
		// A fix column that is missing (-1) or hidden is left out; the other visible columns keep
		// record-set order after it.
		int fixCol = rs.getFieldIndex(fixColName);
		if (fixCol != -1 && !hidden.contains(fixColName)) {
			cols.add(fixCol);
		}
		for (int i = 0; i < rs.getFields(); i++) {
			// Skipping fixCol keeps the first column from appearing twice.
			if (i != fixCol && !hidden.contains(rs.getFieldName(i))) {
				cols.add(i);
			}
		}

		TableRow header = new TableRow(mCtx);
		for (int col : cols) {
			TextView cell = newCell(rs.getFieldDesc(col));
			cell.setTypeface(Typeface.DEFAULT_BOLD);
			header.addView(cell);
		}
		mTable.addView(header);

		for (int r = 0; r < rs.getRecords(); r++) {
			rs.moveTo(r);
			double sign = 0;
			// An empty or non-numeric sign value keeps sign at 0, so the row keeps the default
			// text colour.
			try {
				sign = Double.parseDouble(rs.toString(signFieldName));
			} catch (NumberFormatException e) {
			}
			TableRow row = new TableRow(mCtx);
			for (int col : cols) {
				TextView cell = newCell(rs.toString(col));
				if (sign != 0) {
					cell.setTextColor(sign > 0 ? Color.RED : Color.GREEN);
				}
				row.addView(cell);
			}
			// The tag is the record index r, so a listener can pass it to rs.moveTo to reach the
			// clicked record.
			row.setTag(Integer.valueOf(r));
			row.setOnClickListener(mClickListener);
			row.setOnLongClickListener(mLongClickListener);
			mTable.addView(row);
		}
		// Each reload starts back at the top.
		mView.scrollTo(0, 0);
	}

	private TextView newCell(String text) {
		TextView cell = new TextView(mCtx);
		cell.setText(text);
		cell.setPadding(8, 8, 8, 8);
		return cell;
	}
}
