/*
 * Converts a TCRS quote result set into a list with one map per record, keyed by
 * Constants.fieldNames, whose StkValPac values are ready for display. stockListResultSetParser
 * reads ENOFloat columns, pairs prices with the previous close, and uses "--" when there is no
 * latest price or open. foreignStockListResultSetParser reads string columns, uses "--" for empty
 * text, and colours values green when they start with "-" and red otherwise. Both methods move the
 * result set's cursor with moveTo, so it is left on the last record. Both are static synchronized,
 * so two parses never run at the same time.
 */
package com.obriNia.android.utils.parser;

import android.graphics.Color;

import com.talvirex.quote.ENOFloat;
import com.talvirex.utils.TCRS;
import com.obriNia.android.datatype.StkValPac;
import com.obriNia.android.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommonParser {
	/**
	 * Reads columns by position: 0 code, 1 name, 2 previous close, 3 to 6 open, high, low and
	 * latest, 7 volume, 8 amount, 9 to 11 for the change percentage. It also reads the named
	 * columns "code" and "exchid".
	 */
	public static synchronized ArrayList<Map<String, StkValPac>> stockListResultSetParser(
			TCRS stkResultSet) {

		ArrayList<Map<String, StkValPac>> stkRecList = new ArrayList<Map<String, StkValPac>>();

		for (int i = 0; i < stkResultSet.getRecords(); ++i) {

			Map<String, StkValPac> stockItem = new HashMap<String, StkValPac>();
			// The cursor must be on record i before any getter reads it.
			stkResultSet.moveTo(i);
			ENOFloat previousClose = stkResultSet.getENOFloat(2);
			ENOFloat open = stkResultSet.getENOFloat(3);
			ENOFloat high = stkResultSet.getENOFloat(4);
			ENOFloat low = stkResultSet.getENOFloat(5);
			ENOFloat latest = stkResultSet.getENOFloat(6);
			// For example, code "600000" with exchid 1 gives "600000.1".
			String stkFullCode = stkResultSet.toString("code") + "."
					+ stkResultSet.getShortInt("exchid");

			// 名称
			stockItem.put(Constants.fieldNames[0], new StkValPac(stkResultSet
					.toString(1)));

			// 现价
			if (latest.m_nValue > 0) {
				// A positive latest value counts as traded; the previous close is stored with it
				// as the reference.
				stockItem.put(Constants.fieldNames[1], new StkValPac(
						latest.toString(), previousClose.toString()));
			} else {
				stockItem.put(Constants.fieldNames[1], new StkValPac("--"));
			}

			// 涨幅
			if (latest.m_nValue > 0) {
				// The change percentage comes from column 9, paired with a zero ENOFloat as
				// reference.
				stockItem.put(Constants.fieldNames[2], new StkValPac(
						stkResultSet.getENOFloat(9).toString(),
						new ENOFloat().toString()));
			} else {
				// Without a latest price, column 8 is shown only when column 10 is positive and
				// equals column 11; otherwise "--" is shown.
				if (stkResultSet.getENOFloat(10).m_nValue > 0
						&& stkResultSet.getENOFloat(10).m_nValue == stkResultSet
						.getENOFloat(11).m_nValue) {
					stockItem.put(Constants.fieldNames[2], new StkValPac(
							stkResultSet.getENOFloat(8).toString(),
							new ENOFloat().toString()));
				} else {
					stockItem.put(Constants.fieldNames[2], new StkValPac("--"));
				}
			}
			// 涨跌
			if (latest.m_nValue > 0) {
				// The change is latest minus previous close; for example, 10.50 and 10.00 give
				// 0.50, with "0" as reference.
				stockItem.put(Constants.fieldNames[3],
						new StkValPac(ENOFloat.sub(latest, previousClose)
								.toString(), "0"));
			} else {
				stockItem.put(Constants.fieldNames[3], new StkValPac("--"));
			}
			// 总手
			stockItem.put(Constants.fieldNames[4],
					new StkValPac(stkResultSet.getENOFloat(7).toMoney()));
			// 金额
			stockItem.put(Constants.fieldNames[5],
					new StkValPac(stkResultSet.getENOFloat(8).toMoney()));
			// 代码
			stockItem.put(Constants.fieldNames[9],
					new StkValPac(stkResultSet.toString(0)));
			// 全代码
			stockItem.put(Constants.FULL_CODE, new StkValPac(stkFullCode));
			// 今开
			if (open.m_nValue > 0) {
				// Open, high and low are all gated on open being positive, so a record with no
				// open shows "--" in all three.
				stockItem.put(Constants.fieldNames[6], new StkValPac(open
						.toString(), previousClose.toString()));
			} else {
				stockItem.put(Constants.fieldNames[6], new StkValPac("--"));
			}

			// 最高
			if (open.m_nValue > 0) {
				stockItem.put(Constants.fieldNames[7], new StkValPac(high
						.toString(), previousClose.toString()));
			} else {
				stockItem.put(Constants.fieldNames[7], new StkValPac("--"));
			}

			// 最低
			if (open.m_nValue > 0) {
				stockItem.put(Constants.fieldNames[8], new StkValPac(low
						.toString(), previousClose.toString()));
			} else {
				stockItem.put(Constants.fieldNames[8], new StkValPac("--"));
			}

			stkRecList.add(stockItem);
		}

		return stkRecList;
	}

	/**
	 * 功能描述: 行情列表结果集解析
	 * */
	public static synchronized ArrayList<Map<String, StkValPac>> foreignStockListResultSetParser(
			TCRS res) {

		ArrayList<Map<String, StkValPac>> stkRecList = new ArrayList<Map<String, StkValPac>>();
		// Only bounds the inner loop. Every pass writes the same keys from the same columns, so
		// the map matches a single pass. With zero fields, an empty map is still added.
		int fields = res.getFields();// 获取返回的字段数量

		for (int j = 0; j < res.getRecords(); j++) {

			res.moveTo(j);// 指针移动至该行
			HashMap<String, StkValPac> stockItem = new HashMap<String, StkValPac>();

			for (int m = 0; m < fields; m++) {
				int rzf_color;

				// 第3列为负时显示绿色，否则显示红色
				if ((res.toString(3)).startsWith("-")) {
					rzf_color = Color.GREEN;
				} else {
					rzf_color = Color.RED;
				}

				stockItem.put(Constants.fieldNames[0], new StkValPac(res
						.toString(0)));

				// Empty text becomes "--" with no colour.
				if ("".equals(res.toString(1))) {
					stockItem.put(Constants.fieldNames[1], new StkValPac("--"));
				} else {
					stockItem.put(Constants.fieldNames[1], new StkValPac(res
							.toString(1), rzf_color));
				}

				if ("".equals(res.toString(2))) {
					stockItem.put(Constants.fieldNames[2], new StkValPac("--"));
				} else {
					stockItem.put(Constants.fieldNames[2], new StkValPac(res
							.toString(2), rzf_color));
				}

				if ("".equals(res.toString(3))) {
					stockItem.put(Constants.fieldNames[3], new StkValPac("--"));
				} else {
					stockItem.put(Constants.fieldNames[3], new StkValPac(res
							.toString(3), rzf_color));
				}

				if ("".equals(res.toString(4))) {
					stockItem.put(Constants.fieldNames[4], new StkValPac("--"));
				} else {
					// Columns 4 to 6 are stored without colour.
					stockItem.put(Constants.fieldNames[4],
							new StkValPac(res.toString(4)));
				}

				if ("".equals(res.toString(5))) {
					stockItem.put(Constants.fieldNames[5], new StkValPac("--"));
				} else {
					stockItem.put(Constants.fieldNames[5],
							new StkValPac(res.toString(5)));
				}

				if ("".equals(res.toString(6))) {
					stockItem.put(Constants.fieldNames[6], new StkValPac("--"));
				} else {
					stockItem.put(Constants.fieldNames[6],
							new StkValPac(res.toString(6)));
				}

				if ("".equals(res.toString(7))) {
					stockItem.put(Constants.fieldNames[7], new StkValPac("--"));
				} else {
					int color;

					// Columns 7 to 9 are coloured by their own sign, not by column 3.
					if ((res.toString(7)).startsWith("-")) {
						color = Color.GREEN;
					} else {
						color = Color.RED;
					}

					stockItem.put(Constants.fieldNames[7], new StkValPac(res
							.toString(7), color));
				}

				if ("".equals(res.toString(8))) {
					stockItem.put(Constants.fieldNames[8], new StkValPac("--"));
				} else {
					int color;

					if ((res.toString(8)).startsWith("-")) {
						color = Color.GREEN;
					} else {
						color = Color.RED;
					}

					stockItem.put(Constants.fieldNames[8], new StkValPac(res
							.toString(8), color));
				}

				if ("".equals(res.toString(9))) {
					stockItem.put(Constants.fieldNames[9], new StkValPac("--"));
				} else {
					int color;

					if ((res.toString(9)).startsWith("-")) {
						color = Color.GREEN;
					} else {
						color = Color.RED;
					}

					stockItem.put(Constants.fieldNames[9], new StkValPac(res
							.toString(9), color));
				}

				// Column 10 is stored as-is under f10, with no empty check.
				stockItem.put(Constants.fieldNames[10], new StkValPac(res
						.toString(10)));
			}

			stkRecList.add(stockItem);
		}

		return stkRecList;
	}
}
