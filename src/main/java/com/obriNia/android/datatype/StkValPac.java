/*
 * Holds one displayable quote value as text, together with an optional reference value, title and
 * extras, and turns it into colored text on screen. getValColor picks the text color. It is either
 * a fixed color given at construction, or one found by comparing the value with the reference
 * under a market's rise/fall color scheme. The static helpers look items up in lists or maps of
 * these objects, bind them to TextViews, or build a LinearLayout of up to three TextViews, all
 * routing color through getValColor. Overloads without a market use CN.
 */
package com.obriNia.android.datatype;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obriNia.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StkValPac {
	public static final String CN = "cn";
	public static final String HK = "hk";

	public String strVal;
	public String fiducial;
	public int color;
	public String title;
	public String extras;

	/**
	 * Set only by the color constructor; when true, getValColor returns color and ignores the
	 * value, the reference and the market.
	 */
	private boolean isColorSet = false;

	public StkValPac(String str) {
		setValue(str, null, null, null);
	}

	public StkValPac(String str, int color) {
		this.strVal = str;
		this.color = color;
		this.isColorSet = true;
	}

	public StkValPac(String str, String fid) {
		setValue(str, fid, null, null);
	}

	public StkValPac(String str, String fid, String title) {
		setValue(str, fid, title, null);
	}

	public StkValPac(String str, String fid, String title, String extras) {
		setValue(str, fid, title, extras);
	}

	private void setValue(String str, String fid, String title, String extras) {
		this.strVal = str;
		this.fiducial = fid;
		this.title = title;
		this.extras = extras;
	}

	/**
	 * Any market other than HK, including null, gets red for a rise and green for a fall; HK swaps
	 * them. Example under CN: strVal "1.5%" with fiducial "0" gives 1.5 > 0, so red. Equal values,
	 * a null or empty reference, a strVal of "--", or text that does not parse as a float keep the
	 * default 0xFFBBBBBB.
	 */
	public int getValColor(String market) {
		int val = 0xFFBBBBBB;
		if (isColorSet) {
			val = color;
		} else {
			int riseColor = Color.RED;
			int downColor = Color.GREEN;
			if (HK.equals(market)) {
				riseColor = Color.GREEN;
				downColor = Color.RED;
			}

			// 没设定颜色的情况下和参考值比较来决定颜色
			if (fiducial != null && strVal != null && !"--".equals(strVal)
					&& !"".equals(fiducial)) {
				String tempVal = strVal;

				// 股票系统,选择权系统都有可能碰到,如果有%号移除之
				if (strVal != null && strVal.endsWith("%")) {
					tempVal = strVal.substring(0, strVal.length() - 1);
				}

				try {
					val = 0xFFBBBBBB;
					float tValue, tFiducial;
					tValue = Float.valueOf(tempVal);
					tFiducial = Float.valueOf(fiducial);

					int res = Float.compare(tValue, tFiducial);
					if (res > 0) {
						val = riseColor;
					} else if (res < 0) {
						val = downColor;
					}
				} catch (Exception e) {
				}
			}
		}

		return val;
	}

	// 默认市场
	public int getValColor() {
		return getValColor(CN);
	}

	/**
	 * 取出指定字段的值列表,即使item为空,也要回充
	 * 
	 * @param content
	 *            列表内容
	 * @param fieldName
	 *            字段名称
	 * @return List<String>
	 */
	public static List<String> getListOfCertainField(
			List<HashMap<String, StkValPac>> content, String fieldName) {
		// One entry is added per map, with "" for a missing field or a null strVal, so the result
		// stays index-aligned with content; null content yields an empty list.
		List<String> res = new ArrayList<String>();

		if (content != null) {
			StkValPac pac;
			String temp;
			for (HashMap<String, StkValPac> item : content) {
				pac = item.get(fieldName);
				if (pac == null) {
					temp = "";
				} else {
					temp = pac.strVal;
					if (temp == null) {
						temp = "";
					}
				}
				res.add(temp);
			}
		}

		return res;
	}

	/**
	 * 通过title搜索一个StkValPac对象
	 * 
	 * @param content
	 * @param title
	 * @return StkValPac
	 */
	public static StkValPac findItemByTitle(ArrayList<StkValPac> content,
			String title) {
		StkValPac res = null;

		// Returns the first item in list order whose title equals the argument; items with a null
		// title never match, and a null list or title gives null.
		if (content != null && title != null) {
			for (StkValPac item : content) {
				if (title.equals(item.title)) {
					res = item;
					break;
				}
			}
		}

		return res;
	}

	/**
	 * 通过标题把数据绑定至view
	 * 
	 * @param content
	 * @param title
	 * @param view
	 * @return StkValPac
	 */
	public static StkValPac bindItemToViewByTitle(ArrayList<StkValPac> content,
			String title, View view, String market) {
		// The found item is returned even when view is not a TextView and nothing is bound.
		StkValPac res = findItemByTitle(content, title);

		if (res != null && view instanceof TextView) {
			((TextView) view).setText(res.strVal);
			((TextView) view).setTextColor(res.getValColor(market));
		}

		return res;
	}

	public static StkValPac bindItemToViewByTitle(ArrayList<StkValPac> content,
			String title, View view) {
		return bindItemToViewByTitle(content, title, view, CN);
	}

	/**
	 * 把数据绑定至view
	 * 
	 * @param val
	 * @param view
	 */
	public static void bindItemToView(StkValPac val, View view, String market) {
		if (val != null && view instanceof TextView) {
			((TextView) view).setText(val.strVal);
			((TextView) view).setTextColor(val.getValColor(market));
		}
	}

	public static void bindItemToView(StkValPac val, View view) {
		bindItemToView(val, view, CN);
	}

	/**
	 * 通过val生成一个容器,容器最多包含3个TextView:依次显示val.title, val.strVal, val.extras(为null的不生成)
	 * 
	 * @param val
	 *            待转换的对象
	 * @param orientation
	 *            返回的ViewContainer以何种方式排列
	 * @param context
	 *            生成的TextView使用的context
	 * @return
	 */
	public static LinearLayout getTextViewGroup(StkValPac val,
			int orientation, Context context, String market) {

		LinearLayout viewGroup = null;
		// The size is 15 scaled by SystemHUB.SCALEDDENSITY and is passed to setTextSize for every
		// TextView created below.
		float textSize = 15 * SystemHUB.SCALEDDENSITY;

		// A null val returns null rather than an empty layout.
		if (val != null) {
			viewGroup = new LinearLayout(context);
			viewGroup.setOrientation(orientation);

			TextView textShow = null;

			// Views are added in title, value, extras order; only the value text is colored
			// through getValColor, while the title is gray and the extras yellow.
			if (val.title != null) {
				textShow = new TextView(context);
				textShow.setText(val.title);
				textShow.setTextColor(Color.GRAY);
				textShow.setPadding(2, 2, 2, 2);
				textShow.setTextSize(textSize);
				textShow.setTypeface(null, Typeface.BOLD);
				viewGroup.addView(textShow);
			}

			if (val.strVal != null) {
				textShow = new TextView(context);
				textShow.setText(val.strVal);
				textShow.setTextColor(val.getValColor(market));
				textShow.setPadding(2, 2, 2, 2);
				textShow.setTextSize(textSize);
				textShow.setTypeface(null, Typeface.BOLD);
				viewGroup.addView(textShow);
			}

			if (val.extras != null) {
				textShow = new TextView(context);
				textShow.setText(val.extras);
				textShow.setTextColor(Color.YELLOW);
				textShow.setPadding(2, 2, 2, 2);
				textShow.setTextSize(textSize);
				textShow.setTypeface(null, Typeface.BOLD);
				viewGroup.addView(textShow);
			}
		}

		return viewGroup;
	}

	public static LinearLayout getTextViewGroup(StkValPac val,
			int orientation, Context context) {
		return getTextViewGroup(val, orientation, context, CN);
	}
}
